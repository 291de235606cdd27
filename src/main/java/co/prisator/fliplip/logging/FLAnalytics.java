/*
 * Maps app events to named tracker calls: app opens (split by whether they came from a reply), a
 * first-open event tracked once, crash reports flagged as ANR or not, and a timed record event
 * that recordStart opens and recordDone closes. Both record methods send the same four properties,
 * and recordDone adds the duration.
 */
package co.prisator.fliplip.logging;

import co.prisator.common.logging.Analytics;
import co.prisator.common.utils.AnalyticsUtils;

import java.util.HashMap;

public class FLAnalytics extends Analytics {



  /**
   * Casts the shared base-class instance, which works only when that instance was created as an
   * FLAnalytics; otherwise a ClassCastException is thrown.
   */
  public static FLAnalytics getInstance() {
    return (FLAnalytics) _instance;
  }


  /*
    SESSION OPEN EVENTS
   */
  @Override
  public void appOpen(boolean fromReply) {
    // first open is tracked only once
    _tracker.trackOnce("FIRST OPEN");
    if (fromReply) {
      _tracker.track("APP OPEN FROM REPLY");
    } else {
      _tracker.track("APP OPEN");
    }
  }

  public void recordStart(String videoEffectName, String audioEffectName, boolean isReply, boolean isGif) {
    HashMap<String, String> props = new HashMap<String, String>();
    props.put("VideoEffect", videoEffectName);
    props.put("AudioEffect", audioEffectName);
    props.put("Reply", Boolean.toString(isReply));
    props.put("Gif", Boolean.toString(isGif));
    // Starts a timed event that is later closed under this same name, by recordDone or by a
    // failure handler.
    _tracker.trackTimedEvent("RECORD START", props);
  }


  /*
    CRASH EVENTS
   */
  @Override
  public void crashDetected(boolean anr) {
    HashMap<String, String> props = new HashMap<String, String>();
    props.put("ANR", Boolean.toString(anr));
    _tracker.track("CRASH DETECTED", props);
  }

  public void recordDone(String videoEffectName, String audioEffectName, boolean isReply, boolean isGif, long durationMs) {
    HashMap<String, String> props = new HashMap<String, String>();
    props.put("VideoEffect", videoEffectName);
    props.put("AudioEffect", audioEffectName);
    props.put("Reply", Boolean.toString(isReply));
    props.put("Gif", Boolean.toString(isGif));
    // The duration is converted from milliseconds by AnalyticsUtils.toSeconds before it is sent.
    props.put("Duration", AnalyticsUtils.toSeconds(durationMs));
    _tracker.track("RECORD DONE", props);
    // The timed event is ended after RECORD DONE is tracked, and its name must match the one
    // recordStart used exactly.
    _tracker.endTimedEvent("RECORD START");
  }
}
