package com.zenrivio.batteryadvisor.wifioptimizer;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Tracks Wi-Fi zones. When the supplicant connects, the zone of the access
 * point is looked up by its BSSID or created. Cells seen while a zone is
 * current are added to it; otherwise a cell that belongs to a known zone
 * reports that zone as entered.
 * 
 */
public final class WifiZoneManager {
    /**
     * Set while the supplicant is connected, cleared on disconnect.
     */
    private WifiZone currentZone;
    private WifiStateMonitor monitor;
    private WifiZoneListener listener;
    private WifiZoneStorage storage;
    private Context context;
    /**
     * Zones keyed by access point BSSID, which is the same value as WifiZone.getMac.
     */
    private HashMap<String, WifiZone> zonesByBssid;

    private WifiStateListener cellListener = new WifiStateAdapter() {
        @Override
        public void onSupplicantStateChanged( SupplicantState state ) {
            // COMPLETED means the device is associated, so the connection info now names the
            // access point.
            if( state == SupplicantState.COMPLETED ) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                String ssid = wifiManager.getConnectionInfo().getSSID();
                String bssid = wifiManager.getConnectionInfo().getBSSID();
                
                // First connection to a BSSID creates a new empty zone; later connections reuse
                // the stored one with its cells.
                if( !zonesByBssid.containsKey(bssid) ) {
                    AccessPoint accessPoint = new AccessPoint(ssid, bssid);
                    WifiZone zone = new WifiZone(accessPoint);
                    zonesByBssid.put(bssid, zone);
                    currentZone = zone;
                } else {
                    currentZone = zonesByBssid.get(bssid);
                }
            } else if( state == SupplicantState.DISCONNECTED ) {
                // Exit is reported only if a zone was current, so repeated disconnects report
                // once.
                if( currentZone != null && listener != null ) {
                    listener.onZoneExited(currentZone);
                }
                currentZone = null;
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
        		Cell cell = null;
        		
            // Other location types leave the cell null.
            if(location instanceof GsmCellLocation) {		// GSM or LTE
                final GsmCellLocation gsmLocation = (GsmCellLocation)location;
                final GsmCell gsmCell = new GsmCell();
                gsmCell.setCid( gsmLocation.getCid() );
                gsmCell.setLac( gsmLocation.getLac() );
                cell = gsmCell;
            }else if(location instanceof CdmaCellLocation) {
                final CdmaCellLocation cdmaLocation = (CdmaCellLocation)location;
                final CdmaCell cdmaCell = new CdmaCell();
                cdmaCell.setNetworkId( cdmaLocation.getNetworkId() );
                cdmaCell.setSystemId( cdmaLocation.getSystemId() );
                cell = cdmaCell;
            }
            
            // Reported before the cell is stored, with currentZone null when not connected.
            if( listener != null ) listener.onCellUpdated(currentZone, cell);

            // on the condition that the wifi zone is not null, keep the cell into wifizone
            if( currentZone != null && cell != null && cell.isValid() ) {
                cell.setFoundTime(System.currentTimeMillis());
                currentZone.addCell(cell);
                // Reported again after the cell has been added to the zone.
                if( listener != null ) listener.onCellUpdated(currentZone, cell);
            } else {
                // check the cell location, if it has a wifi zone, trigger the zone entered
                List<String> ids = getZoneIdsForCell(cell);
                if( ids.size() > 0 ) {
                    // Only the first matching zone is reported as entered, in the map's iteration
                    // order.
                    WifiZone zone = getZone(ids.get(0));
                    if( zone != null && listener != null ) listener.onZoneEntered(zone);
                }
            }
        }
    };
    
    public WifiZoneManager(Context context) {
        this.context = context;
        this.monitor = new WifiStateMonitor(context, cellListener);
        this.zonesByBssid = new HashMap<String, WifiZone>();
    }
    
    /**
     * method to start the wifi zone manger
     */
    public void start() {
        // load the existing wifizone
        if( storage != null ) {
            List<WifiZone> zones = storage.loadZones();
            if(zones != null && zones.size() > 0) {
                zonesByBssid.clear();
                for(WifiZone zone: zones) {
                    // Keys by MAC so the lookup in onSupplicantStateChanged finds restored zones.
                    zonesByBssid.put(zone.getMac(), zone);
                }
            }
        }
        
        // Start listening to WiFi update
        monitor.start();
    }
    
    /**
     * Stops monitoring and saves the known zones.
     */
    public void stop() {
        // Stop listening to WiFi update
        monitor.stop();
        
        // Save the data
        if( storage != null ) {
            // Copies the values so storage gets a list separate from the map.
            storage.saveZones(new ArrayList<WifiZone>(zonesByBssid.values()));
        }
    }

    public WifiZone getZone( String mac ) {
        return zonesByBssid.get(mac);
    }

    /**
     * Returns the MAC of every zone holding an equal cell, each zone listed once; empty if none
     * match.
     */
    public List<String> getZoneIdsForCell( Cell cell ) {
        List<String> ids = new ArrayList<String>();
        
        for(WifiZone zone: zonesByBssid.values()) {
            for(Cell cur: zone.getCells()) {
                if(cur.equals(cell)) {
                    ids.add( zone.getMac() );
                    // One match is enough for this zone; the scan moves on to the next zone.
                    break;
                }
            }
        }
        return ids;
    }
    
    public void setStorage(WifiZoneStorage storage) {
        this.storage = storage;
    }
}
