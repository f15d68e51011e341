// Stand-in for the organiser's back office: its REST API under /api/, the images it links to, and small YouTube and Twitter look-alikes.
package stubs.backoffice;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.backoffice.Store.o;

public final class BackOfficeServer {
  private static final long TOKEN_TTL = 3_600_000L;
  private static final String SYNC = "classification/getupdatesanddeletes";
  private final HttpServer http;
  private final Store store;
  private final Community community;
  private final External external;
  private final Map<String, Long> tokens = new HashMap<>();

  /** Listens on 127.0.0.1 only; port 0 takes any free port. */
  public static BackOfficeServer start(int port) {
    try {
      return new BackOfficeServer(port);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private BackOfficeServer(int port) throws IOException {
    System.setProperty("java.awt.headless", "true");
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    try (InputStream in = BackOfficeServer.class.getResourceAsStream("/stubs/backoffice-seed.json")) {
      store = new Store(new String(in.readAllBytes(), UTF_8), "http://" + System.getProperty("backoffice.host", "localhost") + ":" + port());
    }
    community = new Community(store);
    external = new External(store);
    http.createContext("/", this::handle);
    http.start();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  public static void main(String[] args) {
    BackOfficeServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backoffice.port", 18080));
    System.out.println("Back-office stand-in listening on " + s.store.base + "/api/");
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
    int code = 200;
    byte[] body;
    try {
      Req r = new Req(ex);
      Object out;
      synchronized (store) {
        if (path.startsWith("/api/")) out = api(r, ex.getRequestHeaders().getFirst("Authorization"), path.substring(5));
        else if (path.startsWith("/files/")) out = external.file(path.substring(7));
        else if (path.equals("/youtube/v3/search")) out = external.youtube(r);
        else if (path.equals("/twitter/1.1/statuses/user_timeline.json")) out = external.twitter(r);
        else if (path.startsWith("/admin/")) out = admin(r, path.substring(7));
        else throw Fail.none("Not found: " + path);
      }
      if (out instanceof byte[]) type = path.endsWith(".png") ? "image/png" : "image/jpeg";
      body = out instanceof byte[] ? (byte[]) out : out == null ? new byte[0] : Store.GSON.toJson(out).getBytes(UTF_8);
    } catch (Fail f) {
      code = f.code;
      body = f.body.getBytes(UTF_8);
      if (!f.body.startsWith("{")) type = "text/plain; charset=utf-8";
    } catch (RuntimeException e) {
      e.printStackTrace();
      code = 500;
      body = Fail.msg("An error has occurred: " + e).getBytes(UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) ex.getResponseBody().write(body);
    ex.close();
  }

  /** Test hooks: delete a row so that the next sync lists its id, approve a comment, forget every token, set a parameter (no value: null), set the app versions (min, latest). */
  private Object admin(Req r, String op) {
    if (op.equals("revoke")) tokens.clear();
    else if (op.equals("versions")) for (String k : new String[]{"min", "latest"}) store.seed.getAsJsonObject("versions").addProperty(k, r.i(k, null));
    else if (op.equals("delete")) {
      String table = r.need("entity").toLowerCase(Locale.ROOT).replace("agenda", "calendar").replace("poi", "interestpoint");
      if (!store.delete(table, r.i("id", null))) throw Fail.none("No " + table + " with id " + r.s("id"));
    } else if (op.equals("param")) {
      store.seed.getAsJsonObject("params").add(r.need("name"), r.s("value") == null ? JsonNull.INSTANCE : new JsonPrimitive(r.s("value")));
    } else if (op.equals("approve") && store.comments.containsKey(r.i("comment", null))) {
      JsonObject c = store.comments.get(r.i("comment", null));
      c.addProperty("APPROVED", true);
      store.touch(store.table(c.get("_t").getAsString()).get(c.get("ITEM_ID").getAsInt()));
    } else throw Fail.none("Unknown operation or comment");
    return null;
  }

  private Object api(Req r, String auth, String rest) {
    String path = rest.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
    if (path.matches(".*/\\d+")) {
      if (!path.endsWith("/" + store.event)) throw Fail.none("Unknown event");
      path = path.substring(0, path.lastIndexOf('/'));
    }
    String key = r.method + " " + path;
    if (key.equals("POST security/token")) return token(r);
    Long until = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
    if (until == null || until < System.currentTimeMillis()) throw new Fail(401, Fail.msg("Authorization has been denied for this request."));
    if (key.startsWith("GET " + SYNC)) return classification(r, path.substring(SYNC.length()));
    if (path.matches("(info|agenda)/(get(report|comments|ratings|likesbyuser)|post(comment|rating|like|dislike)|deletecomment)"))
      return community.item(path.startsWith("info") ? "info" : "calendar", r.method + " " + path.substring(path.indexOf('/') + 1), r);
    if (path.startsWith("user/")) return community.user(key, r);
    if (path.startsWith("feed/")) return community.feed(key, r);
    if (path.startsWith("notifications/")) return community.notifications(key, r);
    switch (key) {
      case "GET publicity/getupdatesanddeletes":
        return store.sync("publicity", r, row -> true);
      case "POST publicity/postclicksandimpressions":
        for (JsonElement e : Store.arr(r.json(), "ADS")) {
          JsonObject ad = e.getAsJsonObject();
          Store.Row row = store.table("publicity").get(Req.num(ad, "ID"));
          int prints = Math.max(0, Req.num(ad, "PRINTS")), clicks = Math.max(0, Req.num(ad, "CLICKS"));
          if (row == null || row.deleted || prints + clicks == 0) continue;
          row.d.addProperty("_prints", row.d.get("_prints").getAsInt() + prints);
          row.d.addProperty("_clicks", row.d.get("_clicks").getAsInt() + clicks);
          store.touch(row);
        }
        return null;
      case "GET info/getupdatesanddeletessubcategories":
      case "GET info/getupdatesanddeletes": {
        String theme = Store.strip(r.need("theme"));
        return store.sync(path.endsWith("subcategories") ? "subcategory" : "info", r, row -> theme.equalsIgnoreCase(row.d.get("_theme").getAsString()));
      }
      case "GET info/getupdatesanddeleteshighlights": {
        String tag = r.s("tag");
        return store.sync("info", r, row -> row.d.get("HIGHLIGHTED").getAsBoolean() && (tag == null || tag.equals(Req.str(row.d, "TAG"))));
      }
      case "POST info/postinfo":
        store.suggestions.add(Store.defaults(r.json(), "theme", r.need("theme"), "CREATED_ON", Store.fmt(System.currentTimeMillis())));
        return null;
      case "GET agenda/getupdatesanddeletes":
        return store.sync("calendar", r, row -> true);
      case "GET interestpoint/getupdatesanddeletes":
        return store.sync("interestpoint", r, row -> true);
      case "GET parameter/getparamsbyevent": {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : store.seed.getAsJsonObject("params").entrySet()) out.add(o("THEME_NAME", e.getKey(), "VALUE", e.getValue()));
        return out;
      }
      case "POST token/posttokenv2": {
        JsonObject b = r.json();
        String token = Req.str(b, "token"), lang = Req.str(b, "LANGUAGE");
        if (token == null || token.isEmpty()) throw Fail.bad("Missing token");
        store.devices.put(token, lang == null || lang.startsWith("pt") ? "pt" : "en");
        return null;
      }
      default:
        throw Fail.none("No resource matches " + key);
    }
  }

  /** Trials, countries, participants (teams, categories and classifications: none); rounds one depth at a time, 404 past the deepest. */
  private Object classification(Req r, String what) {
    if (what.equals("rounds")) {
      int depth = r.i("depth", null), max = 0;
      for (Store.Row row : store.table("round").values()) max = Math.max(max, row.d.get("ROUND_DEPTH").getAsInt());
      if (depth < 1 || depth > max) throw Fail.none("No rounds at depth " + depth);
      return store.sync("round", r, row -> row.d.get("ROUND_DEPTH").getAsInt() == depth);
    }
    String table = Map.of("trials", "trial", "countries", "country", "participants", "participant", "teams", "team",
        "classifications", "classification", "categories", "category").get(what);
    if (table == null) throw Fail.none("Unknown list " + what);
    return store.sync(table, r, row -> true);
  }

  /** The OAuth password grant: any user name and password get a bearer token for an hour. */
  private Object token(Req r) {
    if (!"password".equals(Req.form(r.body, new HashMap<>()).get("grant_type"))) throw new Fail(400, "{\"error\":\"unsupported_grant_type\"}");
    String token = UUID.randomUUID().toString().replace("-", "");
    tokens.put(token, System.currentTimeMillis() + TOKEN_TTL);
    return o("access_token", token, "token_type", "bearer", "expires_in", TOKEN_TTL / 1000);
  }

  /** Keeps a posted picture (Base64, or already a link) and returns the link it is served at. */
  static String saveImage(Store store, String picture, String name) {
    if (picture == null || picture.isEmpty() || picture.startsWith("http")) return picture;
    byte[] data;
    try {
      data = Base64.getMimeDecoder().decode(picture.substring(picture.indexOf(',') + 1));
    } catch (IllegalArgumentException e) {
      throw Fail.bad("The picture is not valid Base64");
    }
    String file = name + "-" + store.nextId++ + (data.length > 3 && data[1] == 'P' && data[2] == 'N' ? ".png" : ".jpg");
    store.uploads.put(file, data);
    return store.base + "/files/" + file;
  }
}
