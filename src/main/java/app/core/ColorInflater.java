/*
 * Reads a selector document into a ColorStateList: each direct item child gives one state spec and
 * one colour, kept in document order in two parallel lists. The colour comes from the item's color
 * attribute, resolved against the theme when one is given, scaled by its alpha attribute; the
 * other named attributes form the state spec.
 */
package app.core;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inflates a colour state list (a selector of items) from XML. Item colours may name theme
 * attributes, which are resolved against the given theme.
 */
final class ColorInflater {
    /** Sorted, as obtainStyledAttributes needs. */
    private static final int[] ITEM_ATTRS = {android.R.attr.color, android.R.attr.alpha};

    private ColorInflater() {
    }

    static ColorStateList inflate(Resources r, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        final AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        // Skips to the first start tag, which must be selector.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG || !"selector".equals(parser.getName())) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag");
        }
        final List<int[]> specs = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        final int innerDepth = parser.getDepth() + 1;
        int depth;
        // Runs until the selector's own end tag, the first end tag below innerDepth.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            // Only item tags directly under the selector count; deeper tags and other tags are
            // passed over.
            if (type != XmlPullParser.START_TAG || depth > innerDepth || !"item".equals(parser.getName())) {
                continue;
            }
            TypedArray a = theme != null ? theme.obtainStyledAttributes(attrs, ITEM_ATTRS, 0, 0) : r.obtainAttributes(attrs, ITEM_ATTRS);
            // An item without a color gets magenta; without alpha, 1.
            int color = a.getColor(0, Color.MAGENTA);
            float alpha = a.getFloat(1, 1.0f);
            a.recycle();
            // Every other attribute is a state: true as the state id, false as its negative.
            int[] states = new int[attrs.getAttributeCount()];
            int n = 0;
            for (int i = 0; i < states.length; i++) {
                int attr = attrs.getAttributeNameResource(i);
                if (attr != 0 && attr != android.R.attr.color && attr != android.R.attr.alpha) {
                    states[n++] = attrs.getAttributeBooleanValue(i, false) ? attr : -attr;
                }
            }
            // An item with no state attributes gets an empty spec, which matches any state.
            specs.add(Arrays.copyOf(states, n));
            // Scales the colour's own alpha: 0x80FF0000 with alpha 0.5 gives round(128 × 0.5) =
            // 64, so 0x40FF0000.
            colors.add((color & 0xFFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24));
        }
        int[] values = new int[colors.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = colors.get(i);
        }
        return new ColorStateList(specs.toArray(new int[0][]), values);
    }
}
