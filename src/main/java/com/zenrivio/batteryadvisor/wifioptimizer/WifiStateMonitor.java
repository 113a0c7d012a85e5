/*
 * Turns telephony cell location updates and Wi-Fi broadcasts into WifiStateListener callbacks.
 * start registers a PhoneStateListener and a broadcast receiver on the application context, and
 * stop removes both. Cell changes go straight to the listener. Each Wi-Fi broadcast becomes a
 * Message whose what code names the callback (1 state, 2 info, 3 supplicant, 4 RSSI), and the
 * handler dispatches it.
 */
package com.zenrivio.batteryadvisor.wifioptimizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class WifiStateMonitor {
    private WifiStateListener listener;
    private Context context;
    private boolean isMonitoring = false;

    public WifiStateMonitor(Context context, WifiStateListener listener) {
        // The application context is kept so the receiver is registered and unregistered on the
        // same context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void start() {
        startCellListening();
        registerWifiReceiver();
        // The flag is set only after both registrations, so stop undoes only a completed start.
        isMonitoring = true;
    }

    public void stop() {
        // Without this guard a second stop would call unregisterReceiver on a receiver that is not
        // registered, which Android rejects with an exception.
        if( isMonitoring ) {
            stopCellListening();
            unregisterWifiReceiver();
            isMonitoring = false;
        }
    }

    public void startCellListening() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneListener, PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    public void stopCellListening() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE with the same listener object cancels the earlier subscription.
        tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged( CellLocation location ) {
            if( listener != null ) listener.onCellLocationChanged( location );
        }
    };

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            // The message is bound to the handler, so sendToTarget queues it there; a message left
            // unsent is never delivered.
            Message msg = Message.obtain( handler );
            
            if( WifiManager.NETWORK_STATE_CHANGED_ACTION.equals( action ) ) {
                WifiInfo info = intent.getParcelableExtra( WifiManager.EXTRA_WIFI_INFO );
                // A network-state broadcast without Wi-Fi info sends nothing.
                if(info != null) {
                    msg.what = 2;
                    msg.obj = info;
                    msg.sendToTarget();
                }
            } else if( WifiManager.WIFI_STATE_CHANGED_ACTION.equals( action ) ) {
                msg.what = 1;
                // Falls back to WIFI_STATE_UNKNOWN when the extra is missing.
                msg.arg1 = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN );
                msg.sendToTarget();
            } else if( WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action) ) {
                msg.what = 3;
                msg.obj = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                msg.sendToTarget();
            } else if( WifiManager.RSSI_CHANGED_ACTION.equals( action ) ) {
                msg.what = 4;
                // Falls back to -100 when the extra is missing.
                msg.arg1 = intent.getIntExtra( WifiManager.EXTRA_NEW_RSSI, -100 );
                msg.sendToTarget();
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * this monitor, and callbacks arrive there.
     */
    private Handler handler = new Handler() {
        public void handleMessage( android.os.Message msg ) {
            switch( msg.what ) {
                case 1:
                    if( listener != null ) listener.onWifiStateChanged( msg.arg1 );
                    break;

                case 2:
                    if( listener != null ) listener.onWifiInfoChanged( (WifiInfo) msg.obj );
                    break;

                case 3:
                    if( listener != null ) listener.onSupplicantStateChanged( (SupplicantState) msg.obj );
                    break;

                case 4:
                    if( listener != null ) listener.onRssiChanged( msg.arg1 );
                    break;

                default:
                    break;
            }
        }
    };
    
    private void registerWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter( WifiManager.NETWORK_STATE_CHANGED_ACTION );
        intentFilter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
        // This action has no branch in onReceive, so its broadcasts produce no callback.
        intentFilter.addAction( WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION );
        intentFilter.addAction( WifiManager.SUPPLICANT_STATE_CHANGED_ACTION );
        intentFilter.addAction( WifiManager.RSSI_CHANGED_ACTION );
        context.registerReceiver( wifiReceiver, intentFilter );
    }

    private void unregisterWifiReceiver() {
        context.unregisterReceiver( wifiReceiver );
    }
}
