/*
 * Holds a file's type code, one of the FT_ constants, together with its permission bits made from
 * the PERM_ flags.
 */
package com.zenrivio.utils;

public class FileStat {
	
	public final static int FT_OTH = 0;
	public final static int FT_REG = 1;
	public final static int FT_DIR = 2;
	public final static int FT_BLK = 3;
	public final static int FT_CHR = 4;
	public final static int FT_FIFO = 5;
	public final static int FT_LNK = 6;
	public final static int FT_SOCK = 7;
	
	/**
	 * The permission values are bit flags that combine with OR; for example, PERM_READ |
	 * PERM_WRITE is 6 and adding PERM_EXE makes 7.
	 */
	public final static int PERM_NONE = 0;
	public final static int PERM_EXE = 1;
	public final static int PERM_WRITE = 2;
	public final static int PERM_READ = 4;
	
	private int type = FT_OTH;
	private int perm = PERM_NONE;
	
	public FileStat() {
		
	}
	
	public FileStat(int type, int perm) {
		this.type = type;
		this.perm = perm;
	}
	
	public int getType() {
		return type;
	}
	
	public int getPerm() {
		return perm;
	}
	
	/**
	 * A null source leaves this object unchanged.
	 */
	public void copyFrom(FileStat source) {
		if (null != source) {
			this.type = source.type;
			this.perm = source.perm;
		}
	}
}
