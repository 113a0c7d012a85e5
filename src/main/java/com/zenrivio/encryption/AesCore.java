package com.zenrivio.encryption;

import com.zenrivio.debug.DebugLog;

class AesCore {

	static int expandKey(	byte[][]	cipherKey,	
			int			keySize,
			int			blockSize,
			byte[][][]	w) throws Exception {

		int column;
		int i;                     
		int rconpointer = 0;
		byte tempCipherKey[][];

		ArrayChecks.check(cipherKey, 4, 8);
		ArrayChecks.check(w, 15, 4, 8);

		// keySize and blockSize are in bits: 128, 192 or 256
		tempCipherKey = new byte[4][8];        

		int	iVtemp;
		int Nk;
		switch (keySize)
		{
		case 128:
		case 192:
		case 256:
			iVtemp = keySize / 32;
			Nk = iVtemp;
			break;

		default:
			return -1;
		}

		int Nb;
		switch (blockSize)
		{
		case 128:
		case 192:
		case 256:
			Nb = blockSize / 32;
			break;

		default:
			return -2;
		}

		int Nr;
		switch (keySize < blockSize ? blockSize : keySize)
		{
		case 128:
			Nr = 10;
			break;
		case 192:
			Nr = 12;
			break;
		case 256:
			Nr = 14;
			break;
		default:
			return -3;
		}

		// first key
		for (column = 0; column < Nk; column++)
			for (i = 0; i < 4; i++)
			{
				tempCipherKey[i][column] = cipherKey[i][column];
			}

		i = 0;
		column = 0;

		// write the first Nk columns of the cipher key
		while( column < Nk && i < (Nr + 1) * Nb )
		{
			for (int ii = 0; ii < 4; ii++)
				w[i / Nb][ii][i % Nb] = tempCipherKey[ii][column];
			i++;
			column++;
		}

		column = 0;
		while( i < (Nr + 1) * Nb )
		{                                    // while not enough round key
			// material calculated
			// calculate new values for common key: substitute the rotated
			// last column into the first one and add the round constant
			for (int ii = 0; ii < 4; ii++)
			{
				tempCipherKey[ii][0] ^= AesTables.sBox[(tempCipherKey[(ii + 1) % 4][Nk - 1] < 0 ? (tempCipherKey[(ii + 1) % 4][Nk - 1] + 256) : tempCipherKey[(ii + 1) % 4][Nk - 1])];
			}
			tempCipherKey[0][0] ^= (byte)AesTables.rcon[rconpointer++]; 

			if (Nk != 8)
				for (int clm = 1; clm < Nk; clm++)
					for (int ii = 0; ii < 4; ii++)
					{
						tempCipherKey[ii][clm] ^= tempCipherKey[ii][clm - 1];
					}
			else
			{
				for (int cc = 1; cc < Nk / 2; cc++)
					for (int ii = 0; ii < 4; ii++)
						tempCipherKey[ii][cc] ^= tempCipherKey[ii][cc - 1];
				// extra step for 32 byte
				// keysizes
				for (int ii = 0; ii < 4; ii++)
					tempCipherKey[ii][Nk / 2] ^= AesTables.sBox[tempCipherKey[ii][Nk / 2 - 1] & 0xFF];
				for (int cc = Nk / 2 + 1; cc < Nk; cc++)
					for (int ii = 0; ii < 4; ii++)
						tempCipherKey[ii][cc] ^= tempCipherKey[ii][cc - 1];

			}
			// write columns of common key
			column = 0;
			while( column < Nk && i < (Nr + 1) * Nb )
				// while not enough
				// round key material
				// calculated
			{
				for (int ii = 0; ii < 4; ii++)
				{
					w[i / Nb][ii][i % Nb] = tempCipherKey[ii][column];   
				}
				column++;
				i++;
			}
		}
		return 0;
	}

	public static int encryptBlock(	byte[][]			a,
			int					keySize,
			int					blockSize,
			byte[][][]			w) throws Exception{

		int r;
		int Nb;
		int Nr;
		ArrayChecks.check(a, 4, 8);
		ArrayChecks.check(w, 15, 4, 8);

		switch (blockSize)
		{
		case 128:
		case 192:
		case 256:
			Nb = blockSize / 32;
			break;
		default:
			return -2;
		}

		switch (keySize < blockSize ? blockSize : keySize)
		{
		case 128:
			Nr = 10;
			break;
		case 192:
			Nr = 12;
			break;
		case 256:
			Nr = 14;
			break;
		default:
			return -3;
		}

		addRoundKey(a, w[0], (byte)Nb);

		for (r = 1; r < Nr; r++)
		{
			substituteWithTable(a, AesTables.sBox, (byte)Nb);
			shiftRows(a, (byte)0, (byte)Nb);
			mixColumns(a, (byte)Nb);
			addRoundKey(a, w[r], (byte)Nb);

		}

		substituteWithTable(a, AesTables.sBox, (byte)Nb);
		shiftRows(a, (byte)0, (byte)Nb);
		addRoundKey(a, w[Nr], (byte)Nb);

		return 0;
	}

