package com.zenrivio.dynamicbranding;

import android.content.Context;

import com.zenrivio.settings.ProductInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Downloads product branding into one file, content.download, without unzipping; the local
 * directory is cleared first.
 */
class ProductBrandingTransaction extends BrandingTransaction {

	private final DynamicBrandingListener listener;
	
	/**
	 * Constructor of ProductBrandingTransaction
	 * 
	 * @param context: Application context
	 * @param url : URL to download the branding info
	 * @param brandingId : Current branding ID
	 * @param localDir : Path to save the downloaded content
	 * @param productKey : Product key
	 * @param listener : DynamicBrandingListener to forward dispatch calls
	 */
    public ProductBrandingTransaction(Context context, 
    								String url, 
    								String brandingId,
    								String localDir,
    								String productKey,
    								DynamicBrandingListener listener) {
		
		super(context, url, brandingId, localDir, productKey, true, false);
		this.listener = listener;
	}
	
    @Override
	public int execute() {
		int errCode = super.execute();
		// Result 9 from the base transaction is reported as success (0) for this transaction only.
		return (9 == errCode) ? 0 : errCode;
	}

	/**
	 * Forward addHeaders call to listener for any additional params
	 */
    @Override
	protected void addHeaders(Map<String, String> headers) {
		super.addHeaders(headers);
		// Listener headers are added after the base ones, so they can overwrite them.
		listener.addProductBrandingHeaders(headers);
	}

	/**
	 * Forward addParams call to listener for any additional params
	 */
    @Override
	protected void addParams(Map<String, Object> entry) {
		super.addParams(entry);
		
    	entry.put("platform", "Android");
    	entry.put("product_name", ProductInfo.getString(context, "product_alias"));
    	entry.put("client_version", ProductInfo.getString(context, "product_verName"));
    	
    	/* forward call to listener */
		listener.addProductBrandingParams(entry);
	}

	/**
	 * Handle the response of download
	 * 
	 * @param conn : HttpURLConnection
	 */
    @Override
	protected int handleDownload(HttpURLConnection conn) throws IOException {
		int errCode = super.handleDownload(conn);
		if (errCode == 0) {
			listener.onProductBrandingDownloaded(localDir);
		}
		return errCode;
	}
}
