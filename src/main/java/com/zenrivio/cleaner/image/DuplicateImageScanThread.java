/*
 * Runs one similar-photo scan: it hashes MediaStore JPEG and PNG images with PerceptualHasher and
 * sorts them into groups loaded from ImageHashDao. An image joins the first group whose key
 * fingerprint lies within distance; otherwise it becomes the key of a new group named by its own
 * path. New records are saved through saveOrUpdate in batches. Progress codes go to
 * ScanImageServer: 1 when stored results exist (except for scanType 4), 3 periodically, and 2 at
 * the end, together with the scan-similar flag. cancel sets a volatile flag that the row loop
 * polls.
 */
package com.zenrivio.cleaner.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DuplicateImageScanThread extends Thread {
	private Context context;
	protected int hashSize = 16;
	protected int reducedSize = 9;
	/**
	 * Used twice per candidate group: as the largest allowed gap between weights and as the
	 * bit-difference limit passed to isWithinDistance.
	 */
	protected int distance = 13;
	/**
	 * Static, so the run bodies of different instances execute one at a time; a second instance
	 * waits here until the first finishes.
	 */
	private static Object lock = new Object();
	/**
	 * Guards only this instance, and is cleared on the normal and no-cursor exits.
	 */
	private boolean scanning = false;
	private volatile boolean canceled = false;
	/**
	 * Progress code 3 is reported once count exceeds this value; the check runs only when an image
	 * starts a new group.
	 */
	private int progressInterval = 200;
	private long pHashTotal = 0;
	private long thumbTotal = 0;
	private int scanType;

	public DuplicateImageScanThread(Context context, int hashSize,
			int reducedSize, int distance, int scanType) {
		this.context = context;
		this.hashSize = hashSize;
		this.reducedSize = reducedSize;
		this.distance = distance;
		this.scanType = scanType;
	}

	@Override
	public void run() {

		try {
			synchronized (lock) {

				if (!scanning) {
					scanning = true;
					long startTime = System.currentTimeMillis();
					long queryDbStartTime = System.currentTimeMillis();
					PerceptualHasher mHasher = new PerceptualHasher(hashSize,
							reducedSize);

					// get image info from db
					ImageHashDao mImageDao = new ImageHashDao(context);
					// datamap maps each group key to its member list and grows during the scan;
					// oldPathMap maps stored paths to their records for the skip test below.
					Map<ImageInfo, List<ImageInfo>> datamap = mImageDao
							.getImagesByGroup();
					Map<String, ImageInfo> oldPathMap = mImageDao
							.getGroupedImageMap();
					long queryDbEndTime = System.currentTimeMillis();
					if (DebugLog.isLoggable("DuplicateImageTask", Log.DEBUG)) {
						DebugLog.debug("DuplicateImageTask", "step1,query db cost time is:"
								+ (queryDbEndTime - queryDbStartTime));
					}

					// Progress 1 signals that stored results exist; it is not sent for scanType 4,
					// which rehashes everything.
					if (oldPathMap.size() > 0 && scanType != 4) {
						// already scanned before
						ScanImageServer.getInstance().reportProgress(1);
					}

					List<ImageInfo> tempInfos = new ArrayList<ImageInfo>();
					ContentResolver cr = context.getContentResolver();
					Cursor cur = null;
					try {
						long queryMediaStartTime = System.currentTimeMillis();
						cur = queryImages(cr);
						// Without a cursor the scan-similar flag is set and progress 2 is
						// reported before returning.
						if (cur == null) {
							ImageManager.setScanSimilar(context, true);
							ScanImageServer.getInstance().reportProgress(2);
							scanning = false;
							return;
						}
						long queryMediaEndTime = System.currentTimeMillis();
						if (DebugLog.isLoggable("DuplicateImageTask", Log.DEBUG)) {
							DebugLog.debug("DuplicateImageTask", "step2,query media store cost time is:"
									+ (queryMediaEndTime - queryMediaStartTime));
						}

						int count = 0;
						long calStartTime = System.currentTimeMillis();
						// Rows arrive oldest modification first. Cancellation is checked per row,
						// and a break still falls through to the final save and the completion
						// report.
						while (cur.moveToNext()) {
							if (canceled) {
								break;
							}
							try {
								long loopStartTime = System.currentTimeMillis();
								String path = cur.getString(cur
										.getColumnIndex(Media.DATA));
								long size = cur.getLong(cur
										.getColumnIndex(Media.SIZE));
								long id = cur.getLong(cur.getColumnIndex(Media._ID));
								DebugLog.debug("images_mediastore", "path=" + path + ";size=" + size);
								// skip an unchanged image that already has a stored hash
								if(scanType != 4){
									ImageInfo old = oldPathMap.get(path);
									if (old != null) {
										// Example: a stored record with size 2048 and a non-empty
										// fingerprint, met again at size 2048, is skipped without
										// hashing; any other size forces a rehash.
										if (old.getSize() == size &&
												isNotEmpty(old.getFingerprint())) {
											continue;
										}
									}
								}
								Bitmap bmp = getThumbnail(cr, path, id);
								long getThNailTime = System.currentTimeMillis();
								thumbTotal += getThNailTime - loopStartTime;
								if (DebugLog.isLoggable("DuplicateImageTask", Log.DEBUG)) {
									DebugLog.debug("DuplicateImageTask", "step3,get thumb cost time is:"
											+ (getThNailTime - loopStartTime) + ";getThumNailTotal=" +
											thumbTotal);
								}
								long calculateHashStart = System.currentTimeMillis();
								PHashValue hash;
								// Without a MediaStore thumbnail the file is decoded and hashed
								// instead; if that yields null, the next use of hash throws and
								// the per-row catch drops that image.
								if (bmp == null) {
									hash = mHasher.hashPath(path);
								} else {
									long calHashStart = System.currentTimeMillis();
									hash = mHasher.hashBitmap(bmp);
									long calHashCost = System.currentTimeMillis() - calHashStart;
									pHashTotal += calHashCost;
									DebugLog.debug("getPhash", "pHash Spend time=" + calHashCost +
											";getPashTotal=" + pHashTotal);
								}
								count++;
								long calculateHashEnd = System.currentTimeMillis();
								if (DebugLog.isLoggable("DuplicateImageTask", Log.DEBUG)) {
									DebugLog.debug("DuplicateImageTask", "step4,calc hash cost time is:"
											+ (calculateHashEnd - calculateHashStart));
								}
								DebugLog.debug("duplicateImageTask", "path=" + path + ";size=" + size + ";hash=" + hash.getHash());
								boolean find = false;
								Iterator<Entry<ImageInfo, List<ImageInfo>>> iter = datamap
										.entrySet().iterator();
								Entry<ImageInfo, List<ImageInfo>> entry;
								while (iter.hasNext()) {
									entry = iter.next();
									List<ImageInfo> infos = entry.getValue();
									// The weight is the count of 1 bits, and two strings differ in
									// at least as many positions as their weights do, so a gap
									// above distance rules the group out cheaply. Example: weights
									// 30 and 45 give 15 > 13, skipping the bit comparison. The
									// filter is bypassed when either weight is 0.
									if (entry.getKey().getWeight() > 0 && hash.getWeight() > 0) {
										int total = Math.abs(entry.getKey().getWeight() - hash.getWeight());
										if (total > distance) {
											continue;
										}
									}
									// The first key found within distance wins, so an image joins
									// at most one group, and datamap's iteration order decides
									// between candidates.
									if (mHasher.isWithinDistance(
											entry.getKey().getFingerprint(),
											hash.getHash(), distance)) {
										find = true;
										DebugLog.debug("duplicateImageTask", "path=" + entry.getKey()
												+ ";entry.getKey().getFingerprint()="
												+ entry.getKey().getFingerprint()
												+ ";hash="
												+ hash.getHash() + ",path=" + path);
										DebugLog.debug("duplicateImageTask", "is similar=" + true + ";mDistance=" + distance);
										// get the similar image
										ImageInfo info = new ImageInfo(path,
												hash.getHash(), 0, entry
														.getKey().getGroupName(), size, hash.getWeight());
										infos.add(info);
										tempInfos.add(info);
										break;
									}
								}
								// not find the similar image
								if (!find) {
									// The put happens after iteration has ended, so it does not
									// disturb the iterator.
									ImageInfo info = new ImageInfo(path,
											hash.getHash(), 0, path, size, hash.getWeight());
									List<ImageInfo> infos = new ArrayList<ImageInfo>();
									infos.add(info);
									datamap.put(info, infos);
									tempInfos.add(info);
									// The batch check runs only in this branch, so images that
									// joined existing groups accumulate in tempInfos until the
									// next new group or the final save.
									if (tempInfos.size() >= 10) {
										mImageDao.saveOrUpdate(tempInfos);
										tempInfos.clear();
									}

									// count grows only for hashed images and resets only here, so
									// with an interval of 200 the report comes at the first new
									// group after 201 hashes.
									if (count > progressInterval) {
										ScanImageServer.getInstance().reportProgress(3);
										count = 0;
									}
								}
							} catch (Exception e) {
							}
						}
						calStartTime = System.currentTimeMillis();
					} finally {
						if (cur != null) {
							cur.close();
						}
					}

					// The records left after the last 10-record batch are saved here.
					if (datamap.size() > 0) {
						if (tempInfos.size() > 0) {
							mImageDao.saveOrUpdate(tempInfos);
						}
					}
					// Reached after a cancel as well, since breaking out of the loop leads here.
					ImageManager.setScanSimilar(context, true);
					ScanImageServer.getInstance().reportProgress(2);
					scanning = false;
					long endTime = System.currentTimeMillis();
					if (DebugLog.isLoggable("DuplicateImageTask", Log.DEBUG)) {
						DebugLog.debug("DuplicateImageTask", "step6,run method cost time is:"
								+ (endTime - startTime));
					}
				}
			 }
		} catch (Exception e) {
			// Failures outside the per-row catch are only logged, and only when debug logging is
			// enabled.
			if (DebugLog.isLoggable("DuplicateImageTask", Log.DEBUG)) {
				DebugLog.debugThrowable("DuplicateImageTask", "scan similar photo failed", e);
			}
		}

	}
	
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * The flag is read once per cursor row, so the scan stops before the next row.
	 */
	public void cancel() {
		this.canceled = true;
		interrupt();
	}

	/**
	 * Selects JPEG and PNG only, sorted by DATE_MODIFIED with no direction, which SQL treats as
	 * ascending.
	 */
	private Cursor queryImages(ContentResolver cr) {
		return cr.query(Media.EXTERNAL_CONTENT_URI, null, "mime_type=? or mime_type=?",
				new String[] { "image/jpeg", "image/png" }, Media.DATE_MODIFIED);
	}



	/**
	 * Fetches the MediaStore micro thumbnail by row id; the result may be null, which the caller
	 * handles by decoding the file.
	 */
	public Bitmap getThumbnail(ContentResolver cr, String path, long id) {
		return Thumbnails.getThumbnail(cr, id, Thumbnails.MICRO_KIND, null);
	}

	private boolean isNotEmpty(String str) {
		if (str != null && str.length() > 0)
			return true;
		return false;

	}


}
