/*
 * Lets the user finger-draw white, round-capped strokes 10 pixels wide into a single Path. Drawing
 * happens only while the view is enabled, and it starts out disabled. Each change redraws the view
 * and, while a listener is set, sends it a fresh drawing-cache bitmap. Disabling erases the whole
 * path and reports the empty drawing. Moves of less than 10 pixels on both axes from the last
 * recorded point are skipped.
 */
package co.prisator.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoodleView extends View {
    private static final Logger Log = LoggerFactory.getLogger(DoodleView.class);
    /**
     * The last point added to the path; touchMove measures its 10-pixel threshold from here, not
     * from the last raw touch.
     */
    private float _lastX, _lastY;
    private Path _path;
    private Paint _paint;
    private boolean _enabled;
    private DoodleViewListener _listener;

    public interface DoodleViewListener {
        void onDoodleDrawingCacheChanged(Bitmap drawingCache);
    }

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoodleView(Context context) {
        super(context);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While disabled, touches are not consumed, so they fall through to the parent.
        if (!_enabled) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                break;
            default:
                break;
        }

        // Consuming ACTION_DOWN is needed to receive the following ACTION_MOVE events; other
        // actions such as ACTION_UP are consumed with no effect.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(_path, _paint);
    }

    public synchronized void setDoodleViewListener(DoodleViewListener listener) {
        _listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling erases the strokes and notifies the listener, so turning drawing back on
        // starts from an empty path.
        if (!enabled) {
            _path.reset();
            pathChanged();
        }
        _enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    private void init() {

        // Create a new path
        _path = new Path();

        // Create and configure paint
        _paint = new Paint();
        _paint.setColor(Color.WHITE);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _paint.setStrokeWidth(10f);

        _enabled = false;

    }

    private void touchStart(float x, float y) {
        _path.moveTo(x, y);
        // A bare moveTo draws nothing, so this short segment makes a tap without movement leave a
        // visible dot.
        _path.lineTo(x + 0.1f, y + 0.1f); // a dot
        pathChanged();
        _lastX = x;
        _lastY = y;
    }

    private void touchMove(float x, float y) {
        float dx = Math.abs(x - _lastX);
        float dy = Math.abs(y - _lastY);
        // Example: with the last point at (0, 0), a move to (6, 8) adds nothing, and a move to (3,
        // 12) adds a segment because dy is 12.
        if (dx >= 10f || dy >= 10f) {
            _path.lineTo(x, y);
            pathChanged();
            _lastX = x;
            _lastY = y;
        }
    }

    private void pathChanged() {
        invalidate();
        // Locks on the view, the same monitor that setDoodleViewListener uses.
        synchronized (DoodleView.this) {
            if (_listener != null) {
                buildDrawingCache();
                _listener.onDoodleDrawingCacheChanged(getDrawingCache());
            }
        }
    }
}
