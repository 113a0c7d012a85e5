/*
 * Classifies a message into one of a fixed set of labels with a naive Bayes score over encrypted
 * training texts. trainModel must run first: it builds one Category per training asset file and
 * sets each category's prior as its share of all samples. classify first tries regex patterns that
 * mark promotions; otherwise it normalizes the text and scores each category by its log prior plus
 * the logs of Laplace-smoothed word probabilities. A label is returned only when the best-scoring
 * category has at least two distinct matching words and its keyword list also matches. Labels are
 * picked by a category's position in the list, so the asset listing order decides which label each
 * category gets.
 */
package com.zenrivio.textclassifier;

import android.content.Context;
import android.content.res.AssetManager;

import com.zenrivio.crypto.FileIoHelper;
import com.zenrivio.keywords.MessageKeywords;
import com.zenrivio.e.log.ConsoleLogger;
import com.zenrivio.e.log.TagLogger;
import com.zenrivio.text.filter.TextFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextClassifier {
    private static final String TAG = TextClassifier.class.getSimpleName();

    /**
     * Written by trainModel and read by classify; each index maps to a label in classify and a
     * keyword list in containsLabelKeyword.
     */
    public static ArrayList<Category> categories;

    public static void trainModel(Context context, String key) {
        categories = new ArrayList<>();
        VocabularyTrainer trainer = new VocabularyTrainer();
        trainer.resetVocabulary();
        AssetManager assetManager = context.getResources().getAssets();
        String[] trainFiles;
        int totalSamples = 0;
        try {
            trainFiles = assetManager.list("classifier/train");
            if (trainFiles != null) {
                for (int i = 0; i < trainFiles.length; i++) {
                    int len = trainFiles[i].indexOf(".txt");
                    // The category name is the file name up to ".txt", e.g. "bill.txt" gives
                    // "bill".
                    String category = trainFiles[i].substring(0, len);
                    Category categoryObj = trainer.buildCategory(context, category, key);
                    categories.add(categoryObj);
                    totalSamples += categoryObj.getSampleCount();
                }
                for (Category category : categories) {
                    // Prior = round(count*100000)/(100000*total); e.g. 30 of 120 samples gives
                    // 3000000/12000000 = 0.25.
                    category.setScore(Double.valueOf(roundScore(category.getSampleCount(), totalSamples)));
                    ConsoleLogger.error(TAG, "Info on label " + category.getName() + " - " + category.getSampleCount() + " - " + category.getWordCount() + " - " + category.getScore());
                }
            }
        } catch (IOException e) {
            // On a listing failure the error is logged and categories keeps whatever was added so
            // far.
            TagLogger.log(TAG, " " + e.getMessage());
        }
    }

    private static MatchResult scoreKeyword(String keyword, Category category, String categoryText) {
        String lKeyword = keyword.toLowerCase(Locale.US);
        // Pattern.quote makes the word literal, and the word boundaries count whole-word hits
        // only.
        String patternStr = "\\b" + Pattern.quote(lKeyword) + "\\b";
        Pattern pattern = Pattern.compile(patternStr);

        Matcher matcher = pattern.matcher(categoryText);
        int matchCount = 0;
        while (matcher.find()) {
            matchCount++;
        }
        MatchResult result = new MatchResult();
        // Laplace smoothing: (hits+1)/(category words+vocabulary size); e.g. 2 hits, 998 words,
        // vocabulary 1000 gives 3/1998, so a word with no hits still has a nonzero probability.
        result.probability = roundScore(matchCount + 1, category.getWordCount() + VocabularyTrainer.vocabularySize());
        result.matched = matchCount != 0;
        return result;
    }

    private static double roundScore(double score, double totalSamples) {
        // Rounds the numerator to five decimals before dividing; with whole-number inputs it is a
        // plain division, and a zero total yields infinity or NaN.
        return Math.round(score * 100000) / (100000 * totalSamples);
    }

    private static boolean containsLabelKeyword(String msg, int label) {
        String lMsg = msg.toLowerCase(Locale.US);
        String[] words = null;

        // Indices 0 to 5 have keyword lists; any other label, including 6, finds none and returns
        // false.
        switch (label) {
            case 0:
                words = MessageKeywords.billWords;
                break;

            case 1:
                words = MessageKeywords.bookingWords;
                break;

            case 2:
                words = MessageKeywords.financeWords;
                break;

            case 3:
                words = MessageKeywords.securityWords;
                break;

            case 4:
                words = MessageKeywords.promotionWords;
                break;

            case 5:
                words = MessageKeywords.shippingWords;
                break;

            default:
        }

        if (words != null && words.length > 0) {
            for (String keyword : words) {
                // Each keyword is treated as a regular expression placed between word boundaries.
                String patternStr = "\\b" + keyword + "\\b";
                Pattern pattern = Pattern.compile(patternStr);
                if (pattern.matcher(lMsg).find()) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    public static String classify(Context context, String normalized, String key) {

        // Null or empty input gives "Unknown".
        if (normalized != null && normalized.length() != 0) {
            // Promotion patterns are tried on the text before TextFilter.normalize.
            String promotionLabel = detectPromotion(normalized);
            if (promotionLabel != null && promotionLabel.length() > 0) {
                return promotionLabel;
            } else {
                normalized = TextFilter.normalize(normalized);
                String[] words = normalized.split(" ");
                ArrayList<Double> scores = new ArrayList<>();
                ArrayList<Boolean> coreKeywords = new ArrayList<>();
                Boolean HasCategory = false;
                Boolean matched = false;
                // Training texts are read from the app's files directory, not the assets, and
                // decrypted with the key for every category on each call.
                String assetsDir = context.getFilesDir() + "/classifier/train";

                int i = 0;
                for (Category category : categories) {
                    ArrayList<String> matchedWords = new ArrayList<>();
                    Boolean hasCoreKeyword = false;
                    // A prior of 0 makes this negative infinity, so that category cannot win.
                    double prob = Math.log(category.getScore());
                    String categoryText = FileIoHelper.decryptFileToString(assetsDir + "/" + category.getName() + ".txt", key);

                    int keywordMatchCount = 0;
                    for (String word : words) {
                        MatchResult result = scoreKeyword(word, category, categoryText);
                        // Adds the logs of all smoothed word probabilities to the log prior, so
                        // long messages do not underflow.
                        prob = prob + Math.log(result.probability);
                        if (result.matched) {
                            hasCoreKeyword = true;
                            // Repeated words count once, so "pay pay bill" with every word
                            // matching gives two distinct matches.
                            if (!matchedWords.contains(word)) {
                                matchedWords.add(word);
                                System.out.println(category.getName() + " : " + word);
                                keywordMatchCount++;
                            }
                        }
                    }

                    if (hasCoreKeyword) {
                        matched = true;
                        // at least two distinct matching words mark a core category
                        if (keywordMatchCount >= 2) {
                            HasCategory = true;
                            coreKeywords.add(true);
                        } else {
                            coreKeywords.add(false);
                        }
                    } else {
                        coreKeywords.add(false);
                    }

                    scores.add(prob);
                    i++;
                }
                // matched is set by any single hit, but HasCategory needs some category with two
                // distinct matches, so HasCategory implies matched.
                if (matched && HasCategory) {
                    double max = scores.get(0);
                    int maxIndex = 0;
                    int n = 0;
                    for (double temp : scores) {
                        // Strict greater-than keeps the earliest index on ties.
                        if (temp > max) {
                            max = temp;
                            maxIndex = n;
                        }
                        n++;
                    }

                    // The winner itself must be a core category; if another category is core but
                    // the winner is not, the result is "Unknown".
                    if (coreKeywords.get(maxIndex)) {
                        String label = "";
                        switch (maxIndex) {
                            case 0:
                                label = "Bill";
                                break;

                            case 1:
                                label = "Booking";
                                break;

                            case 2:
                                label = "Finance";
                                break;

                            case 3:
                                label = "Password";
                                break;

                            case 4:
                                label = "Promotion";
                                break;

                            case 5:
                                label = "Shipment";
                                break;
                            case 6:
                                label = "Update";
                                break;
                        }
                        // A final check: the normalized message must also contain a keyword from
                        // the winner's own list.
                        return containsLabelKeyword(normalized, maxIndex) ? label : "Unknown";
                    } else {
                        return "Unknown";
                    }
                } else {
                    return "Unknown";
                }
            }
        } else {
            return "Unknown";
        }
    }

    private static String detectPromotion(String normalized) {
        String lStr = normalized.toLowerCase(Locale.US);
        // Matches one or two digits, then "% off", e.g. "get 20% off today".
        String patternStr = "(^|\\s)\\d(\\d?)(^\\d)?(\\%)\\soff(\\s|\\.|\\*|\\b)";
        Pattern pattern = Pattern.compile(patternStr);
        if (pattern.matcher(lStr).find()) {
            return "Promotion";
        }
        // Matches "rs." with at least three digits, or "$" with digits, then " off on ".
        patternStr = "((rs.[\\d][\\d][\\d]+)|(\\$[\\d]+))\\soff on\\s";
        pattern = Pattern.compile(patternStr);
        if (pattern.matcher(lStr).find()) {
            return "Promotion";
        }
        // Matches "buy", a number not starting with 0, and later "free", e.g. "buy 2 get 1 free".
        patternStr = "buy\\s[1-9][0-9]*\\s.*\\sfree";
        pattern = Pattern.compile(patternStr);
        if (pattern.matcher(lStr).find()) {
            return "Promotion";
        }

        return "";
    }
}
