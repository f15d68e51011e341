// What users do in the back-office stand-in: accounts, likes, comments, ratings, the social feed and notifications.
package stubs.backoffice;

import com.google.gson.*;

import java.util.*;

import static stubs.backoffice.Store.o;

final class Community {
  private final Store s;

  Community(Store s) {
    this.s = s;
  }

  /** Reactions to an info ("info") or agenda ("calendar") row; action is e.g. "POST postlike". */
  Object item(String table, String action, Req r) {
    JsonObject b = r.method.equals("POST") ? r.json() : new JsonObject();
    switch (action) {
      case "GET getreport": {
        Store.Row row = s.live(table, r.i("id", null));
        Map<Integer, JsonObject> ratings = s.ratingsOf(table + ":" + row.id);
        double sum = 0;
        for (JsonObject x : ratings.values()) sum += x.get("RATING").getAsInt();
        return o("ITEM_ID", row.id, "TOTAL_LIKES", s.totalLikes(table, row), "TOTAL_COMMENTS", comments(table, row.id, -2).size(),
            "AVERAGE_RATING", ratings.isEmpty() ? 0.0 : Math.round(sum / ratings.size() * 100) / 100.0);
      }
      case "GET getcomments":
        return comments(table, s.live(table, r.i(table.equals("info") ? "info_id" : "agenda_id", null)).id, r.i("user_id", -1));
      case "GET getratings": {
        JsonArray out = new JsonArray();
        for (JsonObject x : s.ratingsOf(table + ":" + s.live(table, r.i("id", null)).id).values()) out.add(withUser(x, "USER_IMAGE"));
        return out;
      }
      case "POST postcomment": {
        int user = uid(Req.num(b, "USER_ID"));
        Store.Row row = s.live(table, Req.num(b, "ITEM_ID"));
        s.comments.put(s.nextId, o("ID", s.nextId, "_t", table, "USER_ID", user, "ITEM_ID", row.id, "COMMENT", text(b, "COMMENT"),
            "CREATED_ON", now(), "APPROVED", false));
        s.touch(row);
        return s.nextId++;
      }
      case "DELETE deletecomment": {
        JsonObject c = s.comments.get(r.i("comment_id", null));
        if (c == null || !c.get("_t").getAsString().equals(table)) throw Fail.none("No comment " + r.s("comment_id"));
        if (c.get("USER_ID").getAsInt() != r.i("user_id", null)) throw new Fail(403, Fail.msg("Only its author can delete a comment"));
        s.comments.remove(c.get("ID").getAsInt());
        Store.Row row = s.table(table).get(c.get("ITEM_ID").getAsInt());
        if (!row.deleted) s.touch(row);
        return 1;
      }
      case "POST postrating": {
        int user = uid(Req.num(b, "USER_ID")), rating = Req.num(b, "RATING");
        Store.Row row = s.live(table, Req.num(b, "ITEM_ID"));
        if (rating < 1 || rating > 5) throw Fail.bad("RATING must be 1 to 5");
        s.ratingsOf(table + ":" + row.id).put(user, o("USER_ID", user, "ITEM_ID", row.id, "RATING", rating, "LAST_UPDATED", now()));
        s.touch(row);
        return 1;
      }
      case "POST postlike":
      case "POST postdislike": {
        int user = uid(Req.num(b, "user_id"));
        Store.Row row = s.live(table, Req.num(b, "info_id"));
        if (like(table + ":" + row.id, user, action.endsWith("postlike"))) s.touch(row);
        return s.totalLikes(table, row);
      }
      case "GET getlikesbyuser":
        return likedBy(table, uid(r.i("user_id", null)));
      default:
        throw Fail.none("No resource matches " + action);
    }
  }

  private boolean like(String key, int user, boolean like) {
    return like ? s.likesOf(key).add(user) : s.likesOf(key).remove(user);
  }

  /** Approved comments, and the viewer's own ones still waiting for approval. */
  private JsonArray comments(String table, int id, int viewer) {
    JsonArray out = new JsonArray();
    for (JsonObject c : s.comments.values())
      if (c.get("_t").getAsString().equals(table) && c.get("ITEM_ID").getAsInt() == id
          && (c.get("APPROVED").getAsBoolean() || c.get("USER_ID").getAsInt() == viewer)) out.add(withUser(c, "USER_IMAGE"));
    return out;
  }

  private JsonArray likedBy(String table, int user) {
    JsonArray out = new JsonArray();
    for (Store.Row row : s.table(table).values()) if (!row.deleted && s.likesOf(table + ":" + row.id).contains(user)) out.add(row.id);
    return out;
  }

