package com.zenrivio.cleaner.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.image.BitmapDecoder;

/**
 * Uses DCT algorithm and it's simplification to compute hash encoded as
 * binary string of '0' and '1'. When hashes are calculated with the same
 * parameters (hashSize, and reducedSize) the distance metric counts number of
 * bits that differ between images.
 * <p>
 * <p>
 * Note: All hashes are same length when parameters are equal.
 */
public class PerceptualHasher {
    /**
     * Size of DCT matrix. Larger hash size generates larger hashes.
     */
    private int hashSize = 16;
    /**
     * Number of elements of DCT matrix to use to compute hash.
     */
    private int reducedSize = 9;

    /**
     * These totals only feed debug timing logs.
     */
    private long dctTotal = 0;
    private double[][] cosU, cosV;
    private double[] coefficients;

    private long resizeTotal = 0;
    private long grayTotal = 0;
    private long blueTotal = 0;
    private long futherReduceTotal = 0;
    private long reduceDctTotal = 0;
    private long distanceTotal = 0;

    public PerceptualHasher() {
        cosU = new double[hashSize][hashSize];
        cosV = new double[hashSize][hashSize];

        initCosTables();
    }

    /**
     * @param hashSize    Size of DCT matrix. Larger hash size generates larger
     *                    hashes.
     * @param reducedSize Number of elements of DCT matrix to use to compute
     *                    hash.
     */
    public PerceptualHasher(int hashSize, int reducedSize) {
        cosU = new double[hashSize][hashSize];
        cosV = new double[hashSize][hashSize];

        // Assign before initCosTables(), which reads hashSize. reducedSize must not exceed
        // hashSize, or the DCT reads below go out of bounds.
        this.hashSize = hashSize;
        this.reducedSize = reducedSize;

        initCosTables();
    }

    /**
     * Checks whether two hashes calculated with the same parameters differ in
     * fewer than distance positions.
     *
     * @param s1
     * @param s2
     * @param distance
     * @return
     */
    public boolean isWithinDistance(String s1, String s2, int distance) {
        // Null, empty or unequal-length hashes never match.
        if (s1 == null || s2 == null) {
            return false;
        }

        if (s1.length() != s2.length() || s1.length() == 0
                || s2.length() == 0) {
            DebugLog.debug("ImagePHASH", "Length of strings not equal: s1 = "
                                    + s1.length() + " and s2 = "
                                    + s2.length() + " or smaller then 0");
            return false;
        }
        long startTime = System.currentTimeMillis();
        int result = 0;
        // Stops as soon as the mismatch count reaches distance. True means fewer than distance
        // bits differ. Example with distance 12: 11 differing bits match, 12 do not.
        for (int i = 0; i < s1.length(); i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                result++;
                if (result >= distance) {
                    return false;
                }
            }
        }
        long getDistanceTime = System.currentTimeMillis() - startTime;
        distanceTotal += getDistanceTime;
        DebugLog.debug("getDistance", "get distance time=" + getDistanceTime +
                ";getDistanceTotal=" + distanceTotal);
        DebugLog.debug("ImagePHASH", "Distance: " + result + " from "
                                + s1.length());

