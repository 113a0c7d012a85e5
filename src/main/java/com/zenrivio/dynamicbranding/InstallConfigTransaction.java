package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.settings.DeviceInfo;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.settings.UserInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Requests the install config from the server. The local directory is cleared first, and the body
 * is unpacked as a zip.
 */
class InstallConfigTransaction extends BrandingTransaction {

	private final DynamicBrandingListener listener;
	
	/**
	 * Constructor of InstallConfigTransaction
	 * 
	 * @param context: Application context
	 * @param url : URL to download the branding info
	 * @param brandingId : Current branding ID
	 * @param localDir : Path to save the downloaded content
	 * @param productKey : Product key
	 * @param listener : DynamicBrandingListener to forward dispatch calls
	 */
    public InstallConfigTransaction(Context context, 
    								String url, 
    								String brandingId, 
    								String localDir,
    								String productKey,
    								DynamicBrandingListener listener) {
		
		super(context, url, brandingId, localDir, productKey, true, true);
		this.listener = listener;
	}
	
	/**
	 * Forward addHeaders call to listener for any additional params
	 */
    @Override
	protected void addHeaders(Map<String, String> headers) {
		super.addHeaders(headers);
		headers.put("X-McAfee-MMS-Branding-APIName", "InstallConfigAndBranding");
		headers.put("X-McAfee-MMS-Branding-API", "1");
		// The version header uses the same product_verName that is sent as mms_version in the
		// body.
		headers.put("X-McAfee-MMS-Version", ProductInfo.getString(context, "product_verName"));
		String iid = getInstallId();
		if (!TextUtils.isEmpty(iid))
			headers.put("X-McAfee-MMS-Install-ID", iid);
		// Listener headers are added last, so they can overwrite any header set above.
		listener.addInstallConfigHeaders(headers);
	}

	/**
	 * Forward addParams call to listener for any additional params
	 */
    @Override
	protected void addParams(Map<String, Object> entry) {
		super.addParams(entry);
		
		/* mandatory parameters */
    	entry.put("device_id", DeviceInfo.getString(context, "device_id"));
    	// Computed once, because it decides both device_type and the tablet_email rule below.
    	boolean isTablet = isTablet();
    	entry.put("device_type", isTablet ? "tablet" : "phone");
    	entry.put("phone_type", getPhoneType());
    	
    	/* optional parameters */
    	String subscriberId = DeviceInfo.getString(context, "phone_subscriber");
    	if (!TextUtils.isEmpty(subscriberId)) {
        	entry.put("subscriber_id", subscriberId);
    	}
    	
    	String phoneNumber = DeviceInfo.getString(context, "phone_number");
    	if (!TextUtils.isEmpty(phoneNumber)) {
        	entry.put("phone_number", phoneNumber);
    	}
    	
    	String simops = DeviceInfo.getString(context, "sim_op_name");
    	// Falls back to the network operator name when the SIM operator name is empty. If both are
    	// empty, the key is left out.
    	if (TextUtils.isEmpty(simops))
    		simops = DeviceInfo.getString(context, "net_op_name");
    	if (!TextUtils.isEmpty(simops)) {
        	entry.put("simop_name", simops);
    	}
    	
    	String mmsVersion = ProductInfo.getString(context, "product_verName");
    	entry.put("mms_version", mmsVersion);
    	
    	String contentVersion = BrandingConfigStore.getString(context, "content_version", null);
    	// An upgrade means a stored content_version exists and differs from the running version; a
    	// missing one counts as a fresh install. is_upgrade is sent only when true.
    	boolean isUpgrade = !TextUtils.isEmpty(contentVersion) && !contentVersion.equals(mmsVersion);
    	if (isUpgrade) {
        	entry.put("is_upgrade", String.valueOf(Boolean.TRUE));
    	}
    	
    	entry.put("ismaa", String.valueOf(ProductInfo.getBoolean(context, "is_flex")));
    	
    	// The user's email is sent only for a tablet on a fresh install.
    	if (isTablet && !isUpgrade) {
        	String userEmail = UserInfo.getString(context, "user_email");
        	if (!TextUtils.isEmpty(userEmail))
        		entry.put("tablet_email", userEmail);
    	}
    	
    	entry.put("aff_id", ProductInfo.getString(context, "product_affid"));
    	entry.put("package_id", ProductInfo.getString(context, "product_sku"));
    	
    	String iid = getInstallId();
    	if (!TextUtils.isEmpty(iid)) {
    		entry.put("install_id", iid);
    	}
    	
    	String arc = ProductInfo.getString(context, "activation_code");
    	if (!TextUtils.isEmpty(arc)) {
    		entry.put("activation_code", arc);
    	}
    	
    	String provId = ProductInfo.getString(context, "provisioning_id");
    	if (!TextUtils.isEmpty(provId)) {
    		entry.put("provisioning_id", provId);
    	}
    	
    	// Put as a Boolean rather than a string, unlike is_upgrade and ismaa, so the JSON carries
    	// a real boolean.
    	entry.put("force_branding", BrandingConfigStore.getBoolean(context, "force_branding", false));
    	
    	/* forward call to listener */
		listener.addInstallConfigParams(entry);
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
	    	/* get brandingID from response header */
			String brandingID = conn.getHeaderField("X-McAfee-MMS-Branding-ConfigID");
			if (!TextUtils.isEmpty(brandingID)) {
				// The branding ID header is reported only when the download succeeded and the
				// header is not empty.
				listener.onBrandingIdReceived(brandingID);
			}
			// The listener receives the directory path, not the individual files.
			listener.onInstallConfigDownloaded(localDir);
		}
		return errCode;
	}

    /**
     * Check source isTablet information.
     * 
     * @return true if the device is treated as a tablet
     */
    private final boolean isTablet() {
    	
    	/* tablet or phone may be forced through the referrer store */
    	if (BrandingReferrerStore.getBoolean(context, "force_tablet", false)) {
    	} else if (BrandingReferrerStore.getBoolean(context, "force_phone", false)) {
    		return false;
    	} else if (ProductInfo.getBoolean(context, "force_tablet")) {
        	/* tablet forced by the product info */
    	} else if (ProductInfo.getBoolean(context, "force_phone")) {
    		return false;
    	} else {
        	/* otherwise, check device information */
    		return DeviceInfo.getBoolean(context, "is_tablet");
    	}
    	return true;
    }
    
    /**
     * Get the InstallId
     * 
     * @return the InstallId.
     */
    private final String getInstallId() {
    	/* prefer the iid from the referrer store */
		String iid = BrandingReferrerStore.getString(context, "iid", null);
		// An empty referrer iid counts as absent, not only a null one.
		if (TextUtils.isEmpty(iid)) {
			iid = ProductInfo.getString(context, "install_id");
		}
		return iid;
    }
    
    /**
     * Get the phoneType.
     * 
     * @return the phoneType.
     */
    private final String getPhoneType() { 
    	// Values 1, 2 and 3 match the GSM, CDMA and SIP constants of
    	// android.telephony.TelephonyManager. Any other value maps to "NONE".
    	switch (DeviceInfo.getInt(context, "phone_type")) {
        case 1: 
            return "GSM";
        case 2: 
            return "CDMA";
        case 3: 
            return "SIP";
        default:
        	break;
    	}
    	
    	return "NONE";
    }
}
