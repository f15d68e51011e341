// One request to the back-office stand-in: method, query parameters and body, with checked accessors.
package stubs.backoffice;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Req {
  final String method;
  final Map<String, String> q = new HashMap<>();
  final String body;

  Req(HttpExchange ex) throws IOException {
    method = ex.getRequestMethod();
    form(ex.getRequestURI().getRawQuery(), q);
    body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
  }

  static Map<String, String> form(String raw, Map<String, String> into) {
    if (raw != null) for (String p : raw.split("&")) {
      int i = p.indexOf('=');
      if (!p.isEmpty()) into.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
    }
    return into;
  }

  /** A query parameter, null when absent or empty. */
  String s(String k) {
    String v = q.get(k);
    return v == null || v.isEmpty() ? null : v;
  }

  String need(String k) {
    if (s(k) == null) throw Fail.bad("Missing parameter " + k);
    return s(k);
  }

  /** An int parameter; without a default it is required. */
  int i(String k, Integer def) {
    try {
      return s(k) == null && def != null ? def : Integer.parseInt(need(k).trim());
    } catch (NumberFormatException e) {
      throw Fail.bad("Invalid " + k + " " + s(k));
    }
  }

  /** "pt" or "en": content is Portuguese, and English for any other language. */
  String lang() {
    return s("lang") == null || s("lang").startsWith("pt") ? "pt" : "en";
  }

  JsonObject json() {
    try {
      JsonElement e = new JsonParser().parse(body);
      if (e.isJsonObject() || e.isJsonNull()) return e.isJsonNull() ? new JsonObject() : e.getAsJsonObject();
    } catch (JsonParseException e) {
      throw Fail.bad("Invalid JSON body");
    }
    throw Fail.bad("A JSON object was expected");
  }

  /** A member by name in any case (the app sends "user_id", "USER_ID" and "User_id"); null when absent or null. */
  static JsonElement get(JsonObject o, String k) {
    for (Map.Entry<String, JsonElement> e : o.entrySet())
      if (e.getKey().equalsIgnoreCase(k) && !e.getValue().isJsonNull()) return e.getValue();
    return null;
  }

  static String str(JsonObject o, String k) {
    return get(o, k) == null ? null : get(o, k).getAsString();
  }

  static int num(JsonObject o, String k) {
    try {
      return get(o, k).getAsInt();
    } catch (RuntimeException e) {
      throw Fail.bad("Missing or invalid " + k);
    }
  }
}
