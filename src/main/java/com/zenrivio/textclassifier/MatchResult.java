/*
 * Carries one keyword's smoothed probability and whether it occurred at all.
 */
package com.zenrivio.textclassifier;

public class MatchResult {
    public Boolean matched;
    public double probability;
}
