/*
 * Lays sub menu item views out in a vertical column beside an origin point, draws them so the
 * selected item sits on top, and maps a vertical position back to an item index. layoutItems
 * stores the column geometry (startY, totalSpan) that positionToIndex later reads, so layout has
 * to run before positions are mapped. Selection goes through the superclass first and is then
 * forwarded to the optional listener.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Layout for sub menu items, items are stacked in a column beside the origin point.
 */
public final class ArcLayout extends SelectableLayout {

    /** Selection listener. */
    public interface SelectionListener {
        void onSelected(int index);
    }

    public SelectionListener listener;
    
    /** Spacing in pixels between items. */
    private final int itemSpacing;

    /**
     * Initializes the layout.
     *
     * @param context Context
     */
    public ArcLayout(final Context context) {
        itemSpacing = (int) context.getResources().getDimension(R.dimen.arclayout_item_spacing);
    }
    
    @Override
    public final void onSelected(final int index) {
        super.onSelected(index);
        if (listener != null) {
            listener.onSelected(index);
        }
    }

    @Override
    public final void layoutItems(
            final int originX, final int originY, final boolean horizontal, final float angle, final int screenHeight) {
        super.layoutItems(originX, originY, horizontal, angle, screenHeight);
        refreshItems();

        width = itemWidth;
        // Column height is one item plus a spacing step per extra item, e.g. 3 items of height 40
        // with spacing 10 give 40 + 2*10 = 60.
        totalSpan = itemHeight +  (items.size() - 1) * itemSpacing;
        // A horizontal flag puts the column 5 px right of the origin; otherwise it ends 5 px left
        // of it.
        startX = originX + (horizontal ? 5 : -(itemWidth + 5));
        // Centres the column on originY, e.g. originY 200 and span 60 give startY 170.
        startY = originY - totalSpan / 2;
        
        if (items != null) {
            final int itemCount = items.size();
            int top = startY;
            // With one item the step is 0, which avoids dividing by zero; otherwise (60 - 40) / 2
            // = 10, equal to the spacing.
            final int topIncrement = (itemCount == 1) ? 0 : (totalSpan - itemHeight) / (itemCount - 1);

            for (final View item : items) {
                final int left = startX;
                item.layout(left, top, left + itemWidth, top + itemHeight);
                top += topIncrement;
            }
        }
    }

    @Override
    public final void drawItems(final Canvas canvas) {
        // Items before the selection are drawn in ascending order and those after it in descending
        // order, so overlapping neighbours nearer the selection cover farther ones; the selected
        // item is drawn last.
        if (items != null && selectedIndex >= 0) {
            
            final int itemCount = items.size();
            for (int i = 0; i < selectedIndex; ++i) {
                final View item = items.get(i);
                final int state = canvas.save();
                canvas.translate(item.getLeft(), item.getTop());
                item.draw(canvas);
                canvas.restoreToCount(state);
            }
            for (int i = itemCount - 1; i > selectedIndex; --i) {
                final View item = items.get(i);
                final int state = canvas.save();
                canvas.translate(item.getLeft(), item.getTop());
                item.draw(canvas);
                canvas.restoreToCount(state);
            }
            final View item = items.get(selectedIndex);
            final int state = canvas.save();
            canvas.translate(item.getLeft(), item.getTop());
            item.draw(canvas);
            canvas.restoreToCount(state);
        }
    }

    @Override
    protected final int positionToIndex(final int position) {
        // For example, startY 170, totalSpan 60, 3 items and position 200 give 3 * 30 / 60 = 1;
        // the result is not clamped to the item range.
        return items.size() * (position - startY) / totalSpan;
    }
    
}
