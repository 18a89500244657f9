// Stands in for androidx.drawerlayout.widget.DrawerLayout (not served by the registries here): a
// layout whose children with layout_gravity start/end are drawers over the content, shown when
// opened and hidden when closed (no slide animation).
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        /** How far the drawer is on screen: 0 closed, 1 fully open. */
        float onScreen;
        boolean open;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private DrawerListener listener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (drawerGravity(child) != 0) {
            child.setVisibility(((LayoutParams) child.getLayoutParams()).open ? VISIBLE : INVISIBLE);
        }
    }

    /** @return The drawer child at the gravity (START/END resolved by layout direction), or null. */
    public View findDrawerWithGravity(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerGravity(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    /** Opens the drawer view. */
    public void openDrawer(View drawerView) {
        if (drawerGravity(drawerView) == 0) {
            throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        }
        setOpen(drawerView, true);
    }

    /** Closes the drawer at the gravity. */
    public void closeDrawer(int gravity) {
        View drawerView = findDrawerWithGravity(gravity);
        if (drawerView == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravityToString(gravity));
        }
        setOpen(drawerView, false);
    }

    /** Any part of the drawer is on screen. */
    public static boolean isDrawerVisible(View drawerView) {
        return ((LayoutParams) drawerView.getLayoutParams()).onScreen > 0f;
    }

    /** The drawer was opened and not closed since. */
    public static boolean isDrawerOpen(View drawerView) {
        return ((LayoutParams) drawerView.getLayoutParams()).open;
    }

    /** @return The name of the gravity MainActivity looks its drawer up with. */
    public static String startGravityName() {
        return gravityToString(Gravity.START);
    }

    private static String gravityToString(int gravity) {
        if ((gravity & Gravity.START) == Gravity.START) {
            return "START";
        }
        if ((gravity & Gravity.END) == Gravity.END) {
            return "END";
        }
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            return "LEFT";
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            return "RIGHT";
        }
        return Integer.toHexString(gravity);
    }

    private void setOpen(View drawerView, boolean open) {
        LayoutParams lp = (LayoutParams) drawerView.getLayoutParams();
        if (lp.open == open) {
            return;
        }
        lp.open = open;
        lp.onScreen = open ? 1f : 0f;
        drawerView.setVisibility(open ? VISIBLE : INVISIBLE);
        if (listener != null) {
            listener.onDrawerSlide(drawerView, lp.onScreen);
            if (open) {
                listener.onDrawerOpened(drawerView);
            } else {
                listener.onDrawerClosed(drawerView);
            }
        }
    }

    /** @return The child's absolute horizontal gravity when it is a drawer, else 0. */
    private int drawerGravity(View child) {
        int g = Gravity.getAbsoluteGravity(((FrameLayout.LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return g == Gravity.LEFT || g == Gravity.RIGHT ? g : 0;
    }
}
