/*
 * Describes one row of the data_used table: per-package, per-date mobile traffic counters plus
 * four spare reserved columns. The @DataTable and @DataColumn annotations tie each field to a
 * column, and BeanUtil reads them by reflection to build beans from cursors and to build
 * ContentValues for insert and update. findColumnName repeats the same field-to-column mapping by
 * hand, so BeanUtil can still resolve names when reading an annotation throws.
 */
package com.zenrivio.data.db;

import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * The table name here must match TABLE_NAME, because BeanUtil writes through this annotation while
 * DataUsageDao queries through the constant.
 */
@DataTable(name = "data_used")
public class BeanDataUsed implements BaseColumns {
    public static final String TABLE_NAME = "data_used";
    
    /**
     * These column names are shared by the field annotations, findColumnName and the selections
     * DataUsageDao builds, so renaming one means changing all three.
     */
    public static final String C_PKG_NAME = "pkg_name";
    public static final String C_USE_DATE = "use_date";

    public static final String C_MOBI_TX = "mobi_tx";
    public static final String C_MOBI_RX = "mobi_rx";
    public static final String C_MOBI_FG = "mobi_fg";
    public static final String C_MOBI_BG = "mobi_bg";

    public static final String C_TOTAL_TX = "total_tx";
    public static final String C_TOTAL_RX = "total_rx";

    public static final String C_RESERVED_INT = "reserved_int";
    public static final String C_RESERVED_LONG = "reserved_long";
    public static final String C_RESERVED_BOOL = "reserved_bool";
    public static final String C_RESERVED_STR = "reserved_str";
    
    /**
     * Primary key column. BeanUtil leaves it out of written values so SQLite assigns it on insert.
     * It then copies the new row id back here, and updates match rows on it.
     */
    @DataColumn(name = BaseColumns._ID, primaryKey = true)
    private int id;
    @DataColumn(name = BeanDataUsed.C_PKG_NAME)
    private String pkgName;
    @DataColumn(name = BeanDataUsed.C_USE_DATE)
    private String useDate;
    
    @DataColumn(name = BeanDataUsed.C_MOBI_TX)
    private long mobiTx;
    @DataColumn(name = BeanDataUsed.C_MOBI_RX)
    private long mobiRx;
    @DataColumn(name = BeanDataUsed.C_MOBI_FG)
    private long mobiFg;
    @DataColumn(name = BeanDataUsed.C_MOBI_BG)
    private long mobiBg;
    
    /**
     * The reserved columns are mapped and persisted like the others but have no accessors here, so
     * they only change through reflection in BeanUtil.
     */
    @DataColumn(name = BeanDataUsed.C_RESERVED_INT)
    private int reservedInt;
    @DataColumn(name = BeanDataUsed.C_RESERVED_LONG)
    private long reservedLong;
    @DataColumn(name = BeanDataUsed.C_RESERVED_BOOL)
    private boolean reservedBool;
    @DataColumn(name = BeanDataUsed.C_RESERVED_STR)
    private String reservedStr;
    
    /**
     * Maps a Java field name to its column name; for example, mobiFg gives mobi_fg. A null, empty
     * or unknown name yields null, which BeanUtil treats as a field to skip.
     */
    public static String findColumnName(String fieldName) {
        String ret = null;
        
        if (!TextUtils.isEmpty(fieldName)) {
            if (fieldName.equals("id")) {
                ret = BaseColumns._ID;
            } else if (fieldName.equals("pkgName")) {
                ret = BeanDataUsed.C_PKG_NAME;
            } else if (fieldName.equals("useDate")) {
                ret = BeanDataUsed.C_USE_DATE;
            } else if (fieldName.equals("mobiTx")) {
                ret = BeanDataUsed.C_MOBI_TX;
            } else if (fieldName.equals("mobiRx")) {
                ret = BeanDataUsed.C_MOBI_RX;
            } else if (fieldName.equals("mobiFg")) {
                ret = BeanDataUsed.C_MOBI_FG;
            } else if (fieldName.equals("mobiBg")) {
                ret = BeanDataUsed.C_MOBI_BG;
            }else if (fieldName.equals("reservedInt")) {
                ret = BeanDataUsed.C_RESERVED_INT;
            } else if (fieldName.equals("reservedLong")) {
                ret = BeanDataUsed.C_RESERVED_LONG;
            } else if (fieldName.equals("reservedBool")) {
                ret = BeanDataUsed.C_RESERVED_BOOL;
            } else if (fieldName.equals("reservedStr")) {
                ret = BeanDataUsed.C_RESERVED_STR;
            }
        }
        
        return ret;
    }
    
    /**
     * BeanUtil.fromCursor needs this no-argument constructor, because it creates beans through
     * Class.newInstance before filling their fields.
     */
    public BeanDataUsed() {
        
    }
    
    /**
     * Leaves id at 0 and the reserved columns at their defaults.
     */
    public BeanDataUsed(String pkgName, String useDate, long mobiTx, long mobiRx, 
            long mobiFg, long mobiBg) {
        this.pkgName = pkgName;
        this.useDate = useDate;
        
        this.mobiTx = mobiTx;
        this.mobiRx = mobiRx;
        this.mobiFg = mobiFg;
        this.mobiBg = mobiBg;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the pkgName
     */
    public String getPkgName() {
        return pkgName;
    }

    /**
     * @param pkgName the pkgName to set
     */
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * @return the useDate
     */
    public String getUseDate() {
        return useDate;
    }

    /**
     * @param useDate the useDate to set
     */
    public void setUseDate(String useDate) {
        this.useDate = useDate;
    }

    /**
     * @return the mobiTx
     */
    public long getMobiTx() {
        return mobiTx;
    }

    /**
     * @param mobiTx the mobiTx to set
     */
    public void setMobiTx(long mobiTx) {
        this.mobiTx = mobiTx;
    }

    /**
     * @return the mobiRx
     */
    public long getMobiRx() {
        return mobiRx;
    }

    /**
     * @param mobiRx the mobiRx to set
     */
    public void setMobiRx(long mobiRx) {
        this.mobiRx = mobiRx;
    }

    /**
     * @return the mobiFg
     */
    public long getMobiFg() {
        return mobiFg;
    }

    /**
     * @param mobiFg the mobiFg to set
     */
    public void setMobiFg(long mobiFg) {
        this.mobiFg = mobiFg;
    }

    /**
     * @return the mobiBg
     */
    public long getMobiBg() {
        return mobiBg;
    }

    /**
     * @param mobiBg the mobiBg to set
     */
    public void setMobiBg(long mobiBg) {
        this.mobiBg = mobiBg;
    }

    /**
     * Omits id and the reserved fields.
     */
    @Override
    public String toString() {
        return "BeanDataUsed [pkgName=" + pkgName + ", useDate=" + useDate
                + ", mobiTx=" + mobiTx + ", mobiRx=" + mobiRx + ", mobiFg="
                + mobiFg + ", mobiBg=" + mobiBg + "]";
    }
}
