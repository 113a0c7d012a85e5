package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.network.CommonURLConnection;
import com.zenrivio.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP POST carrying a JSON body. The return value is 0 for success, a server error code, 8
 * for an unexpected response, or Integer.MAX_VALUE for any exception.
 */
class BrandingTransaction {

    private static final String TAG = "DynamicBrandingTransaction";

    private static final String MMS_COMMON_ID_HEADER = "X-McAfee-MMS-Common-ID";
    private static final String COMMON_ID = "YOUR_MMS_COMMON_ID";
    private static final String MMS_LANGUAGE_LOCALE_HEADER = "X-McAfee-MMS-Branding-Locale";
    private static final String MMS_BRANDING_CONFIG_ID_HEADER = "X-McAfee-MMS-Branding-ConfigID";
	
	protected final String url;
	protected final String brandingId;
	protected final String localDir;
	protected final boolean clearLocalDir;
	protected final boolean unzip;
    protected final String productKey;
	protected final Context context;

    /**
     * Constructor of BrandingTransaction
     * 
     * @param context : Application context
     * @param url : URL to download the branding info
     * @param brandingId : Current branding ID
     * @param localDir : Path to save the downloaded content
     * @param productKey : Product key
     * @param clearLocalDir : Clear local dir flag if true
     * @param unzip : Unzip flag if true
     */
    public BrandingTransaction(Context context, 
                                String url, 
                                String brandingId, 
                                String localDir,
                                String productKey,
                                boolean clearLocalDir,
                                boolean unzip) {
		
		
		// Only the application context is kept, so a passed Activity is not retained.
		this.context = context.getApplicationContext();
		this.url = url;
		this.brandingId = brandingId;
		this.localDir = localDir;
		this.clearLocalDir = clearLocalDir;
		this.unzip = unzip;
		this.productKey = productKey;
	}
	
	/**
	 * Called to execute the transaction
	 * 
	 * @return error code to be communicated back to the client app 
	 */
	public int execute() {
		int errCode = 0;
		
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
        	DebugLog.debug(TAG, toString() + " run()");
        }

		HttpURLConnection conn = null;
		try {
			conn = CommonURLConnection.openConnection(context, url);
			conn.setDoOutput(true);
			writeHeaders(conn);
			writeBody(conn);
			
			int responseCode = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {
				String contentType = conn.getContentType();
				// The content type decides the result: octet-stream is the payload, text/plain is
				// a JSON error object, and anything else, including a missing type, gives 8.
				if (contentType != null) {
					contentType = contentType.toLowerCase(Locale.US);
					if (contentType.contains("application/octet-stream")) {
						errCode = handleDownload(conn);
					} else if (contentType.contains("text/plain")) {
						errCode = parseErrorCode(conn);
					} else {
						errCode = 8;
					}
				} else {
					errCode = 8;
				}
			} else {
				errCode = 8;
			}
		} catch (Exception e) {
		    DebugLog.debugThrowable(TAG, "run()", e);
		    errCode = Integer.MAX_VALUE;
		} finally {
			// disconnect runs whether or not an exception is thrown.
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return errCode;
	}

	/**
	 * Forward addHeaders call to listener for any additional params
	 * 
	 * @param headers : headers map to be added params
	 */
	protected void addHeaders(Map<String, String> headers) {
		headers.put(MMS_COMMON_ID_HEADER, COMMON_ID);
		headers.put(MMS_LANGUAGE_LOCALE_HEADER, Locale.getDefault().toString());
		
		// An empty branding ID is sent in the header as "0", while the body leaves branding_id
		// out.
		String mccBrandingId = TextUtils.isEmpty(brandingId) ? "0" : brandingId;
		headers.put(MMS_BRANDING_CONFIG_ID_HEADER, mccBrandingId);
	}

	/**
	 * Forward addParams call to listener for any additional params
	 * 
	 * @param entry : Params map to be added params
	 */
	protected void addParams(Map<String, Object> entry) {
		/* mandatory params */
		entry.put("locale", Locale.getDefault().toString());
		
		/* optional params */
    	if (!TextUtils.isEmpty(brandingId))
    		entry.put("branding_id", brandingId);
    	if (!TextUtils.isEmpty(productKey))
    		entry.put("product_key", productKey);
	}

