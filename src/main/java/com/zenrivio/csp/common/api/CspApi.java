package com.zenrivio.csp.common.api;

import android.content.Context;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.common.listener.ConnectionListener;
import com.zenrivio.csp.common.listener.IdProvider;
import com.zenrivio.csp.common.listener.ModuleDescriptor;
import com.zenrivio.csp.common.listener.StringListener;
import com.zenrivio.csp.internal.base.dbupgrade.EnvConfig;
import com.zenrivio.csp.internal.base.dbupgrade.InstruConfig;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.csp.internal.base.diagnostics.ExceptionHandler;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.version.VersionInfo;

import java.util.HashMap;
import java.util.Set;

public class CspApi {
    private final Context context;
    private static final String logTag = CspApi.class.getSimpleName();
    private  ConnectionListener listener;
    private StringListener resultCallback;
    private HashMap<String, ModuleDescriptor> modules = new HashMap<>();

    /**
     * Private constructor. Client can create an instance through the Builder.
     */
    private CspApi(Builder builder) {
        this.context = builder.context.getApplicationContext();
        listener = builder.listener;
        resultCallback = builder.resultCallback;
        modules = builder.modules;
    }

    /*
     * Returns the added API modules
     */
    public HashMap<String, ModuleDescriptor> getModules() {
        return modules;
    }

    /**
     * Connects to the CSP Client Service.
     */
    public void connect() {
        DebugLog.debug(CspApi.logTag, "connect() called");
        CSPClientService.connect(context, this);
    }

    /**
     * Can be used to check if the connection has taken place between the SDK client and the CSP intelligence service
     * @return true if connection is there with the CSP Intelligence service, false otherwize.
     */
    public boolean isConnected() {
        return CSPClientService.isConnected(this);
    }

    /**
     * Returns the SDK version.
     * @return the SDK version, empty when the version placeholder was not replaced
     */
    public static String getSdkVersion() {
        if (VersionInfo.version.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0) {
            VersionInfo.version = "";
        }
        return VersionInfo.version;
    }

    /**
     * To check whether the given module is provided during creation of CspApi object
     * @param module
     * @return
     */
    public boolean hasModule(ModuleDescriptor module) {
        return modules != null && modules.containsKey(module.getId());
    }

    /**
     * Returns context object.
     * @return
     */
    public Context getContext() {
        return context;
    }

    /**
     *
     * @return connection listener
     */
    public ConnectionListener getListener() {
        return listener;
    }

    /**
     * Return the result callback.
     *
     * @return
     */
    public StringListener getResultCallback() {
        return resultCallback;
    }

    /**
     * Checks the given module's availability on CspApi object.
     * @param module
     * @return error when not connected or the module was not added, null otherwise
     */
    public IdProvider validateModule(ModuleDescriptor module) {
        CspErrorException error = new CspErrorException();
        error.setErrorType(CspErrorType.INVALID_INPUT);
        if (isConnected() == false) {
            error.setMessage("\u200bService not connected");
        } else if (hasModule(module) == false) {
            error.setMessage("\u200bAPI module was not added");
        } else {
            return null;
        }
        return error;
    }

    /**
     * Builder class to build object of CspApi
     */
    public static class Builder {
        private final Context context;
        private ConnectionListener listener;
        private StringListener resultCallback;
        private HashMap<String, ModuleDescriptor> modules = new HashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Registers a API module.
         * @param module
         * @return
         */
        public Builder addModule(ModuleDescriptor module) {
            modules.put(module.getId(), module);
            return this;
        }

        /**
         * Listener class for tracking the connection status with the CSP intelligence service.
         * @param listener
         * @return
         */
        public Builder setListener(ConnectionListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds CspApi object.
         * @return
         * @throws NullPointerException when an added module is null.
         */
        public CspApi build() throws CspGeneralException {

            if (context == null) {
                throw new CspGeneralException("Set Context object is null", "Set Context object is null");
            }

            ExceptionHandler.initialize(context);
            EnvConfig.clearEnv(context);
            InstruConfig.applyInstruConfig(context);

            Set<String> keys = modules.keySet();
            for (String key : keys) {
                if (key == null || modules.get(key) == null) {
                    DebugLog.error(CspApi.logTag, "Added API was null");
                    throw new NullPointerException("Added API is null");
                } else if (modules.get(key).getVersion().compareTo(CspApi.getSdkVersion()) != 0) {
                    DebugLog.error(CspApi.logTag, "API Version mismatch");
                    throw new CspGeneralException("Version mismatch for module", modules.get(key).getClass().getSimpleName());
                }
            }
            return new CspApi(this);
        }
    }

}
