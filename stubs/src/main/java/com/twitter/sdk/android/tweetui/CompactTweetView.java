// Stand-in for Twitter Kit: not served; a plain view showing a tweet's author and text.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

/** Children: a row [author name, "@screen_name"], then the tweet text. The style is ignored. */
public class CompactTweetView extends LinearLayout {

    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(context);
        setOrientation(VERTICAL);

        LinearLayout author = new LinearLayout(context);
        author.setOrientation(HORIZONTAL);
        TextView name = new TextView(context);
        TextView screenName = new TextView(context);
        if (tweet != null && tweet.user != null) {
            name.setText(tweet.user.name);
            screenName.setText(tweet.user.screenName == null ? "" : " @" + tweet.user.screenName);
        }
        author.addView(name);
        author.addView(screenName);
        addView(author);

        TextView text = new TextView(context);
        text.setText(tweet == null ? "" : tweet.text);
        addView(text);
    }
}
