/*
 * Turns touches on a view into left swipe, right swipe and double-tap callbacks. The constructor
 * builds a gesture detector with its own listener and installs a touch listener on the view that
 * feeds every event to that detector.
 */
package co.prisator.common.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ViewGestureDetector extends GestureDetector {

    //*********************************************************************
    // Listener
    //*********************************************************************

    public interface GestureListener {
        void onLeftSwipe();
        void onRightSwipe();
        void onDoubleTap();
    }


    //*********************************************************************
    // Lifecycle
    //*********************************************************************

    public ViewGestureDetector(View view, final GestureListener listener) {
        super(new GestureDetector.SimpleOnGestureListener() {
            // Kept as a fallback start point for flings that are reported with a null first event.
            private MotionEvent _lastDownEvent;

            @Override
            public boolean onDown(MotionEvent e) {
                _lastDownEvent = e;
                return true;
            }

            @Override
            public boolean onFling(
                MotionEvent e1, MotionEvent e2,
                float velocityX,
                float velocityY) {

                if (e1 == null) {
                    e1 = _lastDownEvent;
                }

                boolean handled = false;
                if (e1 != null && e2 != null) {

                    final float SCREEN_SCROLL_THRESHOLD = 200f;
                    // A swipe needs more than 200 raw screen pixels of horizontal travel, and
                    // vertical motion is ignored; moving from x 100 to x 350 travels 250, so it
                    // counts as a right swipe.
                    if (Math.abs(e1.getRawX() - e2.getRawX()) >
                        SCREEN_SCROLL_THRESHOLD) {
                        if (e1.getRawX() < e2.getRawX()) {
                            listener.onRightSwipe();
                        } else {
                            listener.onLeftSwipe();
                        }
                    }
                    // Any fling with both events counts as handled, even one too short to be a
                    // swipe.
                    handled = true;
                }
                return handled;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap();
                return true;
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ViewGestureDetector.this.onTouchEvent(event);
                // Every event is consumed, so the view's own touch handling never sees them.
                return true;
            }
        });
    }
}
