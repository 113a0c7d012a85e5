/*
 * Holds one training category: its name, its number of sample lines, its count of distinct words,
 * and a prior score that is set once all categories have been counted.
 */
package com.zenrivio.textclassifier;

public class Category {
    private  String name;
    private int sampleCount;
    private int wordCount;
    /**
     * Stays null until trainModel sets it to this category's share of all samples.
     */
    private Double score;

    public Category(String name, int sampleCount, int wordCount) {
        this.name = name;
        this.sampleCount = sampleCount;
        this.wordCount = wordCount;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public int getWordCount() {
        return wordCount;
    }

    public Double getScore(){
        return this.score;
    }

    public void setScore(Double score){
        this.score = score;
    }

    public String getName() {
        return name;
    }

}
