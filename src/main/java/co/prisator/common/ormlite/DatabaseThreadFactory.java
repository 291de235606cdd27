/*
 * Names each new thread "Database Worker #n", with n taken from an atomic counter starting at 1.
 */
package co.prisator.common.ormlite;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class DatabaseThreadFactory implements ThreadFactory {
    private final AtomicInteger mCount = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, "Database Worker #" + this.mCount.getAndIncrement());
    }
}
