/*
 * Keeps a list of startup alert strings in Preferences under STARTUP_ALERTS, which is read,
 * appended to and written back whole.
 */
package co.prisator.common;

import co.prisator.common.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class StartupAlertManager {

  public static List<String> getStartupAlerts() {
    Object storedAlerts = Preferences.getInstance().getObject("STARTUP_ALERTS");
    if (storedAlerts == null) {
      return new ArrayList<String>();
    }
    return (List<String>) storedAlerts;
  }

  public static void clearStartupAlerts() {
    Preferences.getInstance().remove("STARTUP_ALERTS");
  }

  /**
   * Rewrites the whole list each time; with nothing stored it starts from a new empty list.
   */
  public static void addStartupAlert(String alertMessage) {
    List<String> storedAlerts = getStartupAlerts();
    storedAlerts.add(alertMessage);
    Preferences.getInstance().setObject("STARTUP_ALERTS", storedAlerts);
  }
}
