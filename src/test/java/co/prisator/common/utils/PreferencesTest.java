/*
 * Adds a startup alert, then has Preferences.init build a new instance over the application. It
 * expects StartupAlertManager to read back exactly that one entry, so the stored list outlives the
 * instance.
 */
package co.prisator.common.utils;

import static org.junit.Assert.assertEquals;

import co.prisator.common.StartupAlertManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void storedListIsReadBackByANewInstance() {
        StartupAlertManager.addStartupAlert("update ready");

        Preferences.init(RuntimeEnvironment.getApplication());

        assertEquals(Collections.singletonList("update ready"), StartupAlertManager.getStartupAlerts());
    }
}
