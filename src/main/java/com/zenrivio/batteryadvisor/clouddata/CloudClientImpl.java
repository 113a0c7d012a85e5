/*
 * Runs a CloudSender on a background thread with a request built from a named Storage. Any key
 * missing from storage falls back to the matching field of a default request. The constructor
 * loads the config once and registers as a change listener, so later edits to addr, api, api_ver
 * or key rebuild the request. execute hands the current request to the sender, then notifies the
 * optional completion listener.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.config.Storage;
import com.zenrivio.config.Storage.ChangeListener;
import com.zenrivio.config.StorageManagerDelegate;

public class CloudClientImpl implements CloudClient, ChangeListener {

	/**
	 * Replaced as a whole on each reload and never changed in place, so each send uses the request
	 * the field held when send was called.
	 */
	private CloudRequest requestConfig;
	private CloudSender cloudTask;
	private Context appContext;
	private String storageName;
    private CompletionListener listener;

    private final CloudRequest defaultConfig;

	public CloudClientImpl(Context context, String name, CloudSender task
			 , CloudRequest default_cfg) {

		storageName = name;
		cloudTask = task;
        defaultConfig = default_cfg;
		appContext = context.getApplicationContext();
		StorageManagerDelegate smd = new StorageManagerDelegate(appContext);
		Storage storage = (Storage) smd.getStorage(storageName);
		// Config is loaded before the listener is registered, so requestConfig is set before any
		// change callback or execute call arrives.
		loadConfig(storage);
		storage.addListener(this);
	}

	private void setRequestConfig(CloudRequest request) {
		requestConfig = request;
	}

	@Override
	public void execute() {
		BackgroundExecutors.runInBackground(new Runnable() {
			@Override
			public void run() {
				if(DebugLog.isLoggable("Thread_detect", Log.DEBUG)){
					Thread current=Thread.currentThread();
					DebugLog.debug("Thread_detect","Cloud client execute name="+current.getName()+";id="+current.getId());
				}
				// Any Throwable from the sender is logged and swallowed, so the completion
				// listener below is still notified after a failed send.
				try {
					cloudTask.send(requestConfig);
				} catch (Throwable e) {
					DebugLog.debugThrowable("CloudClientImpl","BO cloud",e);
				}

                if (listener != null) {
                    listener.onComplete();
                }
			}
		});
	}

	public void loadConfig(Storage storage) {
		// Each key falls back to defaultConfig on its own. For example, a storage holding only
		// addr still gets the default api, version and key.
		String addr = storage.getString("addr", defaultConfig.address);
        String api = storage.getString("api", defaultConfig.api);
        String apiver = storage.getString("api_ver", defaultConfig.apiVersion);
		String key = storage.getString("key", defaultConfig.key);

        setRequestConfig(new CloudRequest(addr, key, api, apiver));
	}

	@Override
	public void onChanged(Storage storage, String key) {
		// Null storage, empty keys and changes to any other key leave the current request
		// untouched.
		if (storage != null && !TextUtils.isEmpty(key)) {
			if ("addr".equals(key) || "api".equals(key)
					|| "api_ver".equals(key)
					|| "key".equals(key)) {
				loadConfig(storage);
			}
		}
	}

    @Override
    public void setListener(CompletionListener listener) {
        this.listener = listener;

    }
}