	/**
	 * Handle the response of download
	 * 
	 * @param conn : HttpURLConnection
	 * @return errCode to be communicated to application through listener callback
	 */
	protected int handleDownload(HttpURLConnection conn) throws IOException {
		File dir = new File(localDir);
		// A plain file at the path is deleted and replaced by a directory. A new directory is
		// never cleared, because it is already empty.
		if (!dir.exists() || dir.isFile()) {
            dir.delete();
			dir.mkdirs();
		} else if (clearLocalDir) {
			FileUtils.deleteRecursively(dir);
		}
		if (unzip) {
	    	ZipInputStream zis = new ZipInputStream(conn.getInputStream());
	    	try {
	    		unzipInto(zis, new File(localDir));
	    	} finally {
	    		zis.close();
	    	}
		} else {
	    	FileUtils.writeStream(localDir, "content.download", conn.getInputStream());
		}
		return 0;
	}

	private static void unzipInto(ZipInputStream zis, File dir) throws IOException {
		// The trailing separator stops a sibling such as "dir2" from passing the prefix check for
		// "dir".
		String base = dir.getCanonicalPath() + File.separator;
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			File target = new File(dir, entry.getName());
			// Entries whose canonical path would fall outside dir (for example "../x") abort the
			// whole unzip, leaving files already written in place.
			if (!target.getCanonicalPath().startsWith(base)) {
				throw new IOException("Invalid zip entry: " + entry.getName());
			}
			if (entry.isDirectory()) {
				target.mkdirs();
			} else {
				File parent = target.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				OutputStream os = new FileOutputStream(target);
				try {
					int count;
					while ((count = zis.read(buffer)) != -1) {
						os.write(buffer, 0, count);
					}
				} finally {
					os.close();
				}
			}
			zis.closeEntry();
		}
	}

    /**
     * Parses the error code from the response of download
     * 
     * @param conn : HttpURLConnection
     * @return errCode to be communicated to application through listener callback
     */
	protected int parseErrorCode(HttpURLConnection conn) throws IOException, JSONException {
		int errCode = 0;
		
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		try {
			// Only the first line of the body is parsed. A missing ErrorCode throws, and execute
			// turns that into Integer.MAX_VALUE.
			JSONObject json = new JSONObject(br.readLine());
	        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
	    		String errMsg = json.optString("ErrorMessage");
	    		errCode = json.getInt("ErrorCode");

	        	DebugLog.debug(TAG, "errCode = " + errCode + ", errMsg = " + errMsg);
	        } else {
	    		errCode = json.getInt("ErrorCode");
	        }
		} finally {
			br.close();
		}
		return errCode;
	}


    private void writeHeaders(HttpURLConnection conn) {
        Map<String, String> headers = new HashMap<String, String>();
        addHeaders(headers);
        
        if (DebugLog.isLoggable(TAG, Log.DEBUG))
        	DebugLog.debug(TAG, "header = " + headers);
        
        for (Map.Entry<String, String> entryHeader : headers.entrySet()) {
            conn.addRequestProperty(entryHeader.getKey(), entryHeader.getValue());
        }
    }
    
    private void writeBody(HttpURLConnection conn) throws IOException {
    	Map<String, Object> entry = new HashMap<String, Object>();
    	addParams(entry);
        
        /* only the keys are logged; the values hold personal data and activation codes */
        if (DebugLog.isLoggable(TAG, Log.DEBUG))
        	DebugLog.debug(TAG, "entry = " + entry.keySet());
        
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entryParam : entry.entrySet()) {
        	/* JSONObject.put() never returns NULL; can ignore the return value */
        	try {
            	json.put(entryParam.getKey(), entryParam.getValue());
        	} catch (JSONException e) {
        		/* ignore and log a warning if occurred */
        	    if (DebugLog.isLoggable(TAG, Log.WARN))
        	        DebugLog.warnThrowable(TAG, "json.put(" + entryParam.getKey() + ", " + entryParam.getValue() + ")", e);
        	}
        }
        
        // The header name "content_type" is used exactly as written here.
        conn.addRequestProperty("content_type", "application/json");
        
		OutputStream os = conn.getOutputStream();
		try {
			os.write(json.toString().getBytes("UTF-8"));
			os.flush();
		} finally {
			os.close();
		}
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(256);
		builder.append(TAG).append(" { ");
		builder.append("mUrl = ").append(url);
		builder.append(", mBrandingId = ").append(brandingId);
		builder.append(", mLocalDir = ").append(localDir);
		builder.append(", mClearLocalDir = ").append(clearLocalDir);
		builder.append(", mUnzip = ").append(unzip);
		builder.append(", mProductkey = ").append(productKey);
		builder.append(" }");
		return builder.toString();
	}
}
