/*
 * Onboarding overlay that is inflated and sized in its constructor, stays hidden until
 * showUntilClicked, and disappears on the first tap. That tap stores the "FL_ONBOARDING_SHOWN"
 * preference read by hasBeenShown, so callers can check it before showing the tip. When the camera
 * renderer reports no video-effect support, the arrows are removed and the first tutorial message
 * is swapped for a fallback text.
 */
package co.prisator.fliplip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.fliplip.R;

public class FLOnboardingTip extends RelativeLayout {
    public FLOnboardingTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fl_view_onboarding_tip, this, true);

        if (!CameraPreviewRenderer.isVideoEffectsSupported()) {
            view.findViewById(R.id.fl_onboarding_tip_tutorial_left_arrow).setVisibility(GONE);
            view.findViewById(R.id.fl_onboarding_tip_tutorial_right_arrow).setVisibility(GONE);
            ((TextView) view.findViewById(R.id.fl_onboarding_tip_tutorial_1_msg)).setText(R.string.tutorial_1_fallback_msg);
        }

        View recordSection = view.findViewById(R.id.fl_onboarding_tip_record_section);
        ViewGroup.LayoutParams layoutParams = recordSection.getLayoutParams();
        // The height is taken from the x of the display size, i.e. the display width. For example,
        // on a 1080x1920 display the record section becomes 1080 pixels tall.
        layoutParams.height = CommonApplication.getInstance().getDisplaySize().x;
        recordSection.setLayoutParams(layoutParams);

        setVisibility(View.GONE);
    }

    public boolean hasBeenShown() {
        return Preferences.getInstance().getBoolean("FL_ONBOARDING_SHOWN");
    }

    public void showUntilClicked(final View.OnClickListener listener) {
        setVisibility(View.VISIBLE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisibility(View.GONE);
                // The flag is written only on a tap, so a tip that was shown but never tapped
                // still reads as not shown.
                Preferences.getInstance().setBoolean("FL_ONBOARDING_SHOWN",
                        true);
                // The caller's listener is optional and receives this tip view as the clicked
                // view.
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
    }
}
