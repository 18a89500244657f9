package com.telteno.ms.ui;

import android.util.TypedValue;
import android.widget.TextView;

import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

import java.util.Locale;

/**
 * Gives every page title one text size, small enough for the longest title in the current
 * language. The size is worked out again after reset, as when the language changes.
 */
public final class FeatureViewTitleTextSizeSetter {
    private static float size;

    public static void reset() {
        size = 0;
    }

    public static void apply(TextView title) {
        if (size == 0) {
            int longest = 0;
            for (PageType page : PageType.values()) {
                int id = title.getResources().getIdentifier("page_" + page.name().toLowerCase(Locale.ROOT),
                        "string", title.getContext().getPackageName());
                longest = Math.max(longest, title.getResources().getString(id).length());
            }
            size = longest > 16 ? 20 : 24;
        }
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
