package com.telteno.ms.ui.pagenavigation;

/**
 * Shows the main screen's pages.
 */
public interface IPageNavigator {

    /**
     * The pages. HOME through SETTINGS may be asked for by the "pagetype" extra, by ordinal, and the
     * ordinal is what a saved activity restores: keep the order.
     */
    enum PageType {
        HOME, ANTI_VIRUS, SAFE_BROWSER, FINDER, PARENTAL_CONTROL, SAFE_HOME, STATISTICS, UNINSTALL, ABOUT,
        YOUNITED, SETTINGS, SUBSCRIBE
    }

    void navigateTo(PageType pageType);
}
