/*
 * Works out once whether this phone's manufacturer, model and SDK level appear in a bundled device
 * list, and stores the answer in AccessibilityStorage for later reads. On construction the raw
 * JSON resource is copied to an internal file if storage records no copy. If storage says support
 * is not yet decided, the file is parsed with Gson and the flag computed, after which the parsed
 * list is cleared. isDeviceSupported only reads the stored flag. After an app update, onIntent
 * clears both storage flags so a later construction recopies the list and recomputes support.
 */
package com.elmetor.battery.accessibilityimpl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmetor.accessibility.battery.AccessibilityStorage;
import com.elmetor.accessibility.utilities.BroadcastReceivers.IntentBroadcaster;
import com.elmetor.accessibility.utilities.BroadcastReceivers.IntentListener;
import com.elmetor.accessibility.utilities.ModelAndOSSDK;
import com.elmetor.accessibility.utilities.SupportedDevices;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fbreport.McAfeeFBAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SupportedDeviceManager implements IntentListener {

	/**
	 * Always the application context, so the long-lived singleton holds no Activity.
	 */
	private Context				appContext;
	/**
	 * Resource name resolved at runtime through getIdentifier with the type "raw".
	 */
	private final String resourcePath			= "raw/supporteddevice";
	/**
	 * Name of the copy kept in the app's private files directory.
	 */
	private final String fileName				= "supporteddevice";
	private static SupportedDeviceManager instance;
	/**
	 * Filled by loadSupportedDevices and emptied by updateSupportFlag once the flag is stored.
	 */
	ArrayList<SupportedDevices> 	supportedDevices;
	AccessibilityStorage settings;

	/**
	 * Synchronized lazy creation; the constructor does file and parsing work, so the first call
	 * may be slow.
	 */
	public static synchronized SupportedDeviceManager getInstance(
			Context context) {
		if (instance == null) {
			instance = new SupportedDeviceManager(context);
		}
		return instance;
	}

	private SupportedDeviceManager(Context context) {
		appContext = context.getApplicationContext();
		boolean 	checkSupportedFromServer  = false;
		try {
			settings = AccessibilityStorage.getInstance(appContext);
			// The copy happens only when storage has no record of it, which is the case on first
			// run and after onIntent resets the flag.
			if(!settings.isSupportedDeviceFile()){
				copyRawResourceToFile();
				checkSupportedFromServer  = true;
			}	
		}catch (Exception e) {
			DebugLog.errorThrowable("SupportedDeviceManager", "Exception ", e);
		}
		// Skipped once a result has been stored, so later constructions neither parse the file nor
		// change the flag.
		if(!settings.isDeviceSupportDone()){
			loadSupportedDevices();
			refreshSupportState();
		}
		if(checkSupportedFromServer)	{		
			// Publishes this object before getNotAllowedReason runs: that call reaches getInstance
			// through isDeviceSupported, and with instance still null it would build a second
			// manager inside this constructor. The synchronized lock is reentrant on the same
			// thread, so it would not block that call.
			instance = this;
			// Reports the reason only on a run that copied the list, such as first run or after
			// onIntent reset the copy flag.
			McAfeeFBAnalytics fbAnalytics = McAfeeFBAnalytics.getInstance(appContext);
			fbAnalytics.setAccessibilitySupportState(BAAccessibilityManager.getInstance().getNotAllowedReason(appContext).toString());				
		}			
		registerPackageReceiver();
	}

	private void registerPackageReceiver() {
		// Register package receivers
		IntentBroadcaster broadcaster = IntentBroadcaster.getInstance();
		// Only package-replaced broadcasts for this app are handled; see onIntent.
		broadcaster.addListener(Intent.ACTION_MY_PACKAGE_REPLACED, this);
	}


	private void refreshSupportState() {
		if(supportedDevices != null){
			updateSupportFlag();
		}
	}

	/**
	 * An entry counts only if its oem matches Build.MANUFACTURER ignoring case and one of its
	 * model_osSDK pairs has model containing Build.MODEL and sdkVersion containing
	 * Build.VERSION.SDK_INT. Example: a device on SDK 29 matches a pair holding its model and 29;
	 * a pair with the right model but only 28 does not. A match in any entry sets the result.
	 */
	private void updateSupportFlag(){
		if (supportedDevices == null) {
			return;
		}
		if (settings == null) {
			try {
				settings = AccessibilityStorage.getInstance(appContext);
			} catch (Exception ex) {
				DebugLog.errorThrowable("SupportedDeviceManager", "ex", ex);
			}
		}

		DebugLog.debug("SupportedDeviceManager","Manu " +		Build.MANUFACTURER + " model " + Build.MODEL + " sdk " + Build.VERSION.SDK_INT + " FingerPrint " + Build.FINGERPRINT);
		boolean bSupported = false;

		for (SupportedDevices device : supportedDevices) {
			if (device == null || TextUtils.isEmpty(device.oem)
					|| !device.oem.equalsIgnoreCase(Build.MANUFACTURER)) {
				continue;
			}
			if (device.oem.equalsIgnoreCase(Build.MANUFACTURER)) {
				boolean bModelSupp = false, bSdkSupp = false;
				for(ModelAndOSSDK modelAndOSSDK : device.model_osSDK){
					if (modelAndOSSDK.model.contains(Build.MODEL)
							&& modelAndOSSDK.sdkVersion
							.contains(Build.VERSION.SDK_INT)) {
						bModelSupp = true;
						bSdkSupp = true;
						break;
					}					
				}
				if (bModelSupp && bSdkSupp) {
					bSupported = true;
				}
			}
		}
		// The flag and the done marker are written together; the done marker stops later
		// constructions from recomputing.
		try {
			settings.setSupportedDevice(bSupported);
			settings.setDeviceSupportDone(true);
			DebugLog.debug("SupportedDeviceManager","Setting supported device,bSupported is:"+bSupported);
		} catch (Exception ex) {
			DebugLog.error("SupportedDeviceManager","exception couldn't set flag ");
		}
		// The constructor is the only caller of refreshSupportState, so this instance does not
		// read the entries again.
		if(supportedDevices!= null)
			supportedDevices.clear();

	}

	/**
	 * Below API 16 the answer is always false; otherwise the stored flag is returned, with any
	 * storage exception treated as unsupported.
	 */
	public boolean isDeviceSupported() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try	{
				return AccessibilityStorage.getInstance(appContext).isSupportedDevice();
			}
			catch(Exception ex)	{				
			}
			return false;
		}
		return false;
	}

	/**
	 * Concatenates the resource's lines without line separators and writes the text to the private
	 * file, marking the copy as present only after the write succeeds. openRawResource sits
	 * outside the try, so a missing resource throws to the caller, where the constructor catches
	 * and logs it.
	 */
	private void copyRawResourceToFile()
	{
		InputStream inputStream						= null;
		BufferedReader bufferedStreamReader			= null;
		String tempStoreFile;

		DebugLog.debug("SupportedDeviceManager","readAssetAndStoreFile");
		int resourceId = appContext.getResources().getIdentifier(resourcePath,  "raw", appContext.getPackageName());
		inputStream = appContext.getResources().openRawResource(resourceId);
		try {
			bufferedStreamReader =new BufferedReader(new InputStreamReader(inputStream,"UTF-8" )); 
		}catch(UnsupportedEncodingException ex) {
			DebugLog.error("SupportedDeviceManager"," exception reading the file");
		}

		StringBuilder stringBuilder = new StringBuilder();    
		String inputStr;  
		try {  
			// If the reader could not be set up the loop reads nothing and an empty text is
			// written.
			while (bufferedStreamReader != null && (inputStr = bufferedStreamReader.readLine()) != null)  
				stringBuilder.append(inputStr);  
			tempStoreFile = stringBuilder.toString();   	    	
			File sf = new File(appContext.getFilesDir(), fileName);
			FileWriter fr					= null;
			try {
				fr					= new FileWriter(sf);
				fr.write(tempStoreFile);
				AccessibilityStorage.getInstance(appContext).setSupportedDeviceFile(true);
				} catch (IOException e) {
				DebugLog.errorThrowable("SupportedDeviceManager", "Exception ", e);
				} finally {
				if (fr != null) {						
					try {
						fr.close();
					} catch (IOException e) {
						DebugLog.errorThrowable("SupportedDeviceManager", "Exception ", e);
					}
				}
			}
		}  catch ( Exception ex )	{
			// Other failures while reading or writing mark the copy as absent, so the next
			// construction copies again.
			try	{
				AccessibilityStorage.getInstance(appContext).setSupportedDeviceFile(false);
			}
			catch(Exception exp)	{
				DebugLog.errorThrowable("SupportedDeviceManager", "Exception ", ex);
			}
		}
		finally {  		  
			if (inputStream != null) {  
				try {  
					inputStream.close();
				} catch (IOException e) {
					DebugLog.errorThrowable("SupportedDeviceManager","exception ",e);
				}
			}  

			if(bufferedStreamReader!= null){  
				try {  
					bufferedStreamReader.close();  
				} catch (IOException e) {  
					DebugLog.errorThrowable("SupportedDeviceManager", "Exception ", e);
				}  
			} 
		}
	}

	/**
	 * Returns null when the file does not exist, which loadSupportedDevices uses to trigger a
	 * fresh copy.
	 */
	private InputStream openStoredFile(String path) {		
		InputStream in = null;
		try {
			in = appContext.openFileInput(path);			
		} catch (FileNotFoundException e) {
			DebugLog.debugThrowable("SupportedDeviceManager", "Exception ", e);
		}
		return in;
	}

	private void loadSupportedDevices() {
		InputStream inputStream						= null;
		BufferedReader bufferedStreamReader			= null;

		inputStream 	= openStoredFile(fileName);
		// Recovers from a deleted private file by copying the resource again and reopening once;
		// if that still fails, supportedDevices is not set and no flag is computed.
		if(inputStream== null ){
			copyRawResourceToFile();
			inputStream = openStoredFile(fileName);
		}
		if (inputStream!= null){

			try {
				bufferedStreamReader =new BufferedReader(new InputStreamReader(inputStream,"UTF-8" )); 
			}catch(UnsupportedEncodingException ex) {
				DebugLog.error("SupportedDeviceManager"," exception reading the file");
			}
			StringBuilder stringBuilder = new StringBuilder();  
			String inputStr;  

			try {  
				while (bufferedStreamReader != null && (inputStr = bufferedStreamReader.readLine()) != null)  
					stringBuilder.append(inputStr);  

				Gson gson = new Gson();  
				DebugLog.debug("SupportedDeviceManager","Supported Device "+ stringBuilder.toString());
				// The TypeToken subclass carries the generic ArrayList<SupportedDevices> type,
				// which a plain class literal would lose to erasure.
				supportedDevices = gson.fromJson(stringBuilder.toString(), new TypeToken<ArrayList<SupportedDevices>>() {}.getType());  
			}  catch ( IOException ex )	{		
				DebugLog.debugThrowable("SupportedDeviceManager", "Exception ", ex);
			}
			finally {  		  
				if (inputStream!= null) {  
					try {  
						inputStream.close();
					} catch (IOException e) {
						DebugLog.errorThrowable("SupportedDeviceManager","exception ",e);
					}

				}  

				if(bufferedStreamReader!= null){  
					try {  
						bufferedStreamReader.close();  
					} catch (IOException e) {  
						DebugLog.errorThrowable("SupportedDeviceManager", "Exception ", e);
					}  
				}

			}
		}
	}
	
	/**
	 * Clears both flags instead of recomputing now; the cached instance is never replaced, so the
	 * new list is copied and evaluated only when the manager is constructed again in a new
	 * process.
	 */
	@Override
	public void onIntent(Intent intent) {
		try {
			DebugLog.debug("SupportedDeviceManager", "onReceived MY_PACKAGE_REPLACED");
			if (appContext != null) {
				// Here we set this to false so that
				// this will be added in loadSupportedDevices() function call
				// refreshSupportState() method
				AccessibilityStorage.getInstance(appContext.getApplicationContext()).setSupportedDeviceFile(false);
				AccessibilityStorage.getInstance(appContext).setDeviceSupportDone(false);
			}
		} catch (Exception e) {
			DebugLog.errorThrowable("SupportedDeviceManager", "exception ", e);
		}
	}
}
