/*
 * Inflates a prompt layout into itself and fills a title, a body and an optional arrow from XML
 * attributes; the public setters can change each of these later. An empty or missing title or body
 * hides its text view. At most one of the two arrow views is shown: top center, bottom center, or
 * neither.
 */
package co.prisator.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.R;

public class OnboardingPromptView extends LinearLayout {

    public static enum ArrowLocation {
        None,
        TopCenter,
        BottomCenter
    }

    public OnboardingPromptView(final Context context) {
        this(context, null);
    }

    public OnboardingPromptView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnboardingPromptView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_onboarding_prompt, this, true);

        // Get the settings from xml
        ArrowLocation arrowLocation = ArrowLocation.None;
        String title = null;
        String body = null;
        // Settings are read from this view's styleable attributes with no default style, so a
        // missing attribute falls back to the defaults given below.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OnboardingPromptView, 0, 0);
        try {
            final int arrowLoc = a.getInteger(R.styleable.OnboardingPromptView_onboarding_arrowLocation, 0);
            // The integer is used as an ordinal: 0 (also the default when absent) is None, 1 is
            // TopCenter, 2 is BottomCenter; any other value throws ArrayIndexOutOfBoundsException.
            arrowLocation = ArrowLocation.values()[arrowLoc];
            title = a.getString(R.styleable.OnboardingPromptView_onboarding_title);
            body = a.getString(R.styleable.OnboardingPromptView_onboarding_body);
        } finally {
            // Done in finally so the TypedArray is returned even if reading an attribute throws.
            a.recycle();
        }

        // Apply to views
        setArrowLocation(arrowLocation);
        setTitle(title);
        setBody(body);
    }

    public void setTitle(final String title) {
        final TextView titleTextView = (TextView)findViewById(R.id.view_onboarding_prompt_title);
        // Null or empty hides the view with GONE, so it takes no space in the layout.
        if (title != null && !title.isEmpty()) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }
        else {
            titleTextView.setVisibility(View.GONE);
        }
    }

    public void setBody(final String body) {
        final TextView bodyTextView = (TextView)findViewById(R.id.view_onboarding_prompt_body);
        if (body != null && !body.isEmpty()) {
            bodyTextView.setVisibility(View.VISIBLE);
            bodyTextView.setText(body);
        }
        else {
            bodyTextView.setVisibility(View.GONE);
        }
    }

    public void setArrowLocation(final ArrowLocation arrowLocation) {

        // Both arrows are hidden first, so switching from one location to another never leaves two
        // arrows visible.
        findViewById(R.id.view_onboarding_prompt_arrow_top_center).setVisibility(View.GONE);
        findViewById(R.id.view_onboarding_prompt_arrow_bottom_center).setVisibility(View.GONE);

        switch (arrowLocation) {

            case TopCenter:
                findViewById(R.id.view_onboarding_prompt_arrow_top_center).setVisibility(View.VISIBLE);
                break;


            case BottomCenter:
                findViewById(R.id.view_onboarding_prompt_arrow_bottom_center).setVisibility(View.VISIBLE);
                break;

            // None leaves both arrows hidden.
            case None:
            default:
                break;
        }

    }

}
