package app.core;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A touch menu that opens when pressed within splitX of the left or right edge. Items form a ring
 * around the touch point, and the drawing is mirrored when the menu opens from the left edge.
 */
public final class RadialMenu extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {

    /** Menu controller interface. */
    public interface Controller {
        void onOpening();
        boolean canOpen();
    }

    /** Callback interface for sub menu layouts. */
    public interface RadialCallback {
        /** Callback for layout. */
        void onLayout(final int originX, final int originY, final boolean horizontal, final float angle,
                final int screenHeight);
        /** Callback for touches. */
        boolean onTouch(final MotionEvent event);

        /** Callback for drawing. */
        void onDraw(final Canvas canvas);

		/** Listener for menu closed event. */
		public interface CloseListener {
			void onClosed();
		}
    }

    /** Menu open status. */
    private boolean open;

    /** List of top level items. */
    List<RadialMenuItem> items;
    /** List of currently drawn items. */
    List<RadialMenuItem> visibleItems;

    /** Currently selected top level item. */
    RadialMenuItem selectedItem;
    /** Item that is pending selection, waiting for the selection animation to finish. */
    RadialMenuItem pendingItem;

    /** Offset (px) subtracted from the item radii when hit testing. */
    private int hitOffset;

    /** Current sub menu layout, if any. */
    RadialCallback arcLayout;

    /** Menu controller. */
    private Controller controller;

    /** Count of views per level. */
    private int[] levelSizes;
    /** Number of active levels. */
    private int levelCount;

    /** Animation state to block touch events. */
    boolean animating;

    /** Drawing properties. */
    private int innerRadius;
    private int ringWidth;
    private Point center;
    private Path arcPath;
    private Paint itemPaint;
    private Paint selectedPaint;
    private Paint childPaint;
    private boolean useBackground;
    private Drawable centerIcon;

    /** Width (px) of the zones at the left and right edge that open the menu. */
    private int splitX;

    /**
     * Initializes the menu.
     *
     * @param context Context
     */
    public RadialMenu(final Context context) {
        super(context);
        init(context);
    }

