/*
 * Shows a dialog that lists installed apps able to receive a share of the given message type,
 * ordered by a coarse category ranking, and reports the tapped app through a callback. show()
 * queries the package manager with a send intent, drops apps ranked -1 or missing from the
 * optional whitelist, sorts the rest, and fills a list backed by AppAdapter. Ranks come from
 * substring matches of each package name against the category table. The dialog is sized to most
 * of the screen and dismisses itself before it invokes the callback.
 */
package co.prisator.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.utils.MessageType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessengerAppPicker extends AlertDialog {

    //*********************************************************************
    // Static Constants
    //*********************************************************************

    public static final Logger Log = LoggerFactory.getLogger(MessengerAppPicker.class);


    //*********************************************************************
    // Private Constants
    //*********************************************************************

    private static final Map<String,Integer> MESSENGER_APP_CATEGORIES =
        new HashMap<String,Integer>() {{
            // Bottom of list
            put("bluetooth", -1);
            // sortMessengerApps removes keys ranked -1 from the picker entirely rather than
            // placing them last.
            put("dropbox", -1);
            put("lastpass", -1);
            put("flipboard", -1);
            put("zxing", -1);  // QR codes
            put("superbeam", -1);
            put("wifi", -1);
            put("translate", -1);
            put("paypal", -1);

            // Text messages
            put("gosms", size() + 100);
            // Each rank is its group's base plus the number of entries already in the map, so
            // earlier keys in a group rank lower: the nine -1 entries make gosms 109, handcent 110
            // and .sms 113, whatsapp starts at 214, and .notes ends at 631.
            put("handcent", size() + 100);
            put(".vzmsgs", size() + 100);
            put(".mms", size() + 100);
            put(".sms", size() + 100);

            // Messengers
            put("whatsapp", size() + 200);
            put("kik", size() + 200);
            put(".sgiggle.", size() + 200); // Tango
            put(".naver.line.", size() + 200);
            put("viber", size() + 200);
            put("kakao", size() + 200);
            put("facebook.orca", size() + 200);
            put("avocado", size() + 200);
            put("skype", size() + 200);
            put("talk", size() + 200);
            put("hipchat", size() + 200);

            // Mail
            put("android.gm", size() + 300);
            put("mail", size() + 300);

            // Social media
            put("facebook.katana", size() + 400);
            put("twitter", size() + 400);
            put(".plus", size() + 400);
            put("friendstream", size() + 400);

            // Default
            put(".notes", size() + 600);
    }};


    //*********************************************************************
    // Types
    //*********************************************************************

    public interface MessengerPickerCallback {
        /**
         * Receives the tapped app's ResolveInfo after the picker has been dismissed.
         */
        public void messengerPicked(ResolveInfo app);
    }


    //*********************************************************************
    // Public Members
    //*********************************************************************

    MessengerPickerCallback _callback;


    //*********************************************************************
    // Private Members
    //*********************************************************************

    private MessageType _type;
    /**
     * Optional text shown above the list; null hides the message view.
     */
    private String _prompt;
    /**
     * Substrings that a package name must contain for the app to be listed; null lists every app
     * that isn't ranked -1.
     */
    private String[] _whitelist;


    //*********************************************************************
    // AlertDialog Overrides
    //*********************************************************************

    @Override
    public void show() {
        // The query intent decides which apps appear: only activities that accept ACTION_SEND for
        // the current MIME type.
        final Intent intent = buildQueryIntent();
        final ArrayAdapter<ResolveInfo> adapter = new AppAdapter(getContext());
        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, 0);
        // Filtering and sorting change the returned list in place before it is handed to the
        // adapter.
        sortMessengerApps(list, _whitelist);
        adapter.addAll(list);

        final View v = View.inflate(getContext(), R.layout.dialog_app_chooser, null);
        TextView msg = (TextView)v.findViewById(R.id.dialog_app_chooser_msg);
        if (_prompt == null) {
            msg.setVisibility(View.GONE);
        } else {
            msg.setVisibility(View.VISIBLE);
            msg.setText(_prompt);
        }

        final ListView appList = (ListView)v.findViewById(R.id.dialog_app_chooser_list);
        appList.setAdapter(adapter);
        appList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Show
        setView(v);
        try {
            // The click listener and the window size are applied only after show succeeds; on
            // BadTokenException neither is set and the error is only logged.
            super.show();
            appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Close the picker and report the chosen app
                    dismiss();
                    ResolveInfo info = adapter.getItem(position);
                    _callback.messengerPicked(info);
                }
            });
            // We want the dialog to fill most of the screen.
            Point displaySize = CommonApplication.getInstance().getDisplaySize();
            // Sizes the window to 90% of the display width and 80% of its height; a 1080 by 1920
            // display gives 972 by 1536, truncated to int.
            getWindow().setLayout((int) (displaySize.x * 0.90), (int) (displaySize.y * 0.80));
            // Only an Activity context can become the owner; any other context leaves the owner
            // unset.
            if (getContext() instanceof Activity) {
                setOwnerActivity((Activity)getContext());
            }
        } catch (WindowManager.BadTokenException e) {
            // This really shouldn't happen, but if it does catch the issue.
            Log.error("Unable to show messenger app picker", e);
        }
    }


    //*********************************************************************
    // Private Methods
    //*********************************************************************

    private Intent buildQueryIntent() {
        // The extra text is fixed; only the type, taken from the message type's MIME type, narrows
        // the query.
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "query message");
        sendIntent.setType(_type._mimeType);
        return sendIntent;
    }

    private void sortMessengerApps(List<ResolveInfo> apps, String[] whitelist) {
        // Remove any apps that have a -1 category as those aren't good
        // choices.
        Iterator<ResolveInfo> iterator = apps.iterator();
        while (iterator.hasNext()) {
            ResolveInfo info = iterator.next();
            // The computed rank overwrites the ResolveInfo's own priority field, which the
            // comparator below then reads.
            info.priority = getPriority(info.activityInfo.applicationInfo.packageName);
            // An empty whitelist array removes every app, because no entry can match.
            if (info.priority == -1 || whiteListed(whitelist, info.activityInfo.applicationInfo.packageName) == false) {
                iterator.remove();
            }
        }

        // Sorts by ascending rank, so lower values come first; Collections.sort is stable, so apps
        // with equal ranks keep the package manager's order.
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                return ((lhs.priority < rhs.priority) ? -1 : ((lhs.priority == rhs.priority) ? 0 : 1));
            }
        });
    }

    /**
     * if whitelist is null, then return true, otherwise return true if the packagename contains one of the elements of (whitelist)
     */
    private boolean whiteListed(String[] whitelist, String packagename) {
        // Matching here is case-sensitive, while getPriority lowercases the name before matching.
        boolean keep = true;
        if (whitelist != null) {
            keep = false;
            for (String iter : whitelist) {
                if (packagename.contains(iter)) {
                    keep = true;
                    break;
                }
            }
        }
        return keep;
    }

    private int getPriority(String packagename) {
        // A package that matches no key gets 600.
        int rank = 600; // this should match the category for default, so make sure to change both
        // The first matching key wins, and HashMap iteration order is unspecified, so a name that
        // contains several keys may get the rank of any one of them.
        for (String key : MESSENGER_APP_CATEGORIES.keySet()) {
            if (packagename.toLowerCase(Locale.US).contains(key)) {
                rank = MESSENGER_APP_CATEGORIES.get(key);
                break;
            }
        }
        return rank;
    }


    //*********************************************************************
    // Lifecycle
    //*********************************************************************

    protected MessengerAppPicker(Context context, MessageType type) {
        // The MIME type of this message type drives the app query in show().
        super(context);
        _type = type;
    }


    //*********************************************************************
    // Internal Classes
    //*********************************************************************

    private class AppAdapter extends ArrayAdapter<ResolveInfo> {

        private final PackageManager _pm;

        public AppAdapter(Context context) {
            super(context, R.layout.adapter_invite_friends_app);

            // Kept for loading each row's icon and label.
            _pm = context.getPackageManager();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new one otherwise.
            if (convertView == null) {
                Context context = getContext();
                convertView = View.inflate(context, R.layout.adapter_invite_friends_app, null);
            }

            ResolveInfo app = getItem(position);
            ImageView icon = (ImageView)convertView.findViewById(R.id.adapter_invite_friends_app_icon);
            try {
                // A missing icon resource hides the icon but keeps its space, since an INVISIBLE
                // view still takes part in layout, which keeps the rows aligned.
                Drawable resource = app.activityInfo.applicationInfo.loadIcon(_pm);
                icon.setImageDrawable(resource);
                icon.setVisibility(View.VISIBLE);
            } catch (Resources.NotFoundException e) {
                // Hide the icon if we can't get one.
                icon.setVisibility(View.INVISIBLE);
            }
            ((TextView)convertView.findViewById(R.id.adapter_invite_friends_app_name)).setText(app.loadLabel(_pm));
            return convertView;
        }
    }
}
