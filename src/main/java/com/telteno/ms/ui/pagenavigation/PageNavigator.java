package com.telteno.ms.ui.pagenavigation;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.ui.BaseFeatureView;
import com.telteno.ms.ui.SafeBrowserFragment;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import app.core.BackStackRecord;
import app.core.FeatureType;
import app.core.FragmentTransaction;
import app.core.SubscriptionChecker;
import app.core.SubscriptionManager;

/**
 * Shows each page as a fragment in the main layout's content area, and keeps each page's warning
 * level for the navigation menu.
 */
public final class PageNavigator implements IPageNavigator {

    public enum PageWarningLevel {
        NONE, MEDIUM
    }

    /** A page: its title, the fragment that shows it and its warning level. */
    public static final class PageItem {
        public final PageType type;
        public final String title;
        public Class fragmentClass;
        public PageWarningLevel warningLevel = PageWarningLevel.NONE;

        PageItem(PageType type, String title, Class fragmentClass) {
            this.type = type;
            this.title = title;
            this.fragmentClass = fragmentClass;
        }
    }

    private final FragmentActivity activity;
    public final Map<PageType, PageItem> pageItems = new EnumMap<>(PageType.class);
    public PageType currentPage;
    public Fragment currentFragment;

    public PageNavigator(FragmentActivity activity) {
        this.activity = activity;
        for (PageType type : PageType.values()) {
            int title = activity.getResources().getIdentifier(
                    "page_" + type.name().toLowerCase(Locale.ROOT), "string", activity.getPackageName());
            pageItems.put(type, new PageItem(type, activity.getString(title),
                    type == PageType.SAFE_BROWSER ? SafeBrowserFragment.class : BaseFeatureView.class));
        }
        // The screen starts on HOME until it is sent elsewhere.
        navigateTo(PageType.HOME);
    }

    @Override
    public void navigateTo(PageType pageType) {
        currentPage = pageType;
        activity.setTitle(pageItems.get(pageType).title);
        showFragment(pageItems.get(pageType).fragmentClass);
    }

    /** Shows a new fragment of the class for the current page in the content area. */
    public void showFragment(Class fragmentClass) {
        Fragment fragment;
        try {
            fragment = (Fragment) fragmentClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot show " + fragmentClass, e);
        }
        fragment.setArguments(BaseFeatureView.arguments(currentPage, pageItems.get(currentPage).title));
        FragmentTransaction transaction = new BackStackRecord(activity.getSupportFragmentManager());
        transaction.doAddOp(R.id.main_content, fragment, currentPage.name(), BackStackRecord.OP_REPLACE);
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
    }

    public void setWarningLevel(PageType pageType, PageWarningLevel level) {
        pageItems.get(pageType).warningLevel = level;
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.main_left_menu);
        if (menu instanceof NavigationMenuManager) {
            ((NavigationMenuManager) menu).refresh();
        }
    }

    /**
     * Whether the page may be shown. With anyTier, a page counts when its feature is in the
     * product at all (so a subscription would open it); without, only when the current licence tier
     * allows it. SUBSCRIBE is available while a subscription can be bought.
     */
    public static boolean isPageAvailable(Context context, PageType pageType, boolean anyTier) {
        FeatureType feature;
        switch (pageType) {
            case ANTI_VIRUS:
                feature = FeatureType.ANTI_VIRUS;
                break;
            case SAFE_BROWSER:
                feature = FeatureType.BROWSING_PROTECTION;
                break;
            case FINDER:
                feature = FeatureType.FINDER;
                break;
            case PARENTAL_CONTROL:
                feature = FeatureType.PARENTAL_CONTROL;
                break;
            case YOUNITED:
                feature = FeatureType.YOUNITED;
                break;
            case SUBSCRIBE:
                SubscriptionManager sm = SubscriptionManager.getInstance();
                return SubscriptionChecker.isSubscribeAvailable(sm.getSubscriptionStatus(), sm.getServiceState());
            default:
                return true;
        }
        return anyTier ? feature.isResourceEnabled(context)
                : FeatureType.Availability.getInstance().isAvailable(context, feature);
    }
}
