/*
 * Holds app-wide flow switches (recorder type, software encoder, filter override) and the list of
 * debug-only features, and maps those features onto options-menu items. Activities call
 * addFeatureMenuItems when the menu is created, updateFeatureMenuItems before each display, and
 * handleFeatureMenuItem on selection. All three match items to features by position: id 500 plus
 * the index in getFeatures(). Subclasses name the home activity and may extend the feature list.
 */
package co.prisator.common.activities;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import co.prisator.common.CommonApplication;
import co.prisator.common.devFeatures.FilterOverrideFeature;
import co.prisator.common.devFeatures.ForceSoftwareEncoderFeature;
import co.prisator.common.devFeatures.RecorderTypeFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FlowManager {

    private static final Logger Log = LoggerFactory.getLogger(FlowManager.class);

    //
    // State
    //

    private RecorderType _recorderType = RecorderType.DEFAULT;
    private boolean _preferStreamingPlayback = false;
    private boolean _forceSoftwareEncoder = false;
    private boolean _postNewVideoOnClose = false;
    private boolean _popArtFilterOverride = false;
    private boolean _forceSendToMessenger = false;



    //
    // Usage
    //

    public RecorderType recorderType() {
        return _recorderType;
    }

    public void setRecorderType(RecorderType value) {
        _recorderType = value;
    }

    public boolean forceSoftwareEncoder() {
        return _forceSoftwareEncoder;
    }

    public void setForceSoftwareEncoder(boolean value) {
        _forceSoftwareEncoder = value;
    }

    /**
     * When set, a simulated new-video broadcast is sent as an activity pauses.
     */
    public boolean postNewVideoOnClose() {
        return _postNewVideoOnClose;
    }

    public boolean popArtFilterOverride() {
        return _popArtFilterOverride;
    }

    public void setPopArtFilterOverride(boolean value) {
        _popArtFilterOverride = value;
    }

    public enum RecorderType {
        SURFACE,
        CALLBACK,
        DEFAULT,
    }

    /**
     * Each concrete flow supplies its home screen class.
     */
    public abstract Class<? extends FragmentActivity> getHomeActivity();

    //
    // Features
    //

    public static interface Feature {
        String getName();
        boolean isMenuItemEnabled();
        boolean isMenuItemChecked();
        boolean isMenuItemCheckable();
        void invoke(Activity sourceActivity);
    }

    // Overrides should add features by adding to an existing array
    public Feature[] getFeatures() {
        // Release builds get an empty array, so no feature items are added and every id lookup
        // returns null. A fresh array with fresh feature objects is built on every call.
        return CommonApplication.getEnvironment().isDebuggable() ?
                new Feature[] {
                        new ForceSoftwareEncoderFeature(),
                        new FilterOverrideFeature(),
                        new RecorderTypeFeature()
                } : new Feature[0];
    }

    protected Feature findFeatureById(int id) {
        // Example: id 501 gives index 1, FilterOverrideFeature in a debuggable build. Ids below
        // 500 or past the end, such as android.R.id.home, give null.
        int index = id - 500;
        return (index >= 0 && index < getFeatures().length) ? getFeatures()[index] : null;
    }

    //
    // Interaction with Menu
    //

    public boolean handleFeatureMenuItem(MenuItem item, Activity sourceActivity) {
        boolean didProcess = false;
        Feature feature = findFeatureById(item.getItemId());
        if (feature != null) {
            feature.invoke(sourceActivity);
            didProcess = true;
        }
        return didProcess;
    }

    public void addFeatureMenuItems(Menu menu) {
        // Feature menu item ids start at 500, in the order of getFeatures()
        int baseId = 500;

        int featureIndex = 0;
        for (Feature feature : getFeatures()) {
            // With three features this yields ids 500, 501 and 502. Because the id is also the
            // item's order, items appear in list order.
            addFeatureMenuItem(feature, menu, baseId + featureIndex++);
        }

    }

    protected void addFeatureMenuItem(Feature feature, Menu menu, int id) {
        Log.trace("adding feature " + feature.getName() + " as id " + id);

        // SHOW_AS_ACTION_NEVER keeps feature items in the overflow menu rather than on the bar.
        menu.add(Menu.NONE, id, id, feature.getName())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    public void updateFeatureMenuItems(Menu menu) {

        // Make check boxes accurately reflect feature state
        for(int i=0; i<menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Feature feature = findFeatureById(item.getItemId());
            if (feature != null) {
                item.setCheckable(feature.isMenuItemCheckable());
                item.setChecked(feature.isMenuItemChecked());
                item.setEnabled(feature.isMenuItemEnabled());
            }
        }
    }

}
