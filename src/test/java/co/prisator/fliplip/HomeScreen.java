package co.prisator.fliplip;

import static org.robolectric.Shadows.shadowOf;

import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.stubs.AppDevice;

/** Reaches the home screen as a first run does: launcher, welcome, "get started". */
public final class HomeScreen {
    private HomeScreen() {
    }

    public static FLHomeActivity open(AppDevice device) {
        if (device.current() == null) {
            device.launch();
        }
        device.settle(10000);
        device.tap("fl_activity_welcome_get_started", 50);
        device.settle(10000);
        return (FLHomeActivity) device.current();
    }

    /** Opens the current screen's options menu and picks the item, as a tap in the overflow does. */
    public static void pickMenuItem(AppDevice device, int itemId) {
        if (!shadowOf(device.current()).getOptionsMenu().performIdentifierAction(itemId, 0)) {
            throw new AssertionError("No menu item " + itemId);
        }
        device.run(200);
    }

    /** From the home screen: the first-run tip tapped away, then two seconds held on record. */
    public static FLHomeActivity record(AppDevice device) {
        FLHomeActivity home = open(device);
        device.tap("fl_activity_home_tip", 50);
        device.tap("activity_home_record", 2000);
        device.settle(10000);
        return home;
    }
}
