// Stand-in for the Needle threading library: not served; runs work on a real background thread or on the main looper.
package needle;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Needle {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "needle-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);

    private Needle() {}

    /** Runs each task on a pooled background thread. */
    public static Executor onBackgroundThread() {
        return BACKGROUND;
    }

    /** Posts each task to the main looper. */
    public static Executor onMainThread() {
        return MAIN;
    }
}
