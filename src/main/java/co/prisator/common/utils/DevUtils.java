/*
 * Asserts the current thread is the main thread, when assertions are enabled.
 */
package co.prisator.common.utils;

public class DevUtils {
    public static void AssertMainThread() throws AssertionError {
        assert ActivityUtils.isMainThread();
    }
}
