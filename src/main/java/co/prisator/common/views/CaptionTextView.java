/*
 * Shows an editable caption, and while a listener is set it captures its own drawing cache after
 * every text change, with the cursor hidden, and passes that bitmap on. Touches are handled only
 * while the view is clickable. The back key (seen before the keyboard handles it) or the Done
 * editor action clears focus and turns clickability off, so the field ignores touches until
 * something makes it clickable again. Done also hides the soft keyboard.
 */
package co.prisator.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptionTextView extends EditText {
    private static final Logger Log = LoggerFactory.getLogger(CaptionTextView.class);

    public interface CaptionTextViewListener {
        void onCaptionTextDrawingCacheChanged(Bitmap drawingCache);
    }

    CaptionTextViewListener _listener;

    public CaptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CaptionTextView(Context context) {
        super(context);
        init();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Let the keyboard show the editor action instead of a plain enter key
        InputConnection conn = super.onCreateInputConnection(editorInfo);
        // The flag is cleared after super has filled editorInfo, because super is where it can be
        // set; this lets the Done action reach the editor action listener in init.
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When not clickable, the touch is not consumed, so tapping cannot focus the field or
        // bring up the keyboard.
        if (isClickable()) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            clearFocus();
            setClickable(false);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Synchronized on the view, while the text watcher locks on the watcher object itself.
     */
    public synchronized void setCaptionTextViewListener(CaptionTextViewListener listener) {
        _listener = listener;
    }

    private void init() {

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                synchronized (this) {
                    if (_listener != null) {
                        // The cursor is hidden only while the bitmap is built, so the captured
                        // image holds the text without the cursor.
                        setCursorVisible(false);
                        buildDrawingCache();
                        _listener.onCaptionTextDrawingCacheChanged(getDrawingCache());
                        setCursorVisible(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only IME_ACTION_DONE is handled; other actions return false so the default
                // handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clearFocus();
                    setClickable(false);
                    Context context = getContext();
                    if (context != null) {
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden only when the service is available; focus and
                        // clickability are already cleared either way.
                        if (imm != null)
                            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }
}
