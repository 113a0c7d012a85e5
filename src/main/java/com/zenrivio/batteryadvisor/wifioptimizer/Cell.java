package com.zenrivio.batteryadvisor.wifioptimizer;

import java.io.Serializable;

/**
 * 
 * Abstract class
 *
 */
public abstract class Cell implements Serializable {
	/**
	 * Fixed so saved zone files that hold cells keep deserializing after the class changes.
	 */
	private static final long serialVersionUID = 1327700097381051426L;
	
	private long foundTime;

	public Cell() {
		
	}

	@Override
	public boolean equals( Object cell ) {
		boolean comparable = ( cell != null && cell instanceof Cell );
		if( comparable && ( !getCellId().isEmpty() && !( (Cell) cell ).getCellId().isEmpty() ) ) {
            return ( (Cell) cell ).getCellId().equals( getCellId() );
        }
        return false;
	}
	
	/**
	 * Stored with the cell when it is added to a zone; callers pass System.currentTimeMillis().
	 */
	public void setFoundTime( long time ) {
		foundTime = time;
	}
	
	public abstract String getCellId();
	
	/**
	 * The base rule accepts every cell with a known id, since a cell without one equals no cell;
	 * subclasses narrow it.
	 */
	public boolean isValid() {
		return !getCellId().isEmpty();
	}
}
