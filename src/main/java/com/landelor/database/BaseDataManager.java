package com.landelor.database;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.landelor.AppContext;
import com.landelor.BackgroundExecutor;

/**
 * Base of the clients of the app's services: builds the service client against the app's
 * backend URL and runs its work in order, off the main thread.
 */
public abstract class BaseDataManager<T extends AbstractGoogleJsonClient> {
  protected final AppContext app;
  private final HttpTransport transport;
  protected T client;
  protected BackgroundExecutor taskQueue;
  /** The learner's chat id, as the service last gave it. */
  protected Long chatId;

  protected BaseDataManager(AppContext app, HttpTransport transport) {
    this.app = app;
    this.transport = transport;
  }

  protected abstract AbstractGoogleJsonClient.Builder createClientBuilder(
      HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer);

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
      AbstractGoogleJsonClient.Builder builder =
          createClientBuilder(transport, AndroidJsonFactory.getDefaultInstance(), null);
      if (!app.getBackendUrl().isEmpty()) {
        builder.setRootUrl(app.getBackendUrl());
      }
      client = (T) builder.build();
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
