/*
 * Maps a percentage to a color; implementations choose the ranges.
 */
package com.zenrivio.sc.utils;

public interface ColorProvider {
    int getColor(int percent);
}
