// The image files and the YouTube search and Twitter timeline look-alikes of the back-office stand-in, from the seed.
package stubs.backoffice;

import com.google.gson.*;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static stubs.backoffice.Store.o;

/**
 * Builds the YouTube search results and Twitter timelines once from the seed, newest first, and
 * draws each seed file that was not uploaded as a cached one-colour image. Unlike YouTube
 * search.list, it ignores part and every filter but channelId, does not cap maxResults at 50,
 * takes any non-empty key when the youtube.key property is unset, and pages with readable
 * "CP"-plus-offset tokens. Unlike Twitter user_timeline, it needs no OAuth signature and ignores
 * since_id and the other filters.
 */
final class External {
  private static final DateTimeFormatter TWEET_TIME = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);
  private final Store s;
  private final Map<String, byte[]> made = new HashMap<>();
  private final JsonObject yt;
  private final List<JsonObject> videos = new ArrayList<>();
  private final Map<String, List<JsonObject>> timelines = new HashMap<>();

  External(Store s) {
    this.s = s;
    yt = s.seed.getAsJsonObject("youtube");
    for (JsonElement e : Store.arr(yt, "videos")) {
      JsonArray v = e.getAsJsonArray();
      String id = v.get(0).getAsString(), thumb = s.base + "/files/yt-" + id + ".jpg";
      String published = Instant.ofEpochMilli(s.start - (long) (v.get(3).getAsDouble() * Store.DAY)).toString().replaceAll("\\.\\d+Z", "Z");
      s.seedFiles.add("yt-" + id + ".jpg");
      videos.add(o("id", o("kind", "youtube#video", "videoId", id), "snippet", o("publishedAt", published, "channelId", yt.get("channel"),
          "title", v.get(1), "description", v.get(2), "channelTitle", yt.get("title"), "thumbnails", o("high", o("url", thumb)))));
    }
    videos.sort(Comparator.comparing((JsonObject v) -> v.getAsJsonObject("snippet").get("publishedAt").getAsString()).reversed());
    long seq = 0;
    for (Map.Entry<String, JsonElement> a : s.seed.getAsJsonObject("twitter").entrySet()) {
      JsonObject account = a.getValue().getAsJsonObject(), user = o("id", 1000 + timelines.size(), "id_str", String.valueOf(1000 + timelines.size()),
          "name", account.get("name"), "screen_name", a.getKey(), "profile_image_url_https", account.get("img"));
      List<JsonObject> tweets = new ArrayList<>();
      for (JsonElement t : account.getAsJsonArray("tweets")) {
        long at = s.start - (long) (t.getAsJsonArray().get(0).getAsDouble() * 3_600_000L), id = ((at - 1288834974657L) << 22) + seq++;
        tweets.add(o("id", id, "id_str", String.valueOf(id), "text", t.getAsJsonArray().get(1),
            "created_at", TWEET_TIME.format(Instant.ofEpochMilli(at)), "truncated", false, "user", user));
      }
      tweets.sort((x, y) -> Long.compare(y.get("id").getAsLong(), x.get("id").getAsLong()));
      timelines.put(a.getKey().toLowerCase(Locale.ROOT), tweets);
    }
  }

  /** An uploaded picture, or a placeholder for a file the seed links to: one colour picked from the name. */
  byte[] file(String name) {
    if (s.uploads.containsKey(name)) return s.uploads.get(name);
    if (!s.seedFiles.contains(name)) throw new Fail(404, "No such file: " + name);
    return made.computeIfAbsent(name, n -> {
      BufferedImage img = new BufferedImage(480, 320, n.endsWith(".png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.getHSBColor((n.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f));
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        ImageIO.write(img, n.endsWith(".png") ? "png" : "jpg", out);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return out.toByteArray();
    });
  }

  /** YouTube Data API v3 search.list of the seed's channel, newest first, paged by an offset token. */
  Object youtube(Req r) {
    String key = r.s("key"), wanted = System.getProperty("youtube.key"), page = r.s("pageToken"), channel = r.s("channelId");
    if (key == null || wanted != null && !wanted.equals(key)) throw error("API key not valid. Please pass a valid API key.");
    if (page != null && !page.matches("CP\\d{1,6}")) throw error("Invalid page token: " + page);
    List<JsonObject> found = channel == null || channel.equals(yt.get("channel").getAsString()) ? videos : List.of();
    int from = page == null ? 0 : Math.min(found.size(), Integer.parseInt(page.substring(2))), to = Math.min(found.size(), from + r.i("maxResults", 5));
    JsonArray items = new JsonArray();
    found.subList(from, Math.max(from, to)).forEach(items::add);
    JsonObject o = o("pageInfo", o("totalResults", found.size(), "resultsPerPage", r.i("maxResults", 5)), "items", items);
    if (to < found.size()) o.addProperty("nextPageToken", "CP" + to);
    return o;
  }

  private static Fail error(String message) {
    return new Fail(400, o("error", o("code", 400, "message", message)).toString());
  }

  /** Twitter API 1.1 statuses/user_timeline: newest first; max_id pages back and is inclusive, as there. */
  Object twitter(Req r) {
    List<JsonObject> tweets = timelines.get(String.valueOf(r.s("screen_name")).toLowerCase(Locale.ROOT));
    if (tweets == null) throw new Fail(404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
    long max;
    try {
      max = r.s("max_id") == null ? Long.MAX_VALUE : Long.parseLong(r.s("max_id"));
    } catch (NumberFormatException e) {
      throw Fail.bad("Invalid max_id");
    }
    JsonArray out = new JsonArray();
    for (JsonObject t : tweets) if (t.get("id").getAsLong() <= max && out.size() < Math.min(200, r.i("count", 20))) out.add(t);
    return out;
  }
}
