package app.core;

import android.animation.ValueAnimator;

/**
 * Listener class for updating selection animation.
 */
final class SelectionUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    /** Menu item. */
    private RadialMenuItem target;
    /** Endpoint for animate. */
    private float endAngle;
    /** Menu. */
    private RadialMenu radialMenu;

    /**
     * Initializes the listener.
     * 
     * @param menu RadialMenu
     * @param item Item to animate
     * @param selectedAngle Animate endpoint angle
     */
    SelectionUpdateListener(final RadialMenu menu, final RadialMenuItem item, final float selectedAngle) {
        radialMenu = menu;
        target = item;
        endAngle = selectedAngle;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {
        // factor runs from 1 to 0, so the other items start collapsed onto endAngle and end at
        // their own startAngle. With endAngle 0.5 and startAngle 1.2, the offset goes from -0.7 to
        // 0. The target itself is left alone.
        final float factor = 1 - animation.getAnimatedFraction();
        for (final RadialMenuItem i : radialMenu.visibleItems) {
            if (i != target) {
                i.offset = factor * (endAngle - i.startAngle);
            }
        }
        radialMenu.invalidate();
    }
}
