package co.prisator.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command's runner (scripts/start.sh): starts the REST stand-in, launches the app under
 * Robolectric from its launcher entry, lets it run until its screen settles, prints the texts on
 * screen and writes a PNG of it to target/screens/. Then it taps each view named in the system
 * property start.taps (resource names; "name:millis" presses and holds), printing and capturing
 * the screen after each. It fails, and the command exits non-zero, when the app crashes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        RestServer server = RestServer.start();
        try {
            AppDevice device = new AppDevice();
            device.launch();
            device.settle(30000);
            report(device, 0, "start");
            int step = 0;
            for (String tap : System.getProperty("start.taps", "").trim().split("\\s+")) {
                if (tap.isEmpty()) {
                    continue;
                }
                String[] parts = tap.split(":");
                device.tap(parts[0], parts.length > 1 ? Long.parseLong(parts[1]) : 50);
                device.settle(30000);
                report(device, ++step, parts[0]);
            }
        } finally {
            server.stop();
        }
    }

    private static void report(AppDevice device, int step, String name) throws Exception {
        File png = new File("target/screens", String.format("%02d-%s.png", step, name));
        device.screenshot(png);
        System.out.println("== " + name + ": " + device.current().getClass().getSimpleName() + " (" + png + ")");
        for (String text : device.texts()) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        String toast = device.newToast();
        if (toast != null) {
            System.out.println("   toast: " + toast);
        }
    }
}
