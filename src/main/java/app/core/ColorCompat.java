/*
 * Resolves color state lists by resource id. On API level M and above it asks the platform
 * directly; below that it checks a per-context cache, inflates the XML resource when the id is not
 * a plain color value, and caches the result. Each cached entry stores the configuration that was
 * current when it was added. Cache reads and writes share one lock. Drawable lookups go straight
 * to the drawable manager.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ColorCompat {
  static class CacheEntry {
    final ColorStateList value;
    final Configuration  configuration;

    CacheEntry(ColorStateList value, Configuration configuration) {
      this.value = value;
      this.configuration = configuration;
    }
  }

  private static final Object                                    cacheLock      = new Object();
  /**
   * Weak keys let a context's entries be dropped once the context is otherwise unreachable; each
   * inner array maps resource id to entry.
   */
  private static final WeakHashMap<Context, SparseArray< ColorCompat.CacheEntry>> colorCache     = new WeakHashMap<>(0);
  /**
   * Keeps one TypedValue per thread so that isColorResource can reuse it; each call overwrites its
   * contents.
   */
  private static final ThreadLocal<TypedValue>                           typedValueCache = new ThreadLocal<>();

  public static ColorStateList getColorStateList(Context context, int resId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getColorStateList(resId);
    }

    ColorStateList csl = getCachedColorStateList(context, resId);

    if (csl == null) {
      csl = inflateColorStateList(context, resId);
      if (csl != null) {
        addCachedColorStateList(context, resId, csl);
      } else {
        // Reached when inflation gave nothing, for example when the id is a color literal or the
        // parser threw.
        csl = ServiceStarter.loadFallback(context, resId);
      }
    }

    return csl;
  }

  public static Drawable getDrawable(Context context, int resId) {
    return DrawableManager.getInstance().getDrawable(context, resId);
  }

  private static boolean isColorResource(Context context, int resId) {
    TypedValue typedValue = ColorCompat.getTypedValue();
    context.getResources().getValue(resId, typedValue, true);
    // A color literal has no XML to inflate.
    return (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT);
  }

  private static ColorStateList getCachedColorStateList(Context context, int resId) {
    synchronized (cacheLock) {
      SparseArray<ColorCompat.CacheEntry> entries = colorCache.get(context);
      if ((entries != null) && (entries.size() > 0)) {
        ColorCompat.CacheEntry entry = entries.get(resId);
        if (entry != null) {
          if (entry.configuration.equals(context.getResources().getConfiguration())) {
            return entry.value;
          }
          // Cached for another configuration.
          entries.remove(resId);
        }
      }
    }

    return null;
  }

  private static ColorStateList inflateColorStateList(Context context, int resId) {
    ColorStateList csl = null;

    if (!ColorCompat.isColorResource(context, resId)) {
      Resources r = context.getResources();
      XmlResourceParser xmlParser = r.getXml(resId);
      try {
        csl = ColorInflater.inflate(r, xmlParser, context.getTheme());
      } catch (Exception exc) {
      } finally {
        // Closes the parser whether inflation succeeded or threw.
        xmlParser.close();
      }
    }

    return csl;
  }

  private static void addCachedColorStateList(Context context, int resId, ColorStateList value) {
    synchronized (cacheLock) {
      SparseArray<ColorCompat.CacheEntry> entries = colorCache.get(context);
      if (entries == null) {
        entries = new SparseArray<>();
        colorCache.put(context, entries);
      }

      // A later lookup under a different configuration drops this entry and inflates the list
      // again.
      entries.append(resId, new ColorCompat.CacheEntry(value, context.getResources().getConfiguration()));
    }
  }

  private static TypedValue getTypedValue() {
    TypedValue tv = typedValueCache.get();
    if (tv == null) {
      tv = new TypedValue();
      typedValueCache.set(tv);
    }
    return tv;
  }
}
