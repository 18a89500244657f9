/*
 * Holds one radial menu entry: an optional view, an enabled flag, and optional sub items and sub
 * menu, plus angles, radii and an animation offset that RadialMenu writes during layout and reads
 * for hit testing and drawing.
 */
package app.core;

import android.view.View;

import java.util.List;

public final class RadialMenuItem {
    
    public final View view;
    public boolean enabled;
    public List<RadialMenuItem> subItems;
    public RadialMenu.RadialCallback subMenu;

    boolean selected;
    float startAngle;
    float sweepAngle;
    int innerRadius;
    int outerRadius;
    float offset;
    
    private int state;

    /**
     * Initializes the item.
     * @param view An optional View for this item
     */
    public RadialMenuItem(final View view) {
        this.view = view;
        this.state = 1;
        this.enabled = true;
    }
}
