// Stand-in for Google Analytics' HitBuilders (obfuscated names): each builder fills the hit map
// that a Tracker sends, under the Measurement Protocol's parameter names.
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

    T set(String key, Object value) {
      hit.put(key, String.valueOf(value));
      return (T) this;
    }

    /** build */
    public Map<String, String> a() {
      return new HashMap<>(hit);
    }
  }

  /** ScreenViewBuilder */
  public static class a_2 extends HitBuilder<a_2> {
    public a_2() {
      super("screenview");
    }

    /** setCustomDimension */
    public a_2 a(int index, String dimension) {
      return set("&cd" + index, dimension);
    }
  }

  /** EventBuilder */
  public static class b extends HitBuilder<b> {
    public b() {
      super("event");
    }

    public b a(String category) {
      return set("&ec", category);
    }

    public b b(String action) {
      return set("&ea", action);
    }

    public b c(String label) {
      return set("&el", label);
    }

    public b a(long value) {
      return set("&ev", value);
    }
  }

  /** ExceptionBuilder */
  public static class c extends HitBuilder<c> {
    public c() {
      super("exception");
    }

    public c a(String description) {
      return set("&exd", description);
    }

    public c a(boolean fatal) {
      return set("&exf", fatal ? "1" : "0");
    }
  }

  /** ItemBuilder */
  public static class e extends HitBuilder<e> {
    public e() {
      super("item");
    }

    public e a(String transactionId) {
      return set("&ti", transactionId);
    }

    public e b(String name) {
      return set("&in", name);
    }

    public e c(String sku) {
      return set("&ic", sku);
    }

    public e d(String category) {
      return set("&iv", category);
    }

    public e a(double price) {
      return set("&ip", price);
    }

    public e a(long quantity) {
      return set("&iq", quantity);
    }

    public e e(String currencyCode) {
      return set("&cu", currencyCode);
    }
  }

  /** TimingBuilder */
  public static class f extends HitBuilder<f> {
    public f() {
      super("timing");
    }

    public f b(String category) {
      return set("&utc", category);
    }

    public f c(String label) {
      return set("&utl", label);
    }

    public f a(long interval) {
      return set("&utt", interval);
    }

    public f a(String variable) {
      return set("&utv", variable);
    }
  }

  /** TransactionBuilder */
  public static class g extends HitBuilder<g> {
    public g() {
      super("transaction");
    }

    public g a(String transactionId) {
      return set("&ti", transactionId);
    }

    public g b(String affiliation) {
      return set("&ta", affiliation);
    }

    public g a(double revenue) {
      return set("&tr", revenue);
    }

    public g b(double tax) {
      return set("&tt", tax);
    }

    public g c(String currencyCode) {
      return set("&cu", currencyCode);
    }
  }
}
