/*
 * Builds the drawer entries in code. onCreateView makes an empty vertical list and fills it
 * through refresh, and PageNavigator.setWarningLevel calls refresh again so the marks stay
 * current. Each refresh rebuilds the entries from scratch, filtered by isPageAvailable with
 * anyTier set. Each entry's text comes from the activity's PageNavigator.
 */
package com.telteno.ms.ui.pagenavigation;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.telteno.ms.R;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

/**
 * The drawer's list of pages. Each entry opens its page and closes the drawer, and is marked
 * while its page has a warning.
 */
public final class NavigationMenuManager extends Fragment {
    /** The pages that have an entry of their own; the others open from elsewhere. */
    static final PageType[] MENU_PAGES = {PageType.HOME, PageType.ANTI_VIRUS, PageType.SAFE_BROWSER,
            PageType.FINDER, PageType.PARENTAL_CONTROL, PageType.SUBSCRIBE};

    /**
     * Stays null until the view is created, and refresh does nothing before then.
     */
    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        refresh();
        return list;
    }

    /** Lists the pages available to a subscription, with their warning marks. */
    public void refresh() {
        final MainActivity activity = (MainActivity) getActivity();
        // Also skips a detached fragment, or an activity whose navigator is not built yet, because
        // the entries read its page items.
        if (list == null || activity == null || activity.pageNavigator == null) {
            return;
        }
        // Cleared first so that repeated refreshes do not duplicate entries.
        list.removeAllViews();
        for (final PageType page : MENU_PAGES) {
            // With anyTier true, a page stays listed when the product has its feature at all, even
            // if the current tier does not allow it.
            if (!PageNavigator.isPageAvailable(activity, page, true)) {
                continue;
            }
            PageNavigator.PageItem item = activity.pageNavigator.pageItems.get(page);
            TextView entry = new TextView(activity);
            // Only MEDIUM appends the warning word after two spaces; NONE shows the bare title.
            entry.setText(item.warningLevel == PageNavigator.PageWarningLevel.MEDIUM
                    ? item.title + "  " + activity.getString(R.string.page_warning) : item.title);
            entry.setTextSize(18);
            entry.setTextColor(0xFF212121);
            entry.setPadding(32, 24, 32, 24);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.pageNavigator.navigateTo(page);
                    DrawerLayout drawer = activity.findViewById(R.id.main);
                    // Closes the drawer only when the layout has a start drawer.
                    if (drawer != null && drawer.findDrawerWithGravity(Gravity.START) != null) {
                        drawer.closeDrawer(Gravity.START);
                    }
                }
            });
            list.addView(entry);
        }
    }
}
