/*
 * Covers the screen with either a welcome layout (first run, with its progress indicator shown and
 * the get-started button tinted disabled) or a splash layout. It removes that cover when the model
 * broadcast manager delivers a "FIRST_FRAME_DRAWN" broadcast. The view starts hidden.
 * showUntilCameraReady inflates into it, shows it, and registers a one-shot receiver that hides
 * the view and then runs the optional callback.
 */
package co.prisator.fliplip.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import co.prisator.common.ModelBroadcastManager;
import co.prisator.common.ModelLibrary;
import co.prisator.fliplip.R;

public class FLLoadingProgressView extends FrameLayout {
    public FLLoadingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden; nothing is inflated into this view until showUntilCameraReady runs.
        setVisibility(View.GONE);
    }

    public void showUntilCameraReady(boolean isFirstRun, final Runnable listener) {
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (isFirstRun) {
            // With attachToRoot true the layout is added into this view and the returned view is
            // this view itself, so the lookups below search the whole inflated subtree.
            View view = inflater.inflate(R.layout.fl_activity_welcome, this, true);
            view.findViewById(R.id.welcome_progress).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fl_activity_welcome_get_started).
                    setBackgroundColor(getResources().getColor(R.color.welcome_bg_disabled));
        } else {
            inflater.inflate(R.layout.fl_activity_splash, this, true);
        }
        setVisibility(View.VISIBLE);

        final ModelBroadcastManager broadcastManager = ModelLibrary.
                getInstance().getModelBroadcastManager();
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first makes the receiver fire at most once, so later broadcasts of
                // the same action neither hide the view again nor rerun the callback.
                broadcastManager.unregisterReceiver(this);
                hide();
                if (listener != null) {
                    listener.run();
                }
            }
        }, "FIRST_FRAME_DRAWN");
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
