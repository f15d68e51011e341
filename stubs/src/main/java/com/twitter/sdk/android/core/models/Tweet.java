// Stand-in for Twitter Kit: not served; one tweet as the statuses/user_timeline JSON gives it.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {

    @SerializedName("id")
    public long id;

    @SerializedName("id_str")
    public String idStr;

    @SerializedName("text")
    public String text;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("user")
    public User user;
}
