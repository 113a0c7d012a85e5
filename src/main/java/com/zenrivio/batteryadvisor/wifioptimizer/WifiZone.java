package com.zenrivio.batteryadvisor.wifioptimizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A Wi-Fi access point together with the cells seen while connected to it.
 *
 */
public class WifiZone implements Serializable {
    /**
     * Fixed so the zone file written by the service can be read back after the class changes.
     */
    private static final long serialVersionUID = 8110714824732842004L;

    /** Access point that identifies this zone */
    private AccessPoint accessPoint;

    /** List of cells that belongs to this zone */
    private List<Cell> cells;

    public WifiZone(AccessPoint accessPoint) {
        this.accessPoint = accessPoint;
        this.cells = new ArrayList<Cell>();
    }

    /**
     * Gives a zone with a blank access point and an empty cell list.
     */
    public WifiZone() {
        this.accessPoint = new AccessPoint();
        this.cells = new ArrayList<Cell>();
    }
    
    /**
     * Returns the live list, so changes made by callers affect this zone.
     */
    public List<Cell> getCells() {
    	return this.cells;
    }

    /**
     * Add a cell  into this zone
     * @param cell
     */
    public void addCell(Cell cell) {
        // Duplicates are judged by Cell.equals, that is by cell id, so one id is stored once per
        // zone.
        if( !containsCell(cell) ) {
            cells.add(cell);
        }
    }

    /**
     * @return True if "cell" belongs to this zone otherwise false
     */
    public boolean containsCell(Cell cell) {
        int numberOfCells = getCellCount();
        for(int i = 0; i < numberOfCells; i++) {
            if( cells.get(i).equals(cell) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The number of cells in this zone
     */
    public int getCellCount() {
        return cells.size();
    }

    public String getName() {
        // The zone is keyed by the access point MAC, which WifiZoneManager uses as the BSSID.
        return this.accessPoint.name;
    }

    public String getMac() {
        return this.accessPoint.mac;
    }

    public String toString() {
        return "Zone name:" + getName() + ", id:" + getMac();
    }
}
