/*
 * Holds one row of the ResidualFileInfo table: ResidualFileTable writes its getters into
 * ContentValues and fills it back from a cursor. action is stored in the column named act, and
 * score goes into a real column. It carries no _id, so an object read back can be tied to its row
 * only through packageId and its other values.
 */
package com.zenrivio.residualfiles.storage;

public class ResidualFileInfo {

    /**
     * Matches the package_id column, which is used to delete and query files in bulk.
     */
    private int packageId;
    private float score;
    private int action;
    private String path;
    private String category;
    private String type;

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Debug line listing all six fields.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("pkgid: ");
        sb.append(String.valueOf(packageId));
        sb.append(", score: ");
        sb.append(String.valueOf(score));
        sb.append(", action: ");
        sb.append(String.valueOf(action));
        sb.append(", path: ");
        sb.append(path);
        sb.append(", categary: ");
        sb.append(category);
        sb.append(", type: ");
        sb.append(type);
        return sb.toString();
    }
}
