// Stand-in for the Crashlytics SDK's crash listener (not served here); the stand-in never reports a crash.
package com.crashlytics.android;

public interface CrashlyticsListener {

    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
