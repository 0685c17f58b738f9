package com.landelor;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import backend.BackendServer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/** Lets the main looper and background work of a test run to their end; starts the backend. */
public final class Settle {
  private Settle() {
  }

  public static void settle(ExecutorService... executors) throws Exception {
    for (int round = 0; round < 10; round++) {
      for (ExecutorService executor : executors) {
        executor.submit(() -> { }).get();
      }
      FutureTask<Void> asyncTasksDone = new FutureTask<>(() -> null);
      AsyncTask.SERIAL_EXECUTOR.execute(asyncTasksDone);
      asyncTasksDone.get();
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  /** Starts the replacement backend and points the app's backend URL setting at it. */
  public static BackendServer startBackend(LearnApplication app) throws Exception {
    BackendServer backend = new BackendServer();
    app.settings.prefs.edit().putString("backend_url", backend.url()).commit();
    return backend;
  }
}