    /**
     * Initializes the menu.
     *
     * @param context Context
     * @param attrs Attributes
     */
    public RadialMenu(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Initializes the menu.
     *
     * @param context Context
     * @param attrs Attributes
     * @param defStyle Style
     */
    public RadialMenu(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initializes the menu.
     *
     * @param context Context
     */
    private void init(final Context context) {
        items = new ArrayList<RadialMenuItem>();

        levelCount = 0;
        // Indexed by level + 1, so slot 0 is never used. Only slot 1 is ever filled, by addItem.
        levelSizes = new int[5];

        final Resources resources = context.getResources();
        innerRadius = (int) resources.getDimension(R.dimen.radialmenu_item_radius);
        ringWidth = (int) resources.getDimension(R.dimen.radialmenu_ring_width);
        splitX = (int) resources.getDimension(R.dimen.radialmenu_split_x);
        hitOffset = (int) resources.getDimension(R.dimen.radialmenu_hit_offset);

        open = false;
        
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

        center = new Point(0, 0);
        centerIcon = resources.getDrawable(R.drawable.ic_launcher);
        
        itemPaint = new Paint();
        itemPaint.setColor(0xE02A96BC);
        itemPaint.setAntiAlias(true);

        selectedPaint = new Paint();
        selectedPaint.setColor(0xE0FF8800);
        selectedPaint.setAntiAlias(true);

        childPaint = new Paint();
        childPaint.setAntiAlias(true);
        childPaint.setColor(0xF01A5B73);
    }

    /**
     * Sets the contoller.
     *
     * @param controller Controller
     */
    public final void setController(final Controller controller) {
        this.controller = controller;
    }

    /**
     * Sets whether the background icon is drawn.
     * @param value Value
     */
    public final void setUseBackground(boolean value) {
        useBackground = value;
    }
    /**
     * Adds a top level menu item.
     *
     * @param item MenuItem
     */
    public final void addItem(final RadialMenuItem item) {
        items.add(item);

        levelCount = Math.max(levelCount, 1);
        // Every top-level item counts toward the first ring, which layoutLevels reads as
        // levelSizes[1].
        levelSizes[1]++;
    }

    /**
     * Shows or hides the menu.
     *
     * @param value Value
     */
    private void setOpen(final boolean value) {
        // Opening calls onOpening on the controller without a null check, so setController must
        // run before the first edge touch.
        open = value;

        if (open) {

            // Reset state
            animating = false;
            selectedItem = null;
            pendingItem = null;
            // Drop any selection or sub layout left over from the previous gesture.
            arcLayout = null;

            // Notify controller
            controller.onOpening();

            // Reset Views
            visibleItems = items;

            for (final RadialMenuItem item : visibleItems) {
                item.selected = false;
                if (item.view != null) {
                    item.view.setSelected(false);
                }
            }

            // Update Views and perform layout
            if (controller != null) {
                controller.canOpen();
            }
            layoutLevels();

            // Animate show
            final ValueAnimator expandAnimation = ValueAnimator.ofFloat(0, 1);
            expandAnimation.addUpdateListener(this);
            expandAnimation.setDuration(160);
            expandAnimation.start();
        }

        // Also needed on close, because onDraw paints nothing once open is false.
        invalidate();
    }

    /**
     * Performs the layout of the menu items for each active level.
     *
     * Each level gets its own ring, moving outwards from the inner radius, and the angle range
     * is split evenly among the items of that level.
     */
    final void layoutLevels() {
        // The 2 px on each side leave a gap between neighbouring rings.
        int levelInnerRadius = innerRadius + 2;
        int levelOuterRadius = innerRadius + ringWidth - 2;

        // Iterate by level (level 0 - outward)
        for (int level = 0; level < levelCount; level++) {
            int key = level + 1;
            int n = levelSizes[key];

            // Items span 7/8 of PI, starting at PI/16
            float min = 0.19634955F;
            float totalAngle = 2.7488935F;
            // levelCount only becomes nonzero in addItem, which also makes levelSizes[1] positive,
            // so n is never zero here.
            float sweepAngle = totalAngle / n;

            float angle = min + sweepAngle / 2f;
            float sectorEnd = (float) (270 - (sweepAngle * 180.0 / Math.PI));

            // One sector path is shared by all items of the level and rotated into place in
            // drawItem. With 4 items the sweep is about 39.4 degrees, sectorEnd + 1 is about
            // 231.6, and the sector spans about 37.4 degrees, leaving a 2 degree gap between
            // neighbours.
            arcPath = createSectorPath(sectorEnd + 1, levelOuterRadius, levelInnerRadius, center);

                // Only items of the first level are laid out
                for (final RadialMenuItem item : visibleItems) {
                    if (1 == key) {
                        if (item.view != null) {
                            final ViewGroup.LayoutParams layoutParams = item.view.getLayoutParams();
                            item.view.measure(layoutParams.width, layoutParams.height);
                            final int width = item.view.getMeasuredWidth();
                            final int height = item.view.getMeasuredHeight();
                            // Shift binds looser than minus, so this is (outer - inner) * 2 / 3 +
                            // inner. For inner 102 and outer 198 that gives 96 * 2 / 3 + 102 = 166
                            // px, two thirds out across the ring.
                            final int offset = (levelOuterRadius - levelInnerRadius << 1) / 3 + levelInnerRadius;
                            final int x = (int) (offset * Math.sin(angle));
                            // The angle is measured from straight up, so sin gives the sideways
                            // distance and cos the height above center. Half the view height is
                            // subtracted to centre the view on that point.
                            final int y = center.y - (int) (offset * Math.cos(angle)) - height / 2;

                            // On the left edge the views go to the right of center; on the right
                            // edge they are mirrored to the left.
                            final int left = center.x < splitX ? center.x + x - width / 2 : center.x - x - width / 2;
                            item.view.layout(left, y, left + width, y + height);
                        }

                        // Radians from straight up, used by findItemAt for hit testing and by
                        // drawItem for rotation.
                        item.startAngle = angle - sweepAngle / 2;
                        item.sweepAngle = sweepAngle;
                        item.innerRadius = levelInnerRadius;
                        item.outerRadius = levelOuterRadius;
                        
                        angle += sweepAngle;
                    }
                }

            levelInnerRadius += ringWidth;
            levelOuterRadius += ringWidth;
        }
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        if (open) {
            if (useBackground) {
            int centerIconWidth = centerIcon.getIntrinsicWidth();
            int centerIconHeight = centerIcon.getIntrinsicHeight();
            // The icon sits fully to the left of center. On the left edge center.x is 0, and the
            // scale(-1, 1) below flips it onto the screen.
            int left = center.x - centerIconWidth;
            int top = center.y - centerIconHeight / 2;
            centerIcon.setBounds(left, top, left + centerIconWidth, top + centerIconHeight);
            final int state = canvas.save();
            if (center.x < splitX) {
                canvas.scale(-1, 1);
            }
            centerIcon.draw(canvas);
            canvas.restoreToCount(state);
            }

            // Leave selected item out
            final RadialMenuItem item = (pendingItem == null) ? selectedItem : pendingItem;

            // Draw all non selected items
            for (final RadialMenuItem otherItem : visibleItems) {
                if (otherItem != item) {
                    drawItem(canvas, otherItem);
                }
            }

            // Draw selected item on top
            if (item != null) {
                drawItem(canvas, item);
            }

            // Draw current arc layout, if any
            if (arcLayout != null) {
                arcLayout.onDraw(canvas);
            }
        }
    }

    /**
     * Draw an item.
     * 
     * @param canvas Canvas
     * @param item Item
     */
    private void drawItem(final Canvas canvas, final RadialMenuItem item) {
        if (item.view != null) {

            Paint paint = item.selected ? selectedPaint : itemPaint;
            // Items outside the top-level list, which are submenu items, use childPaint unless
            // selected.
            if (!items.contains(item)) {
                paint = item.selected ? selectedPaint : childPaint;
            }

            final int state = canvas.save();
            // Mirror when the menu is opened from the left edge
            if (center.x < splitX) {
                canvas.scale(-1, 1);
            }
            // (270 - deg) - 270 reduces to -deg, a counter-clockwise turn about center. For
            // startAngle + offset = PI / 4 that is -45 degrees. The mirror above makes it
            // clockwise on the left edge.
            canvas.rotate((float) (270 - ((item.startAngle + item.offset) * 180.0 / Math.PI)) - 270, center.x, center.y);
            canvas.drawPath(arcPath, paint);
            canvas.restoreToCount(state);

            final View view = item.view;
            final int viewState = canvas.save();
            // The view is drawn unmirrored, because layoutLevels already placed it on the correct
            // side.
            canvas.translate(view.getX(), view.getY());
            view.draw(canvas);
            canvas.restoreToCount(viewState);
        }
    }

    /**
     * Creates a sector path around the specified center point.
     *
     * @param endAngle Angle in degrees where the sector ends
     * @param outer Radius of outer boundary
     * @param inner Radius of inner boundary
     * @param center Center point
     * @return Path
     */
    private static Path createSectorPath(final float endAngle, final int outer, final int inner, final Point center) {
        final RectF outerRect = new RectF(center.x - outer, center.y - outer, center.x + outer, center.y + outer);
        final RectF innerRect = new RectF(center.x - inner, center.y - inner, center.x + inner, center.y + inner);

        final Path path = new Path();
        // forceMoveTo starts a fresh contour on the outer arc from 269 degrees. The inner arc is
        // then joined by a line and runs back to 269, so close() gives a ring sector.
        path.arcTo(outerRect, 269, endAngle - 269, true);
        path.arcTo(innerRect, endAngle, 269 - endAngle);
        path.close();

        return path;
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        boolean handled = false;

        final float x = event.getX();
        final float y = event.getY();

        final int eventAction = event.getActionMasked();
        if (MotionEvent.ACTION_DOWN == eventAction) {
            // Only presses within splitX of either edge open the menu.
            if (x > getWidth() - splitX || x < splitX) {
                // center.x becomes exactly 0 or the view width. Every later center.x < splitX test
                // relies on this to pick the mirrored side.
                center.x = (int) x < splitX ? 0 : getWidth();
                center.y = (int) y;

                setOpen(true);

                handled = true;
            }

        } else if (MotionEvent.ACTION_UP == eventAction) {
            if (open) {
                // Complete pending layout
                final boolean used = (arcLayout != null) ? arcLayout.onTouch(event) : false;

                // Find selected view at release
                final RadialMenuItem release = selectedItem;

                // Clear selection unless still running selection animation
                if (!animating) {
                    // selectedItem was captured in release above, because this call nulls it.
                    clearSelection();
                }

                // Close menu
                setOpen(false);

                if (!used) {
                    // Perform click if release was still on pending selected item
                    if ((release != null) && (release.view != null)
                            && ((release == pendingItem) || !animating)) {
                        // A click fires only when the sub layout did not consume the release, and
                        // either no animation runs or the release is on the pending item.
                        release.view.performClick();
                    }
                }

                handled = true;
            }

        } else if (MotionEvent.ACTION_CANCEL == eventAction) {
            if (open) {
                setOpen(false);
            }
            // While an animation runs, the selection is kept so its end listeners still find
            // pendingItem.
            if (!animating) {
                clearSelection();
                invalidate();
            }

        } else if (MotionEvent.ACTION_MOVE == eventAction) {
            // Ignore touch moves while selection animation runs
            if (!animating) {
                final PointF touchPoint = new PointF();
                // touchPoint.x holds the angle in radians from straight up toward the open side,
                // and touchPoint.y holds the distance. xx is negated on the left edge so angles
                // match the unmirrored layout. For xx 30 and yy -40 the distance is 50 and the
                // angle is PI - asin(0.6), about 2.498. When yy is 0 the angle stays PI / 2.
                touchPoint.x = (float) (Math.PI / 2); // Default 90 degrees (East)
                float xx = center.x - x;
                if (center.x < splitX) {
                    xx = -xx;
                }
                float yy = center.y - y;
                touchPoint.y = (float) Math.sqrt(xx * xx + yy * yy);
                if (yy > 0) {
                    touchPoint.x = (float) Math.asin(xx / touchPoint.y);
                } else if (yy < 0) {
                    touchPoint.x = (float) (Math.PI - Math.asin(xx / touchPoint.y));
                }

                // Dragging more than 50 px past the outer edge of the last ring closes the menu.
                // For innerRadius 100, ringWidth 100 and one level this is 250 px.
                final int maxRadius = innerRadius + levelCount * ringWidth + 50;

                boolean used = false;
                if (arcLayout != null) {
                    used = arcLayout.onTouch(event);

                    if (used) {
                        invalidate();
                    }
                }

                if (!used) {
                    // Dragging back into the hub cancels a pending submenu by animating toward the
                    // pending item, then reversing through CollapseListener.
                    if (touchPoint.y < innerRadius) {
                        if (pendingItem != null) {
                            animating = true;

                            if (selectedItem != null) {
                                selectedItem.selected = false;
                                if (selectedItem.view != null) {
                                    selectedItem.view.setSelected(false);
                                }
                            }
                            animateSelection(pendingItem, new CollapseListener(this));

                        } else if (!animating) {
                            clearSelection();
                            invalidate();
                        }

                    } else if (touchPoint.y > maxRadius) {
                        clearSelection();

                        setOpen(false);
                        // The same event object is turned into a DOWN and sent to the parent, so
                        // views underneath can take over the gesture.
                        event.setAction(MotionEvent.ACTION_DOWN);
                        if (this.getParent() != null) {
                            ((ViewGroup) getParent()).dispatchTouchEvent(event);
                        }

                    } else {
                        // Find possibly selected item
                        final RadialMenuItem item = findItemAt(touchPoint);

                        // Only react to a newly touched item
                        if (item != null && selectedItem != item) {
                            // If a new item is touched, deselect previous
                            if (selectedItem != null) {
                                selectedItem.selected = false;
                                if (selectedItem.view != null) {
                                    selectedItem.view.setSelected(false);
                                }
                            }

                            // Select detected item
                            if (item != null) {
                                // The click sound only plays when the finger reaches a different
                                // item.
                                playSoundEffect(SoundEffectConstants.CLICK);

                                item.selected = true;
                                if (item.view != null) {
                                    item.view.setSelected(true);
                                }
                                // Any previous sub layout is dropped; it is set again below only
                                // if this item has a subMenu.
                                arcLayout = null;

                                selectedItem = item;
                                // Items with subItems start the ring swap. pendingItem marks the
                                // item so onDraw keeps it on top and CollapseListener can reverse
                                // it.
                                if ((selectedItem != pendingItem) && (selectedItem.subItems != null)) {
                                    final RadialMenuItem parent = selectedItem;
                                    animating = true;
                                    animateSelection(parent, new SubMenuListener(this, parent));

                                    // Remember the item whose submenu is being opened
                                    pendingItem = item;
                                }
                            } else {
                                selectedItem = null;
                            }

                            // Setup layout for sub menu
                            if ((item != null) && (item.subMenu != null) && (item.view != null)) {
                                // The sub layout is anchored on the outer side of the item view:
                                // its right edge when opened from the left, its left edge
                                // otherwise.
                                final int childX = item.view.getLeft() + (center.x < splitX ? item.view.getWidth() : 0);
                                final int childY = item.view.getTop();

                                if (item.enabled) {
                                    arcLayout = item.subMenu;
                                } else {
                                    arcLayout = null;
                                }
                                if (arcLayout != null) {
                                    arcLayout.onLayout(childX, childY, center.x < splitX,
                                            item.startAngle + item.offset + item.sweepAngle / 2,
                                            getHeight());
                                }
                            }

                            invalidate();
                        }
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Starts selection animation.
     *
     * Rotates all other items towards the angle of the given item.
     *
     * @param item Item leading to submenu
     * @param listener Listener for the animation
     */
    private void animateSelection(final RadialMenuItem item, final Animator.AnimatorListener listener) {
        // visibleItems stays null until the menu has been opened once.
        if ((visibleItems == null) || (null == item)) {
            return;
        }

        final float selectedAngle = item.startAngle + item.offset;
        final ValueAnimator selectionAnimation = ValueAnimator.ofFloat(0, 1);
        selectionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator animation) {
                final float factor = animation.getAnimatedFraction();
                for (RadialMenuItem i : visibleItems) {
                    if (i != item) {
                        // At fraction 1 every other item's drawn angle, startAngle + offset,
                        // equals selectedAngle. With selectedAngle 0.5 and startAngle 1.2, the
                        // offset ends at -0.7.
                        i.offset = factor * (selectedAngle - i.startAngle);
                    }
                }
                invalidate();
            }
        });
        selectionAnimation.setDuration(80);
        selectionAnimation.addListener(listener);
        selectionAnimation.start();
    }

    /**
     * Resets selection state.
     *
     * Clears the selected item and the pending menu level change.
     */
    private void clearSelection() {
        if (null != selectedItem) {
            selectedItem.selected = false;
            if (selectedItem.view != null) {
                selectedItem.view.setSelected(false);
            }
        }
        // visibleItems is reset only when a submenu was pending, because only SubMenuListener
        // replaces the list.
        if (null != pendingItem) {
            pendingItem = null;
            visibleItems = items;
        }

        selectedItem = null;
        arcLayout = null;
    }

    /**
     * Finds the item at the given touch point angle at the current level.
     *
     * @param touch Touch point
     * @return Menu item or null if none found
     */
    private RadialMenuItem findItemAt(final PointF touch) {
        for (final RadialMenuItem item : visibleItems) {
            // Radii are shifted inward by hitOffset, and the drawn angle includes offset. All
            // bounds are strict, so a touch exactly on a boundary matches nothing, and the first
            // match in list order wins.
            if (((item.innerRadius - hitOffset < touch.y && item.outerRadius - hitOffset > touch.y)
                    && (item.startAngle + item.offset < touch.x && item.startAngle + item.offset + item.sweepAngle > touch.x))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Starts the reverse selection animation, rotating all other items back from the angle of the given item.
     *
     * @param menu Menu
     * @param item Item to rotate back from
     * @param listener Listener for the animation
     */
    static void reverseSelection(final RadialMenu menu, final RadialMenuItem item, final Animator.AnimatorListener listener) {
        // This is the inverse of animateSelection: the other items start collapsed on the item's
        // angle and return to their own startAngle.
        if (menu.visibleItems != null && item != null) {
            final float selectedAngle = item.startAngle + item.offset;
            final ValueAnimator reverseAnimation = ValueAnimator.ofFloat(0, 1);
            reverseAnimation.addUpdateListener(new SelectionUpdateListener(menu, item, selectedAngle));
            reverseAnimation.setDuration(80);
            reverseAnimation.addListener(listener);
            reverseAnimation.start();
        }
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {
        final float factor = 1 - animation.getAnimatedFraction();
        for (final RadialMenuItem item : visibleItems) {
            // At the start offset is -startAngle, so every item is drawn at angle 0. It reaches 0
            // at the end, when items sit at their layout angles.
            item.offset = factor * (-item.startAngle);
        }
        invalidate();
    }
}
