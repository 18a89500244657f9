package app.core;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables with the context's theme, so theme attributes in drawable XML resolve.
 */
public final class DrawableManager {
    private static final DrawableManager instance = new DrawableManager();

    public static DrawableManager getInstance() {
        return instance;
    }

    public Drawable getDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId, context.getTheme());
    }
}
