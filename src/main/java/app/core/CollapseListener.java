package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Listener class for pending selection collapse.
 */
final class CollapseListener extends AnimatorListenerAdapter {

    final RadialMenu radialMenu;

    /**
     * Initializes the listener.
     * 
     * @param menu Menu
     */
    CollapseListener(final RadialMenu menu) {
        radialMenu = menu;
    }

    /**
     * Runs after the rotation toward the pending item ends. animating stays true until the reverse
     * pass finishes, so touch moves are ignored throughout.
     */
    @Override
    public final void onAnimationEnd(final Animator animation) {

        // Rotate back to top level list positions
        for (final RadialMenuItem item : radialMenu.visibleItems) {
            item.offset = 0;
        }

        // Show the top level items again
        radialMenu.visibleItems = radialMenu.items;
        radialMenu.arcLayout = null;

        // Start animate from pending selected item's original layout location
        final Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(final Animator animation) {
                for (final RadialMenuItem item : radialMenu.visibleItems) {
                    item.offset = 0;
                }
                radialMenu.animating = false;
                radialMenu.pendingItem = null;
                radialMenu.selectedItem = null;
            }
        };
        // pendingItem is cleared only in the listener above, so it is still set here. Offsets were
        // zeroed first, so the reverse starts from the item's plain startAngle.
        RadialMenu.reverseSelection(radialMenu, radialMenu.pendingItem, listener);

    }
}
