/*
 * Plain holder pairing a package name with its extension value. It serves as the row shape for
 * ExtendAppDao and as the source of the value AppTimeExtender publishes.
 */
package com.zenrivio.apptime.extend;

public class ExtendAppItem {

    private String packageName;
    private int extendTime;

    public ExtendAppItem(String packageName, int extendTime) {
        this.packageName = packageName;
        this.extendTime = extendTime;
    }

    /**
     * Used by queryByPackageName, which fills the fields through the setters.
     */
    public ExtendAppItem() {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getExtendTime() {
        return extendTime;
    }

    public void setExtendTime(int extendTime) {
        this.extendTime = extendTime;
    }

}
