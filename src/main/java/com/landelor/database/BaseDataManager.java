package com.landelor.database;

import com.google.a.a.d.w;
import com.google.a.a.e.c_2;
import com.landelor.AppContext;
import com.landelor.BackgroundExecutor;

/**
 * Base of the clients of the app's services: builds the service client against the app's
 * backend URL and runs its work in order, off the main thread.
 */
public abstract class BaseDataManager<T extends com.google.a.a.c.e.a.a_2> {
  protected final AppContext app;
  private final w transport;
  protected T client;
  protected BackgroundExecutor taskQueue;
  /** The learner's chat id, as the service last gave it. */
  protected Long chatId;

  protected BaseDataManager(AppContext app, w transport) {
    this.app = app;
    this.transport = transport;
  }

  protected abstract com.google.a.a.c.e.a.a_2.a_3 createClientBuilder(
      w transport, c_2 jsonFactory, com.google.a.a.d.r initializer);

  public Long getChatId() {
    return chatId;
  }

  /** The signed-in account's email, as the settings keep it, or null. */
  protected String getAccountEmail(boolean forRequest) {
    return app.getSettings().getEmail();
  }

  /** Starts the task queue and builds the client, where not done yet. */
  @SuppressWarnings("unchecked")
  public void refresh() {
    if (taskQueue == null) {
      taskQueue = new BackgroundExecutor();
    }
    if (client == null) {
      com.google.a.a.c.e.a.a_2.a_3 builder = createClientBuilder(transport, new c_2(), null);
      if (!app.getBackendUrl().isEmpty()) {
        builder.d(app.getBackendUrl());
      }
      client = (T) builder.b();
    }
  }

  /** Stops the task queue after the work queued so far. */
  public void release() {
    if (taskQueue != null) {
      taskQueue.shutdown();
      taskQueue = null;
    }
  }
}
