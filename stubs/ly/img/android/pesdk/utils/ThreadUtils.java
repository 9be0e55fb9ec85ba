// Stand-in for the host SDK's runtime class ThreadUtils: only the members that the generated code
// calls. One long-lived thread stands in for the device's main thread.
package ly.img.android.pesdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {
  public interface MainThreadRunnable {
    void run();
  }

  private static final ExecutorService MAIN_THREAD = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "MainThread");
    thread.setDaemon(true);
    return thread;
  });

  public static void runOnMainThread(MainThreadRunnable runnable) {
    MAIN_THREAD.execute(runnable::run);
  }
}
