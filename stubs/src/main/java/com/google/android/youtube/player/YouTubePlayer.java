// Stand-in for the YouTube Android Player API: not served; the player interface the app drives.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;

    void cueVideo(String videoId);

    void loadVideo(String videoId);

    void addFullscreenControlFlag(int flag);

    void setShowFullscreenButton(boolean show);

    /** Something that can initialize a player (the player fragment). */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