  private JsonObject withUser(JsonObject src, String pictureKey) {
    JsonObject u = s.users.getOrDefault(src.get("USER_ID").getAsInt(), new JsonObject());
    return Store.defaults(Store.copy(src, "pt"), "USER_NAME", u.get("Name"), pictureKey, u.get("Picture"));
  }

  private static String now() {
    return Store.fmt(System.currentTimeMillis());
  }

  private static String text(JsonObject b, String key) {
    String t = Req.str(b, key);
    if (t == null || t.isBlank()) throw Fail.bad("Missing " + key);
    return t.trim();
  }

  private JsonObject account(int id) {
    if (!s.users.containsKey(id)) throw new Fail(404, "not found");
    return s.users.get(id);
  }

  private int uid(int id) {
    return account(id).get("User_ID").getAsInt();
  }

  private JsonObject byEmail(String email) {
    for (JsonObject u : s.users.values()) if (u.get("Email").getAsString().equalsIgnoreCase(String.valueOf(email).trim())) return u;
    return null;
  }

  /** User/… paths; a user goes out as in a login reply: User_ID, Name, Email, PHONE, OPT1, OPT2, Picture, Trace, IS_PUBLIC. */
  Object user(String key, Req r) {
    JsonObject b = r.method.equals("POST") ? r.json() : new JsonObject();
    switch (key) {
      case "GET user/getupdatepriority": {
        int version = r.i("version", null);
        JsonObject v = s.seed.getAsJsonObject("versions");
        return version < v.get("min").getAsInt() ? 2 : version < v.get("latest").getAsInt() ? 1 : 0;
      }
      case "GET user/getstorelink":
        return s.seed.get("store");
      case "GET user/getlikesbyuser": {
        int user = uid(r.i("user_id", null));
        return o("AGENDAS", likedBy("calendar", user), "INFOS", likedBy("info", user));
      }
      case "POST user/login": {
        JsonObject u = byEmail(Req.str(b, "email"));
        boolean social = Req.get(b, "social_network") != null && Req.get(b, "social_network").getAsBoolean();
        if (u == null && !social) throw new Fail(404, "not found");
        if (u == null) u = create(text(b, "email"), Req.str(b, "name"), null, Req.str(b, "picture"));
        else if (!social && !u.get("_pw").getAsString().equals(Req.str(b, "password"))) throw Fail.bad("Invalid Password");
        return Store.copy(u, "pt");
      }
      case "POST user/register2": {
        if (byEmail(text(b, "Email")) != null) throw Fail.bad("Email already in use.");
        return Store.copy(create(text(b, "Email"), text(b, "Name"), text(b, "Password"), Req.str(b, "Picture")), "pt");
      }
      case "POST user/updateuser": {
        JsonObject u = account(r.i("user_id", null)), other = byEmail(Req.str(b, "Email"));
        if (other != null && other != u) throw Fail.bad("Email already in use.");
        for (String k : new String[]{"Name", "Email", "PHONE", "OPT1", "OPT2", "IS_PUBLIC", "Picture"})
          if (Req.get(b, k) != null) u.add(k, k.equals("Picture") ? Store.GSON.toJsonTree(picture(u, Req.str(b, k))) : Req.get(b, k));
        return Store.copy(u, "pt");
      }
      case "POST user/updateuserpicture": {
        JsonObject u = account(Req.num(b, "USER_ID"));
        u.addProperty("Picture", picture(u, text(b, "PICTURE")));
        return u.get("Picture");
      }
      case "POST user/recoverpassword":
        if (byEmail(r.need("email")) == null) throw new Fail(404, "not found");
        return null;
      case "GET user/getallusers": {
        JsonArray out = new JsonArray();
        for (JsonObject u : s.users.values()) if (u.get("IS_PUBLIC").getAsBoolean()) out.add(Store.copy(u, "pt"));
        return out;
      }
      default:
        throw Fail.none("No resource matches " + key);
    }
  }

  private String picture(JsonObject u, String picture) {
    return BackOfficeServer.saveImage(s, picture, "user" + u.get("User_ID"));
  }

  private JsonObject create(String email, String name, String password, String picture) {
    int id = s.users.isEmpty() ? 1 : s.users.lastKey() + 1;
    JsonObject u = o("User_ID", id, "Name", name == null ? email.replaceAll("@.*", "") : name, "Email", email, "PHONE", null, "OPT1", null,
        "OPT2", null, "Picture", null, "Trace", String.format("U%d-%08X", id, Objects.hash(email, s.start)), "IS_PUBLIC", true, "_pw", password);
    u.addProperty("Picture", picture(u, picture));
    s.users.put(id, u);
    return u;
  }

