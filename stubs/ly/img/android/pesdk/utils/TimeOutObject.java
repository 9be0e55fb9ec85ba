// Stand-in for the host SDK's runtime class TimeOutObject: only the members that the generated
// code calls.
package ly.img.android.pesdk.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimeOutObject<T> {
  public interface Callback<T> {
    void onTimeOut(T object);
  }

  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "TimeOutObject");
    thread.setDaemon(true);
    return thread;
  });

  private Callback<T> callback;
  private ScheduledFuture<?> pending;

  public TimeOutObject<T> setCallback(Callback<T> callback) {
    this.callback = callback;
    return this;
  }

  /** Restarts the wait: the callback runs once, millis after the last call. */
  public synchronized void setTimeOut(int millis, T object) {
    if (pending != null) {
      pending.cancel(false);
    }
    pending = TIMER.schedule(() -> callback.onTimeOut(object), millis, TimeUnit.MILLISECONDS);
  }
}
