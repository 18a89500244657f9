package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.ArrayList;

/**
 * Listener class for pending selection finish.
 */
final class SubMenuListener extends AnimatorListenerAdapter {

    /** Menu */
    final RadialMenu radialMenu;
    /** Menu item leading to submenu. */
    private RadialMenuItem item;

    /**
     * Initializes the listener.
     * 
     * @param menu Menu
     * @param menuItem Menu item leading to submenu
     */
    SubMenuListener(final RadialMenu menu, final RadialMenuItem menuItem) {
        radialMenu = menu;
        item = menuItem;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {

        // Rotate selected items back to zero offset
        for (final RadialMenuItem i : radialMenu.visibleItems) {
            // Offsets are zeroed before the list is replaced, because the old items drop out of
            // visibleItems.
            i.offset = 0;
        }

        // Complete non selected item list around the selected submenu items
        radialMenu.visibleItems = new ArrayList<RadialMenuItem>(radialMenu.items.size());
        for (int i = 0, j = 0; i < radialMenu.items.size(); i++) {
            if (radialMenu.items.get(i) == item) {
                radialMenu.visibleItems.add(item);
            } else {
                radialMenu.visibleItems.add(item.subItems.get(j));
                j++;
            }
        }
        // The new items need angles and radii before the reverse animation reads them.
        radialMenu.layoutLevels();

        // Rotate the items back from the selected item
        final Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(final Animator animation) {
                for (final RadialMenuItem i : radialMenu.visibleItems) {
                    i.offset = 0;
                }
                // pendingItem stays set, so dragging into the hub can still collapse back to the
                // top level.
                radialMenu.animating = false;
            }
        };
        RadialMenu.reverseSelection(radialMenu, item, listener);

    }
}
