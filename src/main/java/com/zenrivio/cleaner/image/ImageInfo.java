/*
 * Serializable value holder for one image: its path, fingerprint, blur score, group, size, weight,
 * checked state, delete flag and timestamp, with get/set pairs for most fields. Two instances are
 * equal exactly when their paths are equal, including when both are null. hashCode follows the
 * same rule, so the type works as a key in hash-based collections.
 */
package com.zenrivio.cleaner.image;

import java.io.Serializable;

public class ImageInfo implements  Serializable {

	private static final long serialVersionUID = 1L;
	private long idFromMediaStore;
	private String path;
	private String fingerprint;
	private int weight;
	/**
	 * PhotoCleanManager adds the configured delay to this value to decide when a flagged image's
	 * file is removed.
	 */
	private long timeStamp;
	/**
	 * 图片模糊度，计算出模糊度后需要设置
	 **/
	private int blur;

	/** 文件大小 **/
	private long size;

	/**
	 * 图片所属的分组
	 **/
	private String groupname = "default";

	/**
	 * 是否选中
	 **/
	private boolean isChecked;
	private long lastModifiedTime;
	/**
	 * 是否已删除
	 */
	private int isDelete;

	public ImageInfo() {

	}

	/**
	 * The media store id, timestamps, checked state and delete flag keep their defaults, and
	 * passing a null groupname replaces the "default" group name.
	 */
	public ImageInfo(String path, String fingerprint, int blur,
			String groupname, long size, int weight) {
		this.path = path;
		this.fingerprint = fingerprint;
		this.blur = blur;
		this.groupname = groupname;
		this.size = size;
		this.weight = weight;
	}

	public int getDeleteFlag() {
		return isDelete;
	}

	public void setDeleteFlag(int isDelete) {
		this.isDelete = isDelete;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public int getBlur() {
		return blur;
	}

	public void setBlur(int blur) {
		this.blur = blur;
	}

	public String getGroupName() {
		return groupname;
	}

	public void setGroupName(String groupname) {
		this.groupname = groupname;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public void setIdFromMediaStore(long id) {
		this.idFromMediaStore = id;
	}

	public String toString() {
		return "ImageInfo" + "{" + "id=" + idFromMediaStore + ",path="
				+ this.path + ",groupName=" + this.groupname + ",fingerprint="
				+ this.fingerprint + ",blur=" + this.blur + ",isChecked="
				+ this.isChecked + ",deleteFlag=" + this.isDelete + ",delTime="
				+ this.timeStamp + "}";
	}

	public boolean equals(Object thatObject) {
		boolean result = false;
		if (thatObject instanceof ImageInfo) {
			ImageInfo thatImageInfo = (ImageInfo) thatObject;
			// The same reference, including both paths being null, counts as equal; otherwise both
			// paths must be non-null and equal as strings.
			if (path == thatImageInfo.path) {
				result = true;
			} else if ((path != null) && (thatImageInfo.path != null)) {
				result = this.path.equals(thatImageInfo.path);
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Hashes only the path, matching equals, so equal objects always share a hash.
		return path == null ? 0 : path.hashCode();
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
