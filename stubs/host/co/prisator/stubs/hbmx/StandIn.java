package co.prisator.stubs.hbmx;

import co.prisator.hbmx.AppCallbackIntf;
import co.prisator.hbmx.Error;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.PlatformCallbackIntf;
import co.prisator.hbmx.RunnableIntf;

import java.util.HashMap;

/**
 * Stand-in for the absent native library hbmx_android: what it keeps from the app's
 * registrations (the platform services and the app callbacks), and helpers the other stand-in
 * classes share. Threads, main-thread posts, temp files and HTTP all go through the platform
 * services, as they would from the native library.
 */
final class StandIn {

    static volatile PlatformCallbackIntf platform;
    static volatile AppCallbackIntf app;

    private StandIn() {
    }

    /** A named task for the platform's threads, queues, main-thread posts and GL view. */
    static RunnableIntf task(final String name, final Runnable body) {
        return new RunnableIntf() {
            @Override
            public void run() {
                body.run();
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    static void runOnMain(String name, Runnable body) {
        platform.runOnMain(task(name, body));
    }

    static Error error(ErrorCode code, String message) {
        return new Error(code, message, "hbmx", 0, new HashMap<String, String>());
    }

    static void log(LogLevel level, String file, String function, String message) {
        if (app != null) {
            app.logPrint(level, file, 0, function, message);
        }
    }
}
