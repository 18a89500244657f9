/*
 * Drives RadialMenu with synthetic touch events on 480 by 800 bounds and checks which item and
 * which sub menu each gesture selects, including where an ArcLayout column is placed and which
 * index it reports on release. A second test checks that ReversedDrawLayout draws its children
 * from last to first.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadialMenuTest {

    /**
     * A bare View whose only setting is its layout size, w by h.
     */
    private static View view(int w, int h) {
        View v = new View(RuntimeEnvironment.getApplication());
        v.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        return v;
    }

    /**
     * After each event the main looper is advanced 500 ms, so work the menu posted runs before the
     * test checks.
     */
    private static void touch(RadialMenu m, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        m.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    public void menuOpensSelectsRunsSubMenuAndCloses() {
        RadialMenu menu = new RadialMenu(RuntimeEnvironment.getApplication());
        // Laid out directly, without a measure pass, to give the menu its 480 by 800 bounds.
        menu.layout(0, 0, 480, 800);
        final List<String> calls = new ArrayList<>();
        menu.setController(new RadialMenu.Controller() {
            public void onOpening() { calls.add("open"); }
            public boolean canOpen() { return true; }
        });
        ArcLayout arc = new ArcLayout(RuntimeEnvironment.getApplication());
        final int[] picked = {-1};
        // Records the index the sub menu reports on release.
        arc.listener = index -> picked[0] = index;
        for (int i = 0; i < 3; i++) {
            arc.addItem(view(60, 40));
        }
        // Three items: the middle one opens the ArcLayout column, and the last one a
        // RadialCallback that only records the angle it is laid out at.
        RadialMenuItem[] items = {new RadialMenuItem(view(40, 40)), new RadialMenuItem(view(40, 40)), new RadialMenuItem(view(40, 40))};
        items[1].subMenu = arc;
        final float[] angle = {0};
        items[2].subMenu = new RadialMenu.RadialCallback() {
            public void onLayout(int x, int y, boolean h, float a, int screenHeight) { angle[0] = a; }
            public boolean onTouch(MotionEvent event) { return false; }
            public void onDraw(Canvas canvas) { }
        };
        for (RadialMenuItem item : items) {
            menu.addItem(item);
        }

        touch(menu, MotionEvent.ACTION_DOWN, 240, 400);
        assertTrue(calls.isEmpty()); // not near an edge
        // A press at x 470, 10 px from the right edge, opens the menu and calls onOpening once.
        touch(menu, MotionEvent.ACTION_DOWN, 470, 400);
        assertEquals(Arrays.asList("open"), calls);

        // Middle item: straight left of the centre (480, 400), 150 px out.
        touch(menu, MotionEvent.ACTION_MOVE, 330, 400);
        assertSame(items[1], menu.selectedItem);
        assertSame(arc, menu.arcLayout);
        // The column sits left of the item view, centred on its top.
        View top = items[1].view;
        // The column starts 65 px left of the middle item's view, and its three sub items, each 40
        // px high, span 140 px in all.
        assertEquals(top.getLeft() - 65, arc.startX);
        assertEquals(140, arc.totalSpan);
        // The middle sub item is selected as soon as the column opens.
        assertEquals(1, arc.selectedIndex);
        // Drawing with the column open must not throw; nothing else is checked here.
        menu.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));

        // Drag onto the last sub item and release there.
        int x = arc.startX + 30;
        // x is 30 px in, half of each 60 px width, and y is 130 px down, inside the last part of
        // the 140 px span, so sub item 2 is picked.
        int y = arc.startY + 130;
        touch(menu, MotionEvent.ACTION_MOVE, x, y);
        assertEquals(2, arc.selectedIndex);
        // Releasing delivers index 2 to the listener and clears both the selected item and the
        // open column.
        touch(menu, MotionEvent.ACTION_UP, x, y);
        assertEquals(2, picked[0]);
        assertNull(menu.selectedItem);
        assertNull(menu.arcLayout);

        // The last item, down and left of the centre: its sub menu is laid out along its middle.
        touch(menu, MotionEvent.ACTION_DOWN, 470, 400);
        // From the centre (480, 400) this point is 91 px left and 119 px down, sqrt(91² + 119²) ≈
        // 150 px out: the same reach as before, but at about 127 degrees with y pointing down.
        touch(menu, MotionEvent.ACTION_MOVE, 389, 519);
        assertSame(items[2], menu.selectedItem);
        // Compared within 1e-4 because the angle is a float.
        assertEquals(items[2].startAngle + items[2].sweepAngle / 2, angle[0], 1e-4);
    }

    @Test
    public void reversedDrawLayoutDrawsFirstChildLast() {
        final List<Integer> order = new ArrayList<>();
        ReversedDrawLayout layout = new ReversedDrawLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            final int n = i;
            layout.addView(new View(RuntimeEnvironment.getApplication()) {
                @Override
                public void draw(Canvas c) {
                    order.add(n);
                }
            }, new ViewGroup.LayoutParams(10, 10));
        }
        // An exact 100 by 100 measure and layout come first, so the children have bounds when
        // drawn.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        layout.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // Children added as 0, 1, 2 are drawn as 2, 1, 0, so the first child ends up on top.
        assertEquals(Arrays.asList(2, 1, 0), order);
    }
}
