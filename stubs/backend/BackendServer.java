// Replacement for the app's backend on loopback (the JDK's HTTP server): the user service
// (userservice/v1/: binarydata, check_for_restore, get_tables, addUserMilestone) and the store
// server (store/: skus, details, validate). It keeps what it is sent in memory and computes its
// answers from it; the store's SKUs and details come from store-products.json.
package backend;

import android.util.Base64;
import com.android.vending.billing.InAppBillingService;
import com.google.protobuf.InvalidProtocolBufferException;
import com.landelor.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
  /** A stored backup: the user data, its tables by name and row id, and when it was stored. */
  private static class Backup {
    User.UserDataProto userData = User.UserDataProto.getDefaultInstance();
    final Map<String, Map<String, User.TableRow>> tables = new LinkedHashMap<>();
    long time;
    long chatId;
  }

  private final HttpServer server;
  private final Map<String, Backup> backups = new LinkedHashMap<>();
  /** The milestones each user reached, by email. */
  public final Map<String, List<String>> milestones = new HashMap<>();

  public BackendServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/_ah/api/", this::handle);
    server.start();
  }

  /** The backend URL to set in the app. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/_ah/api/";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getRawPath().substring("/_ah/api/".length());
    Map<String, String> query = new HashMap<>();
    if (exchange.getRequestURI().getRawQuery() != null) {
      for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
      }
    }
    InputStream in = exchange.getRequestBody();
    if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    int status = 200;
    String reply;
    try {
      if (path.startsWith("store/")) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
          status = 401;
          reply = "{}";
        } else {
          reply = store(path.substring("store/".length()), new JSONObject(body));
        }
      } else {
        List<String> segments = new ArrayList<>();
        for (String segment : path.substring("userservice/v1/".length()).split("/")) {
          segments.add(URLDecoder.decode(segment, "UTF-8"));
        }
        reply = userService(segments, query, body);
      }
    } catch (JSONException | InvalidProtocolBufferException | RuntimeException e) {
      status = 400;
      reply = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private synchronized String userService(List<String> path, Map<String, String> query, String body)
      throws JSONException, InvalidProtocolBufferException {
    long now = System.currentTimeMillis();
    switch (path.get(0)) {
      case "binarydata": {
        // binarydata/{emailId}/{targetLang} or binarydata/{logId}/{emailId}/{targetLang}/...
        String email = path.size() == 3 ? path.get(1) : path.get(2);
        String language = path.size() == 3 ? path.get(2) : path.get(3);
        String key = email + "/" + language;
        Backup backup = backups.get(key);
        if (backup == null) {
          backup = new Backup();
          backup.chatId = backups.size() + 1;
          backups.put(key, backup);
        }
        User.UserDataProto sent = User.UserDataProto.parseFrom(
            Base64.decode(new JSONObject(body).getString("blob"), Base64.DEFAULT));
        for (User.Table table : sent.getTableList()) {
          Map<String, User.TableRow> rows = backup.tables.computeIfAbsent(table.getName(), name -> new LinkedHashMap<>());
          for (User.TableRow row : table.getRowList()) {
            rows.put(row.getRowId(), row);
          }
        }
        // A blob with tables is a backup; one without only asks for the rank of the score it sends.
        if (sent.getTableCount() > 0) {
          backup.userData = sent.toBuilder().clearTable().build();
          backup.time = now;
        }
        return new JSONObject().put("blob", encode(rank(language, backup, score(sent)).toByteArray()))
            .put("serverTimeMillis", String.valueOf(now)).toString();
      }
      case "check_for_restore": {
        Backup backup = backups.get(query.get("emailId") + "/" + query.get("targetLang"));
        boolean available = backup != null && backup.time > Long.parseLong(query.get("lastRestoreTime"));
        return new JSONObject().put("isAvailable", available).toString();
      }
      case "get_tables": {
        Backup backup = backups.get(query.get("emailId") + "/" + query.get("targetLang"));
        User.UserDataProto.Builder restored = backup == null
            ? User.UserDataProto.newBuilder() : backup.userData.toBuilder();
        if (backup != null) {
          for (Map.Entry<String, Map<String, User.TableRow>> table : backup.tables.entrySet()) {
            restored.addTable(User.Table.newBuilder().setName(table.getKey()).addAllRow(table.getValue().values()));
          }
        }
        return new JSONObject().put("blob", encode(restored.build().toByteArray()))
            .put("serverTimeMillis", String.valueOf(now)).toString();
      }
      case "addUserMilestone": {
        // addUserMilestone/{emailId}/{targetLang}/{sourceLang}/{osVersion}/{appVersion}/{milestones}/...
        milestones.computeIfAbsent(path.get(1), email -> new ArrayList<>())
            .addAll(List.of(path.get(6).split(",")));
        return "{}";
      }
      default:
        throw new IllegalArgumentException("Unknown request " + path);
    }
  }

  /** The rank of the user's score among the other stored users of the language: now, and at each next 10 points. */
  private User.UserRank rank(String language, Backup user, int score) {
    List<Integer> others = new ArrayList<>();
    for (Map.Entry<String, Backup> backup : backups.entrySet()) {
      if (backup.getValue() != user && backup.getKey().endsWith("/" + language)) {
        others.add(score(backup.getValue().userData));
      }
    }
    User.UserRank.Builder rank = User.UserRank.newBuilder().setCurrentScore(score)
        .setCurrentRank(rankAt(score, others)).setChatId(user.chatId);
    for (int step = 10; rankAt(score + step - 10, others) > 1; step += 10) {
      rank.addScoreRank(rankAt(score + step, others));
    }
    return rank.build();
  }

  private static int rankAt(int score, List<Integer> others) {
    int rank = 1;
    for (int other : others) {
      if (other > score) {
        rank++;
      }
    }
    return rank;
  }

  private static int score(User.UserDataProto userData) {
    int score = 0;
    for (User.ScoreEntry game : userData.getGameScoreList()) {
      score += game.getScore();
    }
    return score;
  }

  private static String encode(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private String store(String request, JSONObject body) throws JSONException {
    JSONArray products = InAppBillingService.products();
    JSONObject reply = new JSONObject();
    switch (request) {
      case "skus": {
        JSONArray skus = new JSONArray();
        List<String> discounted = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
          JSONObject discount = products.getJSONObject(i).optJSONObject("discount");
          if (discount != null) {
            discounted.add(discount.getString("productId"));
          }
        }
        for (int i = 0; i < products.length(); i++) {
          JSONObject product = products.getJSONObject(i);
          JSONObject discount = product.optJSONObject("discount");
          if (discounted.contains(product.getString("productId"))) {
            continue;
          }
          if (discount != null && !LocalDate.parse(discount.getString("validTill")).isBefore(LocalDate.now())) {
            skus.put(product.getString("productId") + ":" + discount.getString("productId") + ":" + discount.getString("validTill"));
          } else {
            skus.put(product.getString("productId"));
          }
        }
        return reply.put("skus", skus).toString();
      }
      case "details":
        for (int i = 0; i < products.length(); i++) {
          JSONObject product = products.getJSONObject(i);
          if (body.has(product.getString("productId"))) {
            reply.put(product.getString("productId"), product.getString("details"));
          }
        }
        return reply.toString();
      case "validate": {
        boolean known = false;
        for (int i = 0; i < products.length(); i++) {
          known |= products.getJSONObject(i).getString("productId").equals(body.getString("sku"));
        }
        return reply.put("valid", known && !body.optString("orderId").isEmpty()).toString();
      }
      default:
        throw new IllegalArgumentException("Unknown request " + request);
    }
  }
}
