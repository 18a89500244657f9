package app.core;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub menu layout of a RadialMenu: item views placed from a start point along a span, one of
 * which is selected by the touch position. Subclasses place and draw the items and map a position
 * along the span to an item index.
 */
public abstract class SelectableLayout implements RadialMenu.RadialCallback {
    /** The item views. */
    public List<View> items = new ArrayList<>();
    /** Size of one item, the layout's width and the length of the span the items cover. */
    protected int itemWidth;
    protected int itemHeight;
    protected int width;
    protected int totalSpan;
    /** Top left corner of the items. */
    protected int startX;
    protected int startY;
    /** Index of the selected item, or -1. */
    public int selectedIndex = -1;

    /** Adds an item view. */
    public void addItem(View item) {
        items.add(item);
    }

    /** Takes the item size from the largest measured item. */
    public void refreshItems() {
        itemWidth = 0;
        itemHeight = 0;
        for (View item : items) {
            final ViewGroup.LayoutParams params = item.getLayoutParams();
            item.measure(spec(params == null ? -1 : params.width), spec(params == null ? -1 : params.height));
            itemWidth = Math.max(itemWidth, item.getMeasuredWidth());
            itemHeight = Math.max(itemHeight, item.getMeasuredHeight());
        }
    }

    /** An exact size from a layout parameter, otherwise unspecified. */
    private static int spec(int size) {
        return size >= 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /** Called when the touch is released over an item. */
    public void onSelected(int index) {
        selectedIndex = index;
    }

    public void layoutItems(int originX, int originY, boolean horizontal, float angle, int screenHeight) {
        selectedIndex = -1;
    }

    public abstract void drawItems(Canvas canvas);

    /** The index of the item at the position along the span; may lie outside the items. */
    protected abstract int positionToIndex(int position);

    @Override
    public void onLayout(int originX, int originY, boolean horizontal, float angle, int screenHeight) {
        layoutItems(originX, originY, horizontal, angle, screenHeight);
        // The item level with the origin starts selected, so the column shows.
        final int index = positionToIndex(originY);
        selectedIndex = index >= 0 && index < items.size() ? index : -1;
    }

    /**
     * Selects the item under the touch while it lies within the layout's column; a release over an
     * item reports it through onSelected.
     * @return whether the touch was on the layout
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int index = positionToIndex(y);
        boolean inside = x >= startX && x < startX + width && index >= 0 && index < items.size();
        if (inside) {
            selectedIndex = index;
        }
        if (inside && event.getActionMasked() == MotionEvent.ACTION_UP) {
            onSelected(index);
        }
        return inside;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawItems(canvas);
    }
}
