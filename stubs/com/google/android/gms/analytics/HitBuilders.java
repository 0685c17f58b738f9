// Stand-in for Google Analytics' HitBuilders: each builder fills the hit map that a Tracker sends,
// under the Measurement Protocol's parameter names.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
  @SuppressWarnings("unchecked")
  static class HitBuilder<T extends HitBuilder<T>> {
    private final Map<String, String> hit = new HashMap<>();

    HitBuilder(String type) {
      hit.put("&t", type);
    }

    /**
     * This stub's set is package-private, takes any Object and stores it through String.valueOf,
     * unlike Google Analytics' HitBuilder, whose set(String, String) is public for any parameter.
     */
    T set(String key, Object value) {
      hit.put(key, String.valueOf(value));
      return (T) this;
    }

    public Map<String, String> build() {
      return new HashMap<>(hit);
    }
  }

  public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
    public ScreenViewBuilder() {
      super("screenview");
    }

    public ScreenViewBuilder setCustomDimension(int index, String dimension) {
      return set("&cd" + index, dimension);
    }
  }

  public static class EventBuilder extends HitBuilder<EventBuilder> {
    public EventBuilder() {
      super("event");
    }

    public EventBuilder setCategory(String category) {
      return set("&ec", category);
    }

    public EventBuilder setAction(String action) {
      return set("&ea", action);
    }

    public EventBuilder setLabel(String label) {
      return set("&el", label);
    }

    public EventBuilder setValue(long value) {
      return set("&ev", value);
    }
  }

  public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
    public ExceptionBuilder() {
      super("exception");
    }

    public ExceptionBuilder setDescription(String description) {
      return set("&exd", description);
    }

    public ExceptionBuilder setFatal(boolean fatal) {
      return set("&exf", fatal ? "1" : "0");
    }
  }

  public static class ItemBuilder extends HitBuilder<ItemBuilder> {
    public ItemBuilder() {
      super("item");
    }

    public ItemBuilder setTransactionId(String transactionId) {
      return set("&ti", transactionId);
    }

    public ItemBuilder setName(String name) {
      return set("&in", name);
    }

    public ItemBuilder setSku(String sku) {
      return set("&ic", sku);
    }

    public ItemBuilder setCategory(String category) {
      return set("&iv", category);
    }

    public ItemBuilder setPrice(double price) {
      return set("&ip", price);
    }

    public ItemBuilder setQuantity(long quantity) {
      return set("&iq", quantity);
    }

    public ItemBuilder setCurrencyCode(String currencyCode) {
      return set("&cu", currencyCode);
    }
  }

  public static class TimingBuilder extends HitBuilder<TimingBuilder> {
    public TimingBuilder() {
      super("timing");
    }

    public TimingBuilder setCategory(String category) {
      return set("&utc", category);
    }

    public TimingBuilder setLabel(String label) {
      return set("&utl", label);
    }

    public TimingBuilder setValue(long interval) {
      return set("&utt", interval);
    }

    public TimingBuilder setVariable(String variable) {
      return set("&utv", variable);
    }
  }

  public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
    public TransactionBuilder() {
      super("transaction");
    }

    public TransactionBuilder setTransactionId(String transactionId) {
      return set("&ti", transactionId);
    }

    public TransactionBuilder setAffiliation(String affiliation) {
      return set("&ta", affiliation);
    }

    public TransactionBuilder setRevenue(double revenue) {
      return set("&tr", revenue);
    }

    public TransactionBuilder setTax(double tax) {
      return set("&tt", tax);
    }

    public TransactionBuilder setCurrencyCode(String currencyCode) {
      return set("&cu", currencyCode);
    }
  }
}