        return true;
    }

    /**
     * Function scales the bitmap, converts it to grayscale and computes image
     * hash.
     *
     * @param src
     * @return
     */
    public PHashValue hashBitmap(Bitmap src) {
        long startResize = System.currentTimeMillis();
        // resize recycles src, so the caller's bitmap cannot be used after this call.
        Bitmap image = resize(src, hashSize, hashSize);
        resizeTotal += (System.currentTimeMillis() - startResize);
        DebugLog.debug("phashResize", "resize time=" + (System.currentTimeMillis() -
                startResize)
                + ";resizeTotal=" + resizeTotal);

        // A failed scale yields a null hash, which the caller has to handle.
        if (image != null) {

            long gayScaleStartTime = System.currentTimeMillis();
            long grayScaleImage = System.currentTimeMillis() - gayScaleStartTime;
            grayTotal += grayScaleImage;
            DebugLog.debug("phashgrayScale", "gray scale time = " + grayScaleImage + ";greyTotal=" +
                    grayTotal);

            double[][] pixels = new double[hashSize][hashSize];

            // get array of gray pixels
            long getBlueStartTime = System.currentTimeMillis();
            // The scaled image is hashSize by hashSize, so it fits the pixel array. x is the
            // column index.
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    pixels[x][y] = toGray(image, x, y);
                }
            }
            long getBlueEndTime = System.currentTimeMillis();
            long getBlueTime = getBlueEndTime - getBlueStartTime;
            blueTotal += getBlueTime;
            DebugLog.debug("pHashBlueTime", "get Blue time=" + getBlueTime +
                    ";blueTotal=" + blueTotal);
            image.recycle();// release bitmap memory

            long dctStartTime = System.currentTimeMillis();
            double[][] dct = dct(pixels);
            DebugLog.debug("ImagePHASH", String.valueOf(System.currentTimeMillis()
                    - dctStartTime));
            long dctCost = System.currentTimeMillis() - dctStartTime;
            dctTotal += dctCost;
            DebugLog.debug("phashDCTTime", "dcttotal=" + dctTotal + ";dctCost=" +
                    dctCost);
            // ------------- reduce dct size-----------------------------
            long reduceDctStart = System.currentTimeMillis();
            // The average covers the top-left reducedSize block without the DC term. With
            // reducedSize 9 that is 81 − 1 = 80 coefficients.
            double total = 0;

            for (int x = 0; x < reducedSize; x++) {
                for (int y = 0; y < reducedSize; y++) {
                    total += dct[x][y];
                }
            }
            total -= dct[0][0];

            double avg = total / (double) ((reducedSize * reducedSize) - 1);

            long reduceDctEnd = System.currentTimeMillis();
            long reduceDctTime = reduceDctEnd - reduceDctStart;
            reduceDctTotal += reduceDctTime;
            DebugLog.debug("reduceDct", "reduce dct time=" + reduceDctTime +
                    ";reduceDctTotal=" + reduceDctTotal);

            long futherReduceDctStart = System.currentTimeMillis();
            int weight = 0;
            String hash = "";
            for (int x = 0; x < reducedSize; x++) {
                for (int y = 0; y < reducedSize; y++) {
                    // Row 0 and column 0 are left out, so the hash has (reducedSize − 1)² bits, 64
                    // for 9. Only hashes built with the same reducedSize are comparable.
                    if (x != 0 && y != 0) {
                        hash += (dct[x][y] > avg ? "1" : "0");
                        if (dct[x][y] > avg) {
                            weight++;
                        }
                    }
                }
            }
            long futherReduceEnd = System.currentTimeMillis();
            long futherReduceTime = futherReduceEnd - futherReduceDctStart;
            futherReduceTotal += futherReduceTime;
            DebugLog.debug("futherReduceDct", "futher reduce dct time=" + futherReduceTime +
                    ";futherReduceDCTTotal=" + futherReduceTotal);

            DebugLog.debug("ImagePHASH", "HASH result: " + hash);

            return new PHashValue(hash, weight);
        }

        return null;
    }

    public Bitmap resize(Bitmap image, int height, int width) {

        Bitmap result = null;
        try {
            // Nearest-neighbour scaling with no filtering. A null image ends in the caught
            // NullPointerException and a null result.
            result = Bitmap.createScaledBitmap(image, width, height, false);
        } catch (NullPointerException e) {
            DebugLog.errorThrowable("ImagePHASH", "Exception ", e);
        } finally {
            // The input is recycled whether or not scaling succeeded, unless it is the result.
            if (image != null && image != result) {
                image.recycle();
            }
        }

        return result;
    }

    /**
     * Method return gray value of pixel x, y of bitmap.
     *
     * @param bitmap
     * @param x
     * @param y
     * @return
     */
    private static int toGray(Bitmap bitmap, int x, int y) {
        int rgb = bitmap.getPixel(x, y);
        // Luma weights 0.299, 0.587 and 0.114, truncated to an int from 0 to 255.
        return (int) (0.299 * Color.red(rgb) + 0.587 * Color.green(rgb) + 0.114 * Color
                .blue(rgb));
    }

    /**
     * Initialize cosines them used in DCT computation.
     */
    private void initCosTables() {

        // DCT-II normalisation: 1/√2 for frequency 0 and 1 for all others.
        coefficients = new double[hashSize];
        for (int i = 1; i < hashSize; i++) {
            coefficients[i] = 1;
        }
        coefficients[0] = 1 / Math.sqrt(2.0);

        for (int u = 0; u < hashSize; u++) {
            for (int v = 0; v < hashSize; v++) {
                for (int x = 0; x < hashSize; x++) {
                    for (int y = 0; y < hashSize; y++) {
                        // cosU[x][u] = cos((2x + 1)·u·π / (2N)). For N = 16, x = 0 and u = 1 this
                        // is cos(π/32).
                        cosU[x][u] = Math
                                .cos(((double) (x * 2 + 1) / (double) (2 * hashSize))
                                        * u * Math.PI);
                        cosV[y][v] = Math
                                .cos(((double) (y * 2 + 1) / (double) (2 * hashSize))
                                        * v * Math.PI);
                    }
                }
            }
        }
    }

    /**
     * Method calculates hash() of image on specified path.
     *
     * @param path
     * @return
     */
    public PHashValue hashPath(String path) {
        // The result goes to hashBitmap, which recycles it.
        Bitmap image = BitmapDecoder.decodeSampledBitmap(path,
                hashSize, hashSize);

        return hashBitmap(image);
    }

    /**
     * Computes DCT.
     *
     * @param pixels
     * @return
     */
    public double[][] dct(double[][] pixels) {
        // A direct O(N⁴) transform: 65,536 products per pixel grid for N = 16.
        double[][] dct = new double[hashSize][hashSize];

        for (int u = 0; u < hashSize; u++) {
            for (int v = 0; v < hashSize; v++) {
                double sum = 0.0;

                for (int x = 0; x < hashSize; x++) {
                    for (int y = 0; y < hashSize; y++) {

                        sum += coefficients[u] * coefficients[v] * cosU[x][u]
                                * cosV[y][v] * pixels[x][y];
                    }
                }
                // A uniform scale does not change any bit, because each coefficient is compared
                // with an average scaled the same way.
                sum /= 4.0;
                dct[u][v] = sum;
            }
        }

        return dct;
    }
}
