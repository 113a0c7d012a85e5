package com.zenrivio.cleaner.image;

/**
 * A perceptual hash of an image (a string of 0s and 1s) with its weight, the count of set bits
 * that PerceptualHasher works out beside it.
 */
public class PHashValue {
    private final String hash;
    private final int weight;

    public PHashValue(String hash, int weight) {
        this.hash = hash;
        this.weight = weight;
    }

    public String getHash() {
        return hash;
    }

    public int getWeight() {
        return weight;
    }
}