  /** Feed/… paths: posts newest first, each with its author, likes and comments. */
  Object feed(String key, Req r) {
    JsonObject b = r.method.equals("POST") ? r.json() : new JsonObject();
    switch (key) {
      case "GET feed/getfeedposts":
      case "GET feed/getfeedpostsfromuser": {
        int viewer = r.i("user_id", -1);
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject p : s.feed.descendingMap().values()) if (key.endsWith("posts") || p.get("USER_ID").getAsInt() == viewer) posts.add(p);
        JsonArray out = new JsonArray();
        for (JsonObject p : Store.page(posts, r)) out.add(post(p, viewer));
        return out;
      }
      case "POST feed/postfeedpost": {
        int user = uid(Req.num(b, "user_id")), id = s.feed.isEmpty() ? 1 : s.feed.lastKey() + 1;
        String photo = BackOfficeServer.saveImage(s, Req.str(b, "photo"), "feed");
        s.feed.put(id, o("ID", id, "STATE", 1, "TEXT", photo == null ? text(b, "text") : Req.str(b, "text"), "USER_ID", user, "PHOTO", photo,
            "CREATED_ON", now(), "Comments", new JsonArray()));
        return post(s.feed.get(id), user);
      }
      case "POST feed/editfeedpost": {
        JsonObject p = own(r);
        if (Req.get(b, "text") != null) p.addProperty("TEXT", Req.str(b, "text"));
        if (Req.get(b, "photo") != null) p.addProperty("PHOTO", BackOfficeServer.saveImage(s, Req.str(b, "photo"), "feed"));
        return null;
      }
      case "GET feed/deletefeedpost":
        if (r.i("event_id", s.event) != s.event) throw Fail.none("Unknown event");
        s.feed.remove(own(r).get("ID").getAsInt());
        return null;
      case "POST feed/postfeedcomment":
        post(r.i("post_id", null)).getAsJsonArray("Comments").add(o("USER_ID", uid(Req.num(b, "user_id")), "TEXT", text(b, "text"), "CREATED_ON", now()));
        return null;
      case "POST feed/postfeedlike":
      case "POST feed/postfeeddislike":
        like("feed:" + post(r.i("post_id", null)).get("ID"), uid(r.i("user_id", null)), !key.endsWith("dislike"));
        return null;
      default:
        throw Fail.none("No resource matches " + key);
    }
  }

  private JsonObject post(int id) {
    if (!s.feed.containsKey(id)) throw Fail.none("No post " + id);
    return s.feed.get(id);
  }

  private JsonObject own(Req r) {
    JsonObject p = post(r.i("post_id", null));
    if (p.get("USER_ID").getAsInt() != r.i("user_id", null)) throw new Fail(403, Fail.msg("Only its author can change a post"));
    return p;
  }

  private JsonObject post(JsonObject p, int viewer) {
    Set<Integer> likes = s.likesOf("feed:" + p.get("ID"));
    JsonArray comments = new JsonArray();
    for (JsonElement c : p.getAsJsonArray("Comments")) comments.add(withUser(c.getAsJsonObject(), "USER_PHOTO"));
    JsonObject o = withUser(p, "USER_PICTURE");
    o.add("Comments", comments);
    return Store.defaults(o, "LIKES", likes.size(), "LIKED", likes.contains(viewer));
  }

  /** Notifications/… paths: a device's history (broadcasts and those sent to it, in its language), read and delivery reports. */
  Object notifications(String key, Req r) {
    if (key.matches("POST notifications/(read|delivery)report")) {
      JsonObject b = r.json();
      for (JsonElement id : Store.arr(b, "Notifications")) s.reports.add(key.substring(19, key.length() - 6) + " " + Req.str(b, "DeviceToken") + ":" + id);
      return null;
    }
    if (!key.equals("GET notifications/notificationhistory")) throw Fail.none("No resource matches " + key);
    String token = r.need("device_token");
    List<JsonObject> mine = new ArrayList<>();
    for (JsonObject n : s.notifications) if (!n.has("_to") || n.getAsJsonArray("_to").contains(new JsonPrimitive(token))) mine.add(n);
    mine.sort((a, c) -> c.get("CREATED_ON").getAsString().compareTo(a.get("CREATED_ON").getAsString()));
    JsonArray out = new JsonArray();
    for (JsonObject n : mine)
      out.add(Store.defaults(Store.copy(n, s.devices.getOrDefault(token, "pt")), "READ", s.reports.contains("read " + token + ":" + n.get("ID"))));
    return out;
  }
}