	public static int decryptBlock(	byte[][]			a,
			int					keySize,
			int					blockSize,
			byte[][][]			w) throws Exception{

		int r;
		int Nb;
		int Nr;
		ArrayChecks.check(a, 4, 8);
		ArrayChecks.check(w, 15, 4, 8);

		switch (blockSize)
		{
		case 128:
		case 192:
		case 256:
			Nb = blockSize / 32;
			break;
		default:
			return -2;
		}

		switch (keySize < blockSize ? blockSize : keySize)
		{
		case 128:
			Nr = 10;
			break;
		case 192:
			Nr = 12;
			break;
		case 256:
			Nr = 14;
			break;
		default:
			return -3;
		}

		addRoundKey(a, w[Nr], (byte)Nb);
		substituteWithTable(a, AesTables.invSBox, (byte)Nb);
		shiftRows(a, (byte)1, (byte)Nb);

		for (r = Nr - 1; r > 0; r--)
		{
			addRoundKey(a, w[r], (byte)Nb);
			invMixColumns(a, (byte)Nb);
			substituteWithTable(a, AesTables.invSBox, (byte)Nb);
			shiftRows(a, (byte)1, (byte)Nb);
		}

		addRoundKey(a, w[0], (byte)Nb);

		return 0;
	}



	// gfMultiply multiplies two elements of GF(2^8) with the log and
	// antilog tables; the result is zero if either operand is zero
	static byte gfMultiply(byte pp, byte qq)
	{
		int logpp, logqq, logr;
		int p = qq;
		int q = pp;

		if (p < 0)
		{
			p += 256;
		}
		if ( q < 0)
		{
			q += 256;
		}

		if ( p > 0 && q > 0 )
		{
			logr = 0;
			try	{
				logr = (AesTables.logTable[p] + AesTables.logTable[q]) % 255;
				return (byte) AesTables.alogTable[logr];

			}catch (Exception e) {
				if(DebugLog.isLoggable("", android.util.Log.WARN)) {
					DebugLog.warn("", ""+ logr);
				};
				throw e;
			}
		}
		else
		{
			return 0;
		}

	}//end gfmul

	//addRoundKey xors the round key into the first m columns
	//	of the current state
	static void addRoundKey(byte[][] a, byte[][] w, byte m) throws Exception
	{
		int ii;

		ArrayChecks.check(a, 4, 8);
		ArrayChecks.check(w, 4, 8);

		for (byte col = 0; col < m; col++)
			for (ii = 0; ii < 4; ii++) 
			{
				a[ii][col] ^= w[ii][col];
			}
	}

	// shiftRows rotates rows 1,2,3 by the offsets from the shift table;
	// side selects the direction (0 to encrypt, 1 to decrypt)
	static void shiftRows(byte[][] a, byte side, byte m) throws Exception
	{
		int	i;
		int ii, shiftCoeff;
		byte[] tempBlock = new byte[8];
		ArrayChecks.check(a, 4, 8);

		// rotate row i by shiftCoeff(i) elements
		for (i = 1; i < 4; i++) 
		{
			// make some temp storge of the row
			for (ii = 0; ii < m; ii++) 
			{
				// store a permutated mapping of row
				tempBlock[ii] = a[i][(ii + AesTables.shifts[(m - 4) >> 1][i][side]) % m];
			}

			// now overwrite the row in A
			for (ii = 0; ii < m; ii++)
				a[i][ii] = tempBlock[ii];
		}
	}

	//substituteWithTable replaces every byte of the state by its
	//	entry in the given 256-byte table
	static void substituteWithTable(byte[][] a, byte[] table, byte m) throws Exception
	{
		int ii; byte jj;
		byte tempTest = 0;
		ArrayChecks.check(a, 4, 8);
		if (table.length != 256) {
			throw new Exception("");
		}
		for (ii = 0; ii < 4; ii++)
			for (jj = 0; jj < m; jj++) 
			{
				try	{
					tempTest = a[ii][jj];
					a[ii][jj] = table[tempTest < 0 ? (tempTest + 256) : tempTest];
				}catch (Exception e) {
					if(DebugLog.isLoggable("", android.util.Log.WARN)) {
						DebugLog.warn("", ""+ tempTest);
					};
					throw e;
				}

			}

	}

	//mixColumns mixes each column of the current state by a matrix
	//	multiplication over GF(2^8)
	static void mixColumns(byte[][] a, byte m) throws Exception
	{

		int ii;

		byte[][] tempa= new byte[][]{
				new byte[8], 
				new byte[8], 
				new byte[8], 
				new byte[8]
		};
		ArrayChecks.check(a, 4, 8);

		for (byte i = 0; i < m; i++)
		{
			for (ii = 0; ii < 4; ii++)
			{
				tempa[ii][i] = (byte) (gfMultiply((byte)2, a[ii][i])
						^ gfMultiply((byte)3 , a[(ii + 1) % 4][i])  
						^ a[(ii + 2) % 4][i] ^ a[(ii + 3) % 4][i] );                    
			}
		}

		// put the data back into the state
		for (ii = 0; ii < 4; ii++)
			for (byte jj = 0; jj < m; jj++)
				a[ii][jj] = tempa[ii][jj];

	}

	//invMixColums is the inverse function of mixColumns, see mixColumns
	//	comments for details
	public static void invMixColumns(byte[][] a, byte m) throws Exception
	{
		int ii;
		byte[][]  tempa = new byte[][] {
				new byte[8], 
				new byte[8],
				new byte[8], 
				new byte[8]
		};

		ArrayChecks.check(a, 4, 8);

		for (byte i = 0; i < m; i++)
		{
			for (ii = 0; ii < 4; ii++)
			{
				tempa[ii][i] = (byte)(gfMultiply((byte)14, a[ii][i])
						^ gfMultiply((byte)11 ,a[(ii + 1) % 4][i])
						^ gfMultiply((byte)13 ,a[(ii + 2) % 4][i])
						^ gfMultiply((byte)9 ,a[(ii + 3) % 4][i]) );
			}
		}

		// put the data back into the state
		for (ii = 0; ii < 4; ii++)
			for (byte jj = 0; jj < m; jj++)
				a[ii][jj] = tempa[ii][jj];
	}

}
