/*
 * Reads one category's decrypted training lines and counts its lines and distinct words. It also
 * adds each word to a static vocabulary shared by all categories, whose size enters the smoothing
 * denominator in TextClassifier.
 */
package com.zenrivio.textclassifier;

import android.content.Context;

import com.zenrivio.crypto.FileIoHelper;

import java.io.File;
import java.util.ArrayList;

public class VocabularyTrainer {
    public static ArrayList<String> vocabulary;

    /**
     * Must run before buildCategory, which adds to this list and would otherwise meet null.
     */
    public void resetVocabulary() {
        vocabulary = new ArrayList<>();
    }

    public static int vocabularySize() {
        if (vocabulary != null) {
            return vocabulary.size();
        } else {
            return 0;
        }
    }

    public Category buildCategory(Context context, String category, String key) {
        ArrayList<String> uniqueWords = new ArrayList<>();
        ArrayList<String> lines;

        File dir = new File(context.getFilesDir() + "/classifier/train");
        String categoryName = category + ".txt";
        String inputUri = new File(dir.getAbsolutePath(), categoryName).getPath();

        lines = FileIoHelper.readDecryptedLines(inputUri, key);
        // Each line counts as one sample, so a file of 40 lines gives a sampleCount of 40.
        int sampleCount = lines.size();
        for (String line : lines) {
            // Words are split on single spaces; uniqueWords covers this category, while vocabulary
            // covers every category trained since the last reset.
            String[] words = line.split(" ");
            for (String word : words) {
                if (!uniqueWords.contains(word)) {
                    uniqueWords.add(word);
                }
                if (!vocabulary.contains(word)) {
                    vocabulary.add(word);
                }
            }
        }
        int wordCount = uniqueWords.size();
        Category categoryObj = new Category(category, sampleCount, wordCount);
        return categoryObj;
    }
}
