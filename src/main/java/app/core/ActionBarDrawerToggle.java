package app.core;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Method;

/**
 * Ties the action bar's home indicator to the drawer: the indicator slides with the drawer, and
 * the home button's description says whether it opens or closes it.
 */
public final class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    /** Sets the up indicator in place of the action bar, for activities that draw their own bar. */
    public interface Delegate {
        void setActionBarUpIndicator(Drawable indicator, int contentDescriptionRes);
    }

    /** The drawer indicator: three bars that slide left as the drawer opens. */
    public static final class SlideDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /** How far the drawer is open, 0 to 1. */
        public float position;

        SlideDrawable(int color) {
            paint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float bar = b.height() / 9f;
            float shift = -position * b.width() / 3f;
            for (int i = 0; i < 3; i++) {
                float top = b.top + bar * (2 + 2 * i);
                canvas.drawRect(b.left + shift, top, b.right + shift, top + bar, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return 48;
        }

        @Override
        public int getIntrinsicHeight() {
            return 48;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Action bar methods or the up image view, for bars that cannot take an indicator directly. */
    public static final class SetIndicatorInfo {
        public Method setHomeAsUpIndicator;
        public Method setHomeActionContentDescription;
        /** The up indicator view, when the methods are missing. */
        public ImageView upIndicatorView;

        public SetIndicatorInfo(Activity activity) {
            try {
                setHomeAsUpIndicator = ActionBar.class.getDeclaredMethod("setHomeAsUpIndicator", Drawable.class);
                setHomeActionContentDescription = ActionBar.class.getDeclaredMethod("setHomeActionContentDescription", int.class);
            } catch (NoSuchMethodException e) {
                View home = activity.findViewById(android.R.id.home);
                if (home != null && home.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) home.getParent();
                    View up = parent.getChildCount() == 2 ? parent.getChildAt(home == parent.getChildAt(0) ? 1 : 0) : null;
                    if (up instanceof ImageView) {
                        upIndicatorView = (ImageView) up;
                    }
                }
            }
        }
    }

    public final Activity activity;
    public final DrawerLayout drawerLayout;
    public final SlideDrawable slider;
    /** Whether the home button shows the drawer indicator and toggles the drawer. */
    public boolean drawerIndicatorEnabled = true;
    /** Description while the drawer is open (closes it) and while it is closed (opens it). */
    public final int closeDrawerContentDescRes;
    public final int openDrawerContentDescRes;
    public final Delegate delegate;
    public SetIndicatorInfo setIndicatorInfo;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawer) {
        this.activity = activity;
        drawerLayout = drawer;
        delegate = activity instanceof Delegate ? (Delegate) activity : null;
        slider = new SlideDrawable(activity.getResources().getColor(R.color.drawer_indicator, null));
        closeDrawerContentDescRes = R.string.drawer_close;
        openDrawerContentDescRes = R.string.drawer_open;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        slider.position = Math.min(1f, Math.max(0f, slideOffset));
        slider.invalidateSelf();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        onDrawerSlide(drawerView, 1f);
        setDescription(closeDrawerContentDescRes);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        onDrawerSlide(drawerView, 0f);
        setDescription(openDrawerContentDescRes);
    }

    private void setDescription(int contentDescription) {
        if (!drawerIndicatorEnabled) {
            return;
        }
        if (delegate != null) {
            delegate.setActionBarUpIndicator(slider, contentDescription);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity.getActionBar() != null) {
            activity.getActionBar().setHomeActionContentDescription(contentDescription);
        }
    }
}
