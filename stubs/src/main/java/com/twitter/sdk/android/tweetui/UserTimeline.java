// Stand-in for Twitter Kit: not served; really fetches an account's tweets from the (local) Twitter API over HTTP.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET {base}statuses/user_timeline.json?screen_name=&count=[&max_id=][&since_id=], base taken from the
 * system property "twitter.api.url" (default http://localhost:18080/twitter/1.1/). The request runs on a
 * background thread; the callback is delivered on the main looper.
 */
public class UserTimeline implements Timeline<Tweet> {

    public static final String BASE_URL_PROPERTY = "twitter.api.url";
    static final String DEFAULT_BASE_URL = "http://localhost:18080/twitter/1.1/";

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "twitter-timeline");
        t.setDaemon(true);
        return t;
    });

    private final String screenName;
    private final int maxItemsPerRequest;

    UserTimeline(String screenName, int maxItemsPerRequest) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    public void next(Long maxId, Callback<TimelineResult<Tweet>> callback) {
        // The maxId goes out unchanged as max_id, so the returned page again includes the item
        // with that id; Twitter Kit's own UserTimeline sends maxId minus one, so its next page
        // starts just below that item.
        fetch(maxId == null ? "" : "&max_id=" + maxId, callback);
    }

    @Override
    public void previous(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        fetch(sinceId == null ? "" : "&since_id=" + sinceId, callback);
    }

    private void fetch(final String extraQuery, final Callback<TimelineResult<Tweet>> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        NETWORK.execute(() -> {
            try {
                final List<Tweet> tweets = request(extraQuery);
                main.post(() -> callback.success(new Result<>(new TimelineResult<>(tweets))));
            } catch (final Exception e) {
                main.post(() -> callback.failure(e instanceof TwitterException
                        ? (TwitterException) e : new TwitterException(String.valueOf(e), e)));
            }
        });
    }

    private List<Tweet> request(String extraQuery) throws Exception {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (!base.endsWith("/")) base = base + "/";
        String name = screenName == null ? "" : screenName;
        URL url = new URL(base + "statuses/user_timeline.json?screen_name="
                + URLEncoder.encode(name, "UTF-8") + "&count=" + maxItemsPerRequest + extraQuery);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new TwitterException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream();
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                List<Tweet> tweets = new Gson().fromJson(reader, new TypeToken<List<Tweet>>() {}.getType());
                return tweets == null ? new ArrayList<>() : tweets;
            }
        } finally {
            connection.disconnect();
        }
    }

    public static class Builder {
        private String screenName;
        private Integer maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest == null ? 30 : maxItemsPerRequest);
        }
    }
}
