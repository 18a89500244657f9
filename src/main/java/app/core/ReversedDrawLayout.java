/*
 * A LinearLayout that draws its children in reverse order, so earlier children paint over later
 * ones where they overlap.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ReversedDrawLayout extends LinearLayout {

    public ReversedDrawLayout(final Context context) {
        super(context);
        // Custom drawing order must be enabled for getChildDrawingOrder to be consulted, which is
        // why each constructor does it.
        setChildrenDrawingOrderEnabled(true);
    }

    public ReversedDrawLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public ReversedDrawLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected int getChildDrawingOrder(final int childCount, final int drawIndex) {
        // With 3 children, draw index 0 maps to child 2, so child 0 is drawn last.
        return childCount - drawIndex - 1;
    }    

}
