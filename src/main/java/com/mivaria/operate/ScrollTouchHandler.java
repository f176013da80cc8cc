/*
 * Turns raw touch events on a ViewHost into drags, taps and edge placement. onTouch records the
 * press and lets a GestureDetector flag single taps. Once the finger passes the touch slop, it
 * moves the host by per-event deltas. On release it reattaches the host and resumes the
 * ScrollDetector. That detector reports back through onScrolled, which classifies the position
 * against the host's edges, and through onScrollEnd, which shows the host after a pending release.
 */
package com.mivaria.operate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ScrollTouchHandler implements ScrollDetector.ScrollListener {
    public final ViewHost view;
    public final ScrollDetector scrollDetector;
    public final GestureDetector gestureDetector;
    /**
     * Static, so each new handler overwrites the value for every instance.
     */
    public static int touchSlop;
    public int state = 1;//1左边界，2右边界，3上边界，4下边界
    public int startAngle;

    public ScrollTouchHandler(ViewHost view) {
        this.view = view;
        scrollDetector = new ScrollDetector(view, this);
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                view.release();
                tapped = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

    }

    public void pause() {
        scrollDetector.pause();
    }

    public void resume() {
        scrollDetector.resume();
    }

    public int lastX;
    public int lastY;
    public int downX;
    public int downY;
    public boolean tapped, pendingRelease;

    @Override
    public void onScrollEnd() {
        if (pendingRelease) {
            view.show();
            pendingRelease = false;
        }
    }

    public float ratio;

    public void onScrolled(int x, int y) {
        int size = view.getSize();
        // Half the size: with size 100, radix is 50, and y = -25 gives startAngle -90 and ratio
        // 0.5.
        float radix = size >> 1;
        startAngle = 0;
        ratio = 0;
        // Edges are tested in the order top, bottom, left, right, and the first match wins; left
        // applies only above five sixths of the offset. If none matches, state keeps its previous
        // value while startAngle and ratio stay 0.
        if (y <= 0) {//top
            state = 3;
            startAngle = (int) (y * 180.0f / radix);
            ratio = Math.abs(startAngle / 180.0f);
        } else if (y >= view.getOffset() - size) {//bottom
            state = 4;
            ratio = (y - view.getOffset() + size) / radix;
        } else if (x <= 0 && y < view.getOffset() * 5 / 6) {//left
            state = 1;
            startAngle = (int) (-x * 90.0f / radix);
            ratio = Math.abs(startAngle / 90.0f);
        } else if (x >= view.getMode() - size) {//right
            state = 2;
            startAngle = (int) ((x - view.getMode() - size) * -90.0f / radix);
            ratio = (x - view.getMode() + size) / radix;
        }
    }

    public boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scrollDetector.stop();
            lastX     = (int) event.getRawX();
            downX     = lastX;
            lastY     = (int) event.getRawY();
            downY     = lastY;
            tapped    = false;
            view.setState(255);
        }
        gestureDetector.onTouchEvent(event);
        // A single tap sets this on its up event, so that up skips the reattach and resume below;
        // the flag holds until the next down.
        if (tapped) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            int xd = x - lastX;
            int yd = y - lastY;
            lastX = x;
            lastY = y;
            // Slop is measured from the press point, but lastX and lastY advance on every move.
            // With slop 16, pressing at (100,100) and moving to (110,112) gives 12, so nothing
            // moves and that 10,12 delta is dropped.
            boolean trigger = Math.max(Math.abs(x - downX), Math.abs(y - downY)) > touchSlop;
            // trigger setSize
            if (trigger && !isOutOfBounds()) {
                view.setSize(xd, yd);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            pendingRelease = true;
            // pendingRelease is set first so that the host is shown when the resumed detector ends
            // its scroll.
            view.attach(view.getContext(), false);
            resume();
        }
        return true;
    }

    /**
     * Checks the host's width and height against ranges widened by half the size on each side;
     * with size 100 the x range runs from -50 to getMode() + 50.
     */
    public final boolean isOutOfBounds() {
        int x = view.getHostWidth();
        int y = view.getHostHeight();
        int maxWidth = view.getSize() / 2;
        int minX = -maxWidth;
        int maxX = view.getMode() + maxWidth;
        int minY = -maxWidth;
        int maxY = view.getOffset() + maxWidth;
        return x < minX || x > maxX || y < minY || y > maxY;
    }
}
