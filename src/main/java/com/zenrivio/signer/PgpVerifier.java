/*
 * Checks a PGP-signed file against an embedded public key ring and returns the signed text when
 * the signature holds. The caller sets the file with setFile or setFilePath and then calls verify.
 * verify opens the file and passes the stream to verifyClearSigned, which unpacks the compressed
 * packet and feeds the literal data through the one-pass signature. Every result other than a
 * verified signature, including a missing file, an unknown key or a caught exception, comes back
 * as null.
 */
package com.zenrivio.signer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.security.Security;
import java.security.SignatureException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

public class PgpVerifier {
	
	private File file;
	
	public PgpVerifier(){
		// Registering Bouncy Castle makes the "BC" provider name used at signature.init
		// resolvable; Security.addProvider returns -1 without adding a duplicate when it is
		// already installed.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public PgpVerifier setFilePath(String filePath){
		return setFile(new File(filePath));
	}
	
	public PgpVerifier setFile(File file){
		this.file = file;
		return this;
	}
	
	public String verify(){
		String result = null;
		InputStream in = null;
		// A null or nonexistent file skips verification entirely and yields null.
		if(null != file && file.exists()){
			try {
				in = new FileInputStream(file);
				// The key ring is held as encoded text; verifyClearSigned looks the signing key up
				// in it by key ID.
				String publicKey = "mQENBFDkeBQBCADsOKoVwyM/So6+cNMss8VSHyMI/IR6OGV7pf0CGuNwp7kWVSfy1SHtxGz0iT3+3+Tz4XTo1JCYfye/EYZBvVe0mT+sz6iMe7Hfa91ZuYV/VSnAPcLO9bEGnbagQ49/XW+zAesTuBUk7ibgDufoM4cOFJaRQf46VRZAZac07TsZmnNeOXFQaFr14fcGzRkkle/gRX+Q/HzDaUhEneAPG0cuPrPjw9kyhc95/EoX8ZRB+2e4CH1voe5zhgH2KlTKDA1YYSgGnFfHmxNUHJOOmk1d4uB7J9LeqU07F0I1tIQffT57Ihd26Kvos5JqD/RLBo50hnqSZqgKQYeLoIlh7CNnABEBAAG0KlNhdXJhYmggR2F1dGFtIDxTYXVyYWJoX0dhdXRhbUBtY2FmZWUuY29tPokBOAQTAQIAIgUCUOR4FAIbAwYLCQgHAwIGFQgCCQoLBBYCAwECHgECF4AACgkQhcD8dxotAUdBsgf/So984LwkKTiEFKkfgSCqi28UE9NKm77ILvkSeEi/BmOzjvB+q8uCmqwx+6yBN7PvnvUXAWZ37BcmGtF3ioovLhvUCR9sci7lkXU3vrJQZbcNRB45ZneeUoXae2NvafcR8FwtOcXZ1Ho0QN5WJWoRUaBOK48Wo26bC+zPixVUv+dr+mPkP7GKBz5A0vMW9qFump/7/AHn5ycYz86jjaLI/qCYqCfCSURjB3/tRHg7EEwBjQifbr8VMvL69buZy3gtkTEvyKC3IxsMDiqrfhzK3wbc4HBXiMtXHVPJdM4ZyqV/wj4eFwSp0q/1cgzq460Tg+s+kis44upMODd0lhAzxLACAAO5AQ0EUOR4FAEIAMVuPNplBq5tIcqFkQ5W6Mu+zUxsTukJ3SXkUUqgboCKye3DXqSLDXzX77zrzNNk2rOhg9pjVSbEBoABRNwVEdDnSyLhl03v5jBh9DuZ2fJ166r4mocQKgICzvl/ZtMTSalckLrLWqhSCFbV1oQElUd4mP5qeEJObu8nfr4W+YCd0+2LqV1r6BVnrLzbbnw0oZ7ABtGKvDZHxHnThX+QF7smZeJlVLyabQkUkjpyyBNXorsho9Av2tjXzLhj1a1TBn9p4P3J6pqiz9ApIzkcOSLD+68wXAgn6k2ysuQYyleiCoEVeoChapCdhJGGMCc8Cx3EexgRhy6r/X+6FQU9NzcAEQEAAYkBHwQYAQIACQUCUOR4FAIbDAAKCRCFwPx3Gi0BR8zRB/9skAJzxFgqPv0L2EKC9GaYx/ZRPDezcb3Y/qh0y7jS0RRhZBzy9HnG9/cDgAdm39VJrdgfHoONy84ObhV54CQdxv/vezjTvUzi32y5CALnbUa4+HetbEkRQJY4tNS4HRTG1NXpgM33dQuyZNSvEuJQnU9pJgo3MbIAgOPKPS0vwMTYeWRE4TcInL5OXQXElUStnrQBlhNpFUD8gSQfjH/nkZ/ksYURtnsynIjuyEAuU4sBp8jqa/F7pDNWA2rFdkBMlVyRr4sb7A4iRkOIvspXUHgSp5jBuj6wOSRHCuwXSZccM4y9D0TJ62akP9UbYyD0v29jUNw5sxx6Rws+acBgsAIAAw==";
				result = verifyClearSigned(in, publicKey) ;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SignatureException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (PGPException e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the file even when verification throws.
				if(null != in){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	protected String verifyClearSigned(InputStream inputStream, String publicKey) throws IOException, SignatureException, PGPException {

		StringBufferInputStream publicKeyStream = new StringBufferInputStream(publicKey);

		StringBuilder clearText = new StringBuilder(255);
		
		// getDecoderStream accepts both ASCII-armored and binary input, so either form of signed
		// file can be read.
		InputStream bytes = PGPUtil.getDecoderStream(inputStream);

		PGPObjectFactory objectFactory = new PGPObjectFactory(bytes, new JcaKeyFingerprintCalculator());
		Object firstObject = objectFactory.nextObject();
		// Only a compressed-data packet is handled; any other first object falls through to the
		// final null.
		PGPCompressedData signatureList = firstObject instanceof PGPCompressedData ? (PGPCompressedData) firstObject : null;
		if (signatureList != null) {
			// load details of the signatures
			objectFactory = new PGPObjectFactory(signatureList.getDataStream(), new JcaKeyFingerprintCalculator());
			// The casts assume the compressed packet holds, in order, a one-pass signature list,
			// the literal data, then the signature list.
			PGPOnePassSignatureList onePass = (PGPOnePassSignatureList) objectFactory.nextObject();
			// Only the first one-pass signature is checked, even if several are present.
			PGPOnePassSignature signature = onePass.get(0);
			PGPLiteralData literalData = (PGPLiteralData) objectFactory.nextObject();
			InputStream unc = literalData.getInputStream();
			
			// load the public key
			PGPPublicKeyRingCollection pgpFactory = new PGPPublicKeyRingCollection(
					PGPUtil.getDecoderStream(publicKeyStream), new JcaKeyFingerprintCalculator());
			PGPPublicKey key = pgpFactory.getPublicKey(signature.getKeyID());
			// A signature made by a key absent from the embedded ring is treated as unverified.
			if (key == null) {
				return null;
			}
			// push the signature through
			signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"),
					key);
			int ch;
			while((ch = unc.read()) >= 0) {
				signature.update((byte) ch);
				clearText.append((char)ch);
			}

			// The signature list follows the literal data, so it can only be read after the
			// literal stream has been fully consumed.
			PGPSignatureList listOfSignatures = (PGPSignatureList) objectFactory.nextObject();
			// The clear text is returned only when the first signature verifies; otherwise null.
			return signature.verify(listOfSignatures.get(0)) ? clearText.toString() : null;
		}

		// Reached when the stream holds no compressed PGP object.
		return null;
	}
	
}
