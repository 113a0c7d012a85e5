package com.zenrivio.notifyassist.util;

/**
 * Where the classifier's training files are, in the assets and under the app's files.
 */
public class ClassifierPaths {
    public static final String trainLabelsPath = "classifier/train";
}
