package com.zenrivio.textclassifier;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenrivio.text.filter.TextFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The classifier's labels. Its training files cannot be read here (their key needs SHA1PRNG from a
 * provider named "Crypto", which neither the JVM nor Android 7 and later have), so only the
 * promotion patterns give a label and every other text is "Unknown".
 */
@RunWith(RobolectricTestRunner.class)
public class TextClassifierTest {
    @Test
    public void promotionsAreLabelledByTheirPatternsAndOtherTextsUnknown() {
        Application app = RuntimeEnvironment.getApplication();
        TextFilter.loadStopWords(app, "classifier/preprocess/Stopwords.txt");
        assertEquals("bill due tomorrow", TextFilter.normalize("Your bill is due tomorrow"));

        TextClassifier.trainModel(app, "a key");
        assertEquals(7, TextClassifier.categories.size());
        assertEquals("Bill", TextClassifier.categories.get(0).getName());
        assertEquals(0, TextClassifier.categories.get(0).getSampleCount());

        assertEquals("Promotion", TextClassifier.classify(app, "Get 20% off on all shoes", "a key"));
        assertEquals("Promotion", TextClassifier.classify(app, "Buy 2 shirts and get one free", "a key"));
        assertEquals("Unknown", TextClassifier.classify(app, "Your electricity bill is due tomorrow", "a key"));
        assertEquals("Unknown", TextClassifier.classify(app, "", "a key"));
    }
}
