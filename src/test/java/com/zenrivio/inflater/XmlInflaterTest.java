/*
 * Inflates small XML strings through GroupInflater into a group built by the caller. The tests
 * then inspect the tree that was built. One test checks that dotted element names become instances
 * of that class and that group elements nest their children. The other checks that inflation stops
 * at the first element whose class cannot be loaded, leaving the elements before it in place.
 */
package com.zenrivio.inflater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** The inflater's rules that framework.xml rests on. */
@RunWith(RobolectricTestRunner.class)
public class XmlInflaterTest {

    /**
     * Returns the same root it was given, so a test can inspect it right after inflation.
     */
    private static InflatableGroup<Inflatable> inflate(String xml, InflatableGroup<Inflatable> root) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        new GroupInflater(RuntimeEnvironment.getApplication()).inflate(parser, root, true);
        return root;
    }

    @Test
    public void dottedNamesAreClassesAndGroupsNestTheirChildren() throws Exception {
        // The outer root element fills the given group, so only the first-level group shows up in
        // root.items.
        InflatableGroup<Inflatable> root = inflate("<root><group>"
                + "<com.zenrivio.inflater.Leaf /><group><com.zenrivio.inflater.Leaf /></group>"
                + "</group></root>", new InflatableGroup<Inflatable>(null, null));

        assertEquals(1, root.items.size());
        InflatableGroup<?> outer = (InflatableGroup<?>) root.items.get(0);
        assertTrue(outer.items.get(0) instanceof Leaf);
        // The second child of the outer group is itself a group, and a Leaf sits one level deeper.
        assertTrue(((InflatableGroup<?>) outer.items.get(1)).items.get(0) instanceof Leaf);
    }

    @Test
    public void theFirstFailureStopsTheRest() throws Exception {
        // The root is made before the try block so that its contents can still be checked after
        // the exception.
        InflatableGroup<Inflatable> root = new InflatableGroup<Inflatable>(null, null);
        try {
            inflate("<root><com.zenrivio.inflater.Leaf /><com.zenrivio.inflater.Missing />"
                    + "<com.zenrivio.inflater.Leaf /></root>", root);
            fail("a missing class must stop the inflation");
        } catch (ClassNotFoundException expected) {
        }
        // Only the Leaf before the failing element was added; the Leaf after it was never built.
        assertEquals(1, root.items.size());
    }
}

/** An element built by class name. */
class Leaf implements Inflatable {
    public Leaf(Context context, AttributeSet attrs) {
    }
}
