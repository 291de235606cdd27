/*
 * Builds and shows themed alert and confirm dialogs whose title, icon and message go into a custom
 * inflated layout instead of the stock AlertDialog areas. The constructor inflates that layout and
 * keeps references to its views. The overridden setters write into those views and fall back to
 * the stock builder whenever a view is missing. The static helpers find an activity, usually the
 * application's current one, choose button labels from string resources, and all end in showAlert
 * or showConfirm, which build, show and return the dialog, or return null when no activity is
 * available. Alerts that carry a UserError are also logged and sent to analytics.
 */
package co.prisator.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.errors.UserError;
import co.prisator.common.logging.Analytics;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogBuilder extends AlertDialog.Builder {

    //*********************************************************************
    // Private Constants
    //*********************************************************************

    private static final Logger Log = LoggerFactory.getLogger(DialogBuilder.class);


    //*********************************************************************
    // Private Members
    //*********************************************************************

    private ImageView _icon;
    /**
     * These view references stay null when inflation fails or the layout lacks the id, and every
     * setter checks them before falling back to the superclass.
     */
    private TextView _title;
    private View _titleLayout;
    private TextView _message;
    private View _divider;


    //*********************************************************************
    // Lifecycle
    //*********************************************************************

    public DialogBuilder(Context context) {
        super(context);

        // Any throwable during inflation is only logged, which leaves the builder usable as a
        // plain AlertDialog.Builder.
        try {
            View v = View.inflate(context, R.layout.dialog_content, null);
            // The inflated layout becomes the dialog's whole custom view, so a later setView call
            // replaces the custom title, icon and message.
            setView(v);

            _icon = (ImageView)v.findViewById(R.id.dialog_content_icon);
            _title = (TextView)v.findViewById(R.id.dialog_content_title);
            _titleLayout = v.findViewById(R.id.dialog_content_title_layout);
            _divider = v.findViewById(R.id.dialog_content_divider);
            _message = (TextView)v.findViewById(R.id.dialog_content_message);

            if (_titleLayout != null) {
                // The title area starts hidden and only setTitle reveals it, so a dialog without a
                // title has no empty header.
                _titleLayout.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            Log.warn("Failed to inflate view", e);
        }
    }


    //*********************************************************************
    // AlertDialog.Builder Overrides
    //*********************************************************************

    @Override
    public DialogBuilder setTitle(CharSequence text) {
        // The title layout is made visible only when a custom title view exists; otherwise the
        // text goes to the stock title bar.
        if (_title != null) {
            _title.setText(text);
            if (_titleLayout != null) {
                _titleLayout.setVisibility(View.VISIBLE);
            }
        } else {
            super.setTitle(text);
        }

        return this;
    }

    @Override
    public DialogBuilder setMessage(int resId) {
        // Both setMessage overloads and both setIcon overloads follow the same rule: they write
        // into the custom view when it was found and defer to the superclass otherwise.
        if (_message != null) {
            _message.setText(resId);
        } else {
            super.setMessage(resId);
        }

        return this;
    }

    @Override
    public DialogBuilder setMessage(CharSequence text) {
        if (_message != null) {
            _message.setText(text);
        } else {
            super.setMessage(text);
        }

        return this;
    }

    @Override
    public DialogBuilder setIcon(int res) {
        if (_icon != null) {
            _icon.setImageResource(res);
        } else {
            super.setIcon(res);
        }

        return this;
    }

    @Override
    public DialogBuilder setIcon(Drawable icon) {
        if (_icon != null) {
            _icon.setImageDrawable(icon);
        } else {
            super.setIcon(icon);
        }

        return this;
    }


    //*********************************************************************
    // Public Methods
    //*********************************************************************

    public static Dialog showAlert(
        Activity activity, String title, String body, String ok,
        String cancel, DialogInterface.OnClickListener okListener,
        DialogInterface.OnClickListener cancelListener,
        UserError error, Map<String, String> metaData) {

        // A null activity falls back to the application's current activity; if there is none,
        // nothing is logged or shown and null is returned.
        if (activity == null) {
            CommonApplication app =
                    CommonApplication.getInstance();
            activity = app.getCurrentActivity();
            if (activity == null) {
                return null;
            }
        }

        // The logged text is prefixed with the error class, so class Network with body "Timed out"
        // gives "Network: Timed out"; analytics receives the unprefixed title and body instead.
        String msg = "";
        if (error != null) {
            msg += error.getErrorClass() + ": ";
        }
        msg += body;

        // Only alerts that carry a UserError are logged and reported; plain alerts skip both.
        if (error != null) {
            Log.error(msg, error);

            // Log this to analytics
            Analytics.getInstance().errorAlert(title, body, metaData);
        }

        // Wrapping the activity applies the dialog theme to the inflated layout and the buttons.
        ContextThemeWrapper context =
            new ContextThemeWrapper(activity,
                                    R.style.MarcoPolo_Theme_Dialog);

        DialogBuilder builder = new DialogBuilder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(body);
        builder.setPositiveButton(ok, okListener);
        // A null cancel label gives a single-button alert.
        if (cancel != null) {
            builder.setNegativeButton(cancel, cancelListener);
        }
        // Together with the outside-touch setting below, this means neither the back key nor a tap
        // outside can dismiss the alert; only a button closes it.
        builder.setCancelable(false);
        AlertDialog alert = builder.show();
        // The owner is set after show because builder.show is what creates the AlertDialog
        // instance.
        alert.setOwnerActivity(activity);
        alert.setCanceledOnTouchOutside(false);
        return alert;
    }

    /**
     * Shows an OK-only alert with no error, listeners or metadata, and returns null when there is
     * no current activity.
     */
    public static Dialog showAlert(String title, String msg) {
        CommonApplication app =
                CommonApplication.getInstance();
        Activity activity = app.getCurrentActivity();
        if (activity != null) {
            String ok = activity.getString(R.string.common_ok);
            return DialogBuilder.showAlert(activity, title, msg, ok,
                                           null, null, null,
                                           null, null);
        }
        return null;
    }

    /**
     * Always uses the current activity. The OK label comes from resources, and a cancel button
     * appears only when cancelListener is non-null, which turns the alert into a confirmation.
     */
    public static Dialog showErrorAlert(UserError error, String title,
                                        String msg,
                                        DialogInterface.OnClickListener
                                            okListener,
                                        DialogInterface.OnClickListener
                                            cancelListener,
                                        Map<String, String> metaData) {
        CommonApplication app =
                CommonApplication.getInstance();
        Activity activity = app.getCurrentActivity();
        if (activity == null) {
            return null;
        }

        // Make an ok button
        String ok = activity.getString(R.string.common_ok);

        // If this is a confirm, make a cancel button
        String cancel = null;
        if (cancelListener != null) {
            cancel = activity.getString(R.string.common_cancel);
        }

        return DialogBuilder.showAlert(activity, title, msg, ok, cancel,
                                       okListener, cancelListener,
                                       error, metaData);
    }

    public static Dialog showErrorAlert(UserError error, String title,
                                        String msg,
                                        DialogInterface.OnClickListener
                                            okListener) {
        // Shorthand with no cancel button and no analytics metadata.
        return showErrorAlert(error, title, msg, okListener, null, null);
    }

    public static Dialog showErrorAlert(UserError error, String title,
                                        String msg) {
        // Shorthand with no listener, so tapping OK just closes the dialog.
        return showErrorAlert(error, title, msg, null);
    }

    public static Dialog showReportErrorAlert(
        UserError error, String title,
        String msg,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnClickListener cancelListener,
        Map<String, String> metaData) {

        CommonApplication app =
                CommonApplication.getInstance();
        Activity activity = app.getCurrentActivity();
        if (activity == null) {
            return null;
        }

        // Make a report button
        String ok =
            activity.getString(R.string.common_report_a_problem_all_caps);

        // Always offer a cancel button
        String cancel = activity.getString(R.string.common_cancel);

        // The report label goes on the positive button, so okListener is what runs when the user
        // chooses to report; a cancel button is always present.
        return DialogBuilder.showAlert(activity, title, msg, ok, cancel,
                                       okListener, cancelListener,
                                       error, metaData);
    }

    /**
     * Works like showAlert but with caller-chosen button labels and cancelability, no error
     * logging, and an optional EditText shown under the message.
     */
    public static Dialog showConfirm(String title, String msg,
                                     String okText, String cancelText,
                                     DialogInterface.OnClickListener
                                         okListener,
                                     DialogInterface.OnClickListener
                                         cancelListener, EditText input,
                                     boolean cancelable) {
        CommonApplication app =
                CommonApplication.getInstance();
        Activity activity = app.getCurrentActivity();
        if (activity == null) {
            return null;
        }

        ContextThemeWrapper context =
            new ContextThemeWrapper(activity,
                                    R.style.MarcoPolo_Theme_Dialog);

        DialogBuilder builder = new DialogBuilder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        if (input != null) {
            // The input goes below the message in the content view, which setView would replace.
            if (builder._message != null) {
                ((ViewGroup) builder._message.getParent()).addView(input);
            } else {
                // Without the custom layout, the input becomes the dialog's custom view instead.
                builder.setView(input);
            }
        }
        builder.setPositiveButton(okText, okListener);
        builder.setNegativeButton(cancelText, cancelListener);
        // This flag controls only dismissal by the back key; outside taps stay disabled below
        // either way.
        builder.setCancelable(cancelable);
        AlertDialog alert = builder.show();
        alert.setOwnerActivity(activity);
        alert.setCanceledOnTouchOutside(false);
        return alert;
    }

    public static Dialog showConfirm(String msg, String okText,
                                     String cancelText,
                                     DialogInterface.OnClickListener
                                         okListener,
                                     DialogInterface.OnClickListener
                                         cancelListener)
    {
        // Shows a confirm with no title and no input that the back key cannot dismiss.
        return DialogBuilder.showConfirm(null, msg, okText, cancelText,
                                         okListener, cancelListener, null,
                                         false);
    }
}
