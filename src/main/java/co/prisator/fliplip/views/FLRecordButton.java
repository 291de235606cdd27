/*
 * Toggle button that records while held. A long press starts recording; lifting the finger or a
 * cancelled gesture ends it, and each event is reported to the FLRecordButtonListener. A plain tap
 * unchecks the button and shows the help view instead. configure must be called before use, since
 * it installs all three handlers and stores the listener and help view they share along with the
 * _isRecording flag.
 */
package co.prisator.fliplip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

public class FLRecordButton extends ToggleButton {
    FLRecordButtonListener _listener;
    boolean _isRecording;
    View _helpView;

    public interface FLRecordButtonListener {
        public void onRecordingStarted(FLRecordButton button);
        public void onRecordingFinished(FLRecordButton button);
    }

    public FLRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configure(FLRecordButtonListener listener, View helpView) {
        _listener = listener;
        _helpView = helpView;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click has already toggled the button by the time this runs, so this undoes it
                // and a tap never leaves the button checked.
                setChecked(false);
                if (_listener != null) {
                    _helpView.setVisibility(VISIBLE);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Set even when there is no listener, so the touch handler still clears it on
                // release.
                _isRecording = true;
                if (_listener != null) {
                    _helpView.setVisibility(GONE);
                    _listener.onRecordingStarted(FLRecordButton.this);
                }
                // Returning true consumes the long press, so no click, and no help view, follows
                // when the finger lifts.
                return true;
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (_isRecording) {
                    int action = motionEvent.getAction();
                    // ACTION_UP or ACTION_CANCEL (the gesture taken by the system or a parent)
                    // ends recording. Other actions leave _isRecording set.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        _isRecording = false;
                        if (_listener != null) {
                            _listener.onRecordingFinished(FLRecordButton.this);
                        }
                    }
                }
                // Returning false leaves the button's own touch handling in place, which is what
                // detects both the tap and the long press.
                return false;
            }
        });
    }
}
