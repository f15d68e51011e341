// In-memory data of the back-office stand-in: the seed's rows with their change stamps, and all that the app posts.
package stubs.backoffice;

import com.google.gson.*;

import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the seed text once in the constructor. It first lists each {base}/files/ name as a seed
 * file, then turns each {d±N} into today's date plus N days as dd/MM/yyyy and {base} into the base
 * URL. The seed's shorthands become the app's keys, and each row goes into its table's map stamped
 * with the start time. Later changes go through touch or delete, which restamp the row from the
 * strictly increasing tick clock. sync returns the live rows stamped after the client's date,
 * sorted by stamp then id and paged, plus every deleted id unpaged, and a new watermark.
 */
final class Store {
  static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  static final long DAY = 86_400_000L;

  /** A synced row; a deleted one stays, flagged, so that later syncs report its id. */
  static final class Row {
    final int id;
    final JsonObject d;
    long stamp;
    boolean deleted;

    Row(JsonObject d, long stamp) {
      this.id = d.get("ID").getAsInt();
      this.d = d;
      this.stamp = stamp;
    }
  }

  final String base;
  final long start = System.currentTimeMillis();
  private final LocalDate today = LocalDate.now(ZoneOffset.UTC);
  private final long midnight = today.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
  private long clock = start;
  /** Ids of images and options: unique, and the same on every sync, so the app updates its rows instead of adding more. */
  private int nested = 1;
  int nextId = 1;
  final JsonObject seed;
  final int event;
  final Map<String, Map<Integer, Row>> tables = new HashMap<>();
  final TreeMap<Integer, JsonObject> users = new TreeMap<>(), comments = new TreeMap<>(), feed = new TreeMap<>();
  /** User ids per "info:ID", "calendar:ID" or "feed:ID". */
  final Map<String, Set<Integer>> likes = new HashMap<>();
  final Map<String, Map<Integer, JsonObject>> ratings = new HashMap<>();
  final List<JsonObject> notifications = new ArrayList<>(), suggestions = new ArrayList<>();
  final Map<String, String> devices = new HashMap<>();
  /** "read TOKEN:ID" or "delivery TOKEN:ID" per notification reported. */
  final Set<String> reports = new HashSet<>();
  final Map<String, byte[]> uploads = new HashMap<>();
  final Set<String> seedFiles = new HashSet<>();

