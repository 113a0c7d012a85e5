/*
 * Holds three tallies, for bucket one, bucket two and all other buckets, each starting at 0. The
 * multi-line classifier raises them one at a time through the setters.
 */
package com.zenrivio.notifyassist.notification.models;

public class BucketCounts {

    private int bucketOneCount = 0;
    private int bucketTwoCount = 0;
    private int otherCount = 0;

    public int getBucketOneCount() {
        return bucketOneCount;
    }

    public void setBucketOneCount(int bucketOneCount) {
        this.bucketOneCount = bucketOneCount;
    }

    public int getBucketTwoCount() {
        return bucketTwoCount;
    }

    public void setBucketTwoCount(int bucketTwoCount) {
        this.bucketTwoCount = bucketTwoCount;
    }

    public int getOtherCount() {
        return otherCount;
    }

    public void setOtherCount(int otherCount) {
        this.otherCount = otherCount;
    }
}
