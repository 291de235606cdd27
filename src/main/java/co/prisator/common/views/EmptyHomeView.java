/*
 * Inflates one fixed layout into itself when constructed and has no further behavior; the two
 * shorter constructors both reach the three-argument one.
 */
package co.prisator.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import co.prisator.common.R;

public class EmptyHomeView extends LinearLayout {

    public EmptyHomeView(final Context context) {
        this(context, null);
    }

    public EmptyHomeView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyHomeView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated layout is added as content of this
        // LinearLayout.
        inflater.inflate(R.layout.view_empty_home, this, true);
    }

}