  Store(String text, String base) {
    this.base = base;
    Matcher m = Pattern.compile("\\{base}/files/([^\"\\s]+)").matcher(text);
    while (m.find()) seedFiles.add(m.group(1));
    m = Pattern.compile("\\{d([+-]\\d+)}").matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) m.appendReplacement(sb, today.plusDays(Integer.parseInt(m.group(1))).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
    seed = new JsonParser().parse(m.appendTail(sb).toString().replace("{base}", base)).getAsJsonObject();
    event = seed.get("event").getAsInt();
    themes();
    for (String t : new String[]{"calendar", "trial", "country", "participant", "interestpoint", "publicity", "round"})
      for (JsonElement e : arr(seed, t)) put(t, t.equals("round") ? round(e.getAsJsonObject())
          : t.equals("publicity") ? defaults(prep(e.getAsJsonObject()), "_prints", 0, "_clicks", 0) : prep(e.getAsJsonObject()));
    for (JsonElement e : arr(seed, "users")) users.put(e.getAsJsonObject().get("User_ID").getAsInt(), e.getAsJsonObject());
    for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("likes").entrySet())
      for (JsonElement u : e.getValue().getAsJsonArray()) likesOf(e.getKey()).add(u.getAsInt());
    for (JsonElement e : arr(seed, "comments")) comments.put(nextId, defaults(ago(e.getAsJsonObject()), "ID", nextId++, "APPROVED", true));
    for (JsonElement e : arr(seed, "ratings")) {
      JsonObject r = ago(e.getAsJsonObject());
      r.add("LAST_UPDATED", r.remove("CREATED_ON"));
      ratingsOf(r.get("_t").getAsString() + ":" + r.get("ITEM_ID")).put(r.get("USER_ID").getAsInt(), r);
    }
    for (JsonElement e : arr(seed, "feed")) {
      JsonObject p = defaults(ago(e.getAsJsonObject()), "ID", feed.size() + 1, "STATE", 1, "PHOTO", null, "Comments", new JsonArray());
      for (JsonElement c : arr(p, "Comments")) ago(c.getAsJsonObject());
      feed.put(feed.size() + 1, p);
    }
    for (JsonElement e : arr(seed, "notifications")) notifications.add(ago(e.getAsJsonObject()));
  }

  /** Each theme's subcategories and info rows; CATEGORY is the theme without accents, as the app asks for it. */
  private void themes() {
    int sub = 1;
    for (JsonElement te : arr(seed, "themes")) {
      JsonObject t = te.getAsJsonObject();
      String name = t.get("name").getAsString(), key = strip(name);
      Map<String, Integer> subs = new HashMap<>();
      for (JsonElement s : arr(t, "subs")) {
        subs.put((s.isJsonArray() ? s.getAsJsonArray().get(0) : s).getAsString(), sub);
        put("subcategory", prep(o("ID", sub++, "TITLE", s, "PARENT_NAME", name, "ORDER_VALUE", subs.size(), "_theme", key)));
      }
      for (JsonElement ie : arr(t, "items")) {
        JsonObject r = prep(ie.getAsJsonObject());
        JsonElement s = r.remove("sub");
        put("info", defaults(r, "_theme", key, "CATEGORY", key, "SUBCATEGORY_ID", s == null ? null : subs.get(s.getAsString()),
            "ORDER_VALUE", table("info").size() + 1, "HIGHLIGHTED", false, "SHOW_TITLE", true, "LIKES", 0));
      }
    }
  }

  /** The seed's shorthands (img, opt, ago, day+at, rel) to the keys the app reads. */
  private JsonObject prep(JsonObject r) {
    JsonArray imgs = new JsonArray(), opts = new JsonArray();
    for (JsonElement u : arr(r, "img")) imgs.add(o("ID", nested++, "SOURCE_LINK", u, "ORDER", imgs.size()));
    r.remove("img");
    r.add("Images_many", imgs);
    if (r.has("opt")) {
      for (Map.Entry<String, JsonElement> e : r.remove("opt").getAsJsonObject().entrySet()) opts.add(o("ID", nested++, "NAME", e.getKey(), "VALUE", e.getValue()));
      r.add("OPTIONS", opts);
    }
    ago(r);
    if (r.has("day"))
      r.addProperty("DATE", fmt(midnight + r.remove("day").getAsLong() * DAY + LocalTime.parse(r.remove("at").getAsString()).toSecondOfDay() * 1000L));
    if (r.has("rel")) {
      long t = Math.max(midnight, Math.min(midnight + DAY - 3_600_000L, start + r.remove("rel").getAsLong() * 60_000L));
      r.addProperty("DATE", fmt(t - t % 60_000L));
    }
    return r.has("DATE") ? defaults(r, "TIME", "02:00:00", "HIGHLIGHTED", false, "LIKES", 0) : r;
  }

  /** "ago" (days before the server started) to CREATED_ON; rows with neither were created two weeks ago. */
  private JsonObject ago(JsonObject r) {
    JsonElement a = r.remove("ago");
    return a == null && r.has("CREATED_ON") ? r : defaults(r, "CREATED_ON", fmt(start - (long) ((a == null ? 14 : a.getAsDouble()) * DAY)));
  }

  /** A draw row: short seed keys to RoundItem's; "sc" lists sets as "p1-p2", a tie-break as "7-6^4". */
  private JsonObject round(JsonObject s) {
    JsonObject r = o("ID", s.get("id"), "TAG", table("trial").get(s.get("trial").getAsInt()).d.get("TAG"));
    String[] k = {"trial", "TRIAL_ID", "depth", "ROUND_DEPTH", "p1", "PARTICIPANT1_ID", "p2", "PARTICIPANT2_ID",
        "win", "WINNER", "agenda", "AGENDA_ID", "prev1", "PREVROUND1_ID", "prev2", "PREVROUND2_ID"};
    for (int i = 0; i < k.length; i += 2) r.addProperty(k[i + 1], s.has(k[i]) ? s.get(k[i]).getAsString() : null);
    String[] sets = s.has("sc") ? s.get("sc").getAsString().split(" ") : new String[0];
    for (int i = 0; sets.length > 0 && i < Math.max(3, sets.length); i++) {
      String[] g = i < sets.length ? sets[i].split("-") : new String[]{"", ""};
      r.addProperty("SCORE" + (i + 1) + "_PLAYER1", g[0]);
      r.addProperty("SCORE" + (i + 1) + "_PLAYER2", g[1]);
    }
    return r;
  }

  private void put(String table, JsonObject r) {
    table(table).put(r.get("ID").getAsInt(), new Row(r, start));
  }

  Map<Integer, Row> table(String name) {
    return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
  }

  Row live(String table, int id) {
    Row r = table(table).get(id);
    if (r == null || r.deleted) throw Fail.none("No " + table + " with id " + id);
    return r;
  }

  /** Strictly increasing, so a change made after a reply always stamps later than that reply's watermark. */
  long tick() {
    return clock = Math.max(System.currentTimeMillis(), clock + 1);
  }

  void touch(Row r) {
    r.stamp = tick();
  }

  boolean delete(String table, int id) {
    Row r = table(table).get(id);
    if (r == null || r.deleted) return false;
    r.deleted = true;
    touch(r);
    return true;
  }

  /** {date, deletes, updates}: one page of the rows changed, and the ids of those deleted, after the client's watermark. */
  JsonObject sync(String table, Req q, Predicate<Row> filter) {
    long after;
    try {
      String date = q.s("date");
      after = date == null ? Long.MIN_VALUE : Instant.parse(date.endsWith("Z") ? date : date + "Z").toEpochMilli();
    } catch (DateTimeParseException e) {
      throw Fail.bad("Invalid date " + q.s("date"));
    }
    List<Row> updates = new ArrayList<>();
    JsonArray deletes = new JsonArray(), out = new JsonArray();
    for (Row r : table(table).values())
      if (r.stamp > after && filter.test(r)) {
        if (r.deleted) deletes.add(o("DELETED_ID", r.id));
        else updates.add(r);
      }
    updates.sort(Comparator.<Row>comparingLong(r -> r.stamp).thenComparingInt(r -> r.id));
    for (Row r : page(updates, q)) {
      JsonObject o = defaults(copy(r.d, q.lang()), "LAST_UPDATE_ON", fmt(r.stamp));
      if (r.d.has("LIKES")) o.addProperty("LIKES", totalLikes(table, r));
      if (r.d.has("_prints")) defaults(o, "TOTAL_PRINTS", r.d.get("_prints"), "TOTAL_CLICKS", r.d.get("_clicks"));
      out.add(o);
    }
    return o("date", Instant.ofEpochMilli(tick()).toString(), "deletes", deletes, "updates", out);
  }

  static <T> List<T> page(List<T> all, Req q) {
    int page = q.i("page", 0), records = q.i("records", Integer.MAX_VALUE);
    if (page < 0 || records < 1) throw Fail.bad("Invalid page or records");
    long from = Math.min(all.size(), (long) page * records);
    return all.subList((int) from, (int) Math.min(all.size(), from + records));
  }

  /** A copy without the internal "_" keys; a text given as ["pt", "en"] comes in the language asked for. */
  static JsonObject copy(JsonObject d, String lang) {
    JsonObject o = new JsonObject();
    for (Map.Entry<String, JsonElement> e : d.entrySet()) {
      JsonElement v = e.getValue();
      boolean text = v.isJsonArray() && v.getAsJsonArray().size() == 2 && v.getAsJsonArray().get(0).isJsonPrimitive();
      if (!e.getKey().startsWith("_")) o.add(e.getKey(), text ? v.getAsJsonArray().get(lang.equals("pt") ? 0 : 1) : v);
    }
    return o;
  }

  int totalLikes(String table, Row r) {
    return r.d.get("LIKES").getAsInt() + likesOf(table + ":" + r.id).size();
  }

  Set<Integer> likesOf(String key) {
    return likes.computeIfAbsent(key, k -> new HashSet<>());
  }

  Map<Integer, JsonObject> ratingsOf(String key) {
    return ratings.computeIfAbsent(key, k -> new TreeMap<>());
  }

  static String fmt(long millis) {
    return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
  }

  static JsonArray arr(JsonObject o, String k) {
    return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
  }

  static String strip(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
  }

  /** A JSON object from alternating keys and values. */
  static JsonObject o(Object... kv) {
    return defaults(new JsonObject(), kv);
  }

  /** Adds each key and value (a null one too) that the object lacks. */
  static JsonObject defaults(JsonObject o, Object... kv) {
    for (int i = 0; i < kv.length; i += 2) if (!o.has((String) kv[i])) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
    return o;
  }
}
