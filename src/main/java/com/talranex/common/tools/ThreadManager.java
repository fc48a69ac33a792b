package com.talranex.common.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared background executors: "cache" for short work of any kind (grows as needed),
 * "io" for network requests (four threads), and "file" for storage work, which runs one task at a
 * time in submission order.
 */
public class ThreadManager {

    private static ExecutorService sCache;
    private static ExecutorService sIO;
    private static ExecutorService sFile;

    public static synchronized ExecutorService getCache() {
        if (sCache == null) {
            sCache = Executors.newCachedThreadPool(new NamedFactory("cache"));
        }
        return sCache;
    }

    public static synchronized ExecutorService getIO() {
        if (sIO == null) {
            sIO = Executors.newFixedThreadPool(4, new NamedFactory("io"));
        }
        return sIO;
    }

    public static synchronized ExecutorService getFile() {
        if (sFile == null) {
            sFile = Executors.newSingleThreadExecutor(new NamedFactory("file"));
        }
        return sFile;
    }

    /**
     * Names the threads "<pool>-<n>" and makes them daemons, so a pending task never keeps the
     * process alive.
     */
    private static class NamedFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        NamedFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
