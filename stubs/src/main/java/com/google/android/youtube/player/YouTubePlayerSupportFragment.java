// Stand-in for the YouTube Android Player API: not served; a fragment whose "player" shows which video is cued.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * initialize() answers onInitializationSuccess (posted to the main looper) with a player that plays
 * nothing: cueVideo / loadVideo record the id and show it in a TextView ("Cued video: ID" or
 * "Playing video: ID"; "No video" before any call).
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Player player = new Player();
    private TextView label;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = new TextView(inflater.getContext());
        label.setGravity(Gravity.CENTER);
        label.setText(player.describe());
        return label;
    }

    @Override
    public void onDestroyView() {
        label = null;
        super.onDestroyView();
    }

    private final class Player implements YouTubePlayer {
        private String videoId;
        private boolean playing;

        String describe() {
            if (videoId == null) return "No video";
            return (playing ? "Playing video: " : "Cued video: ") + videoId;
        }

        private void show(String id, boolean play) {
            videoId = id;
            playing = play;
            if (label != null) label.setText(describe());
        }

        @Override public void cueVideo(String id) { show(id, false); }

        @Override public void loadVideo(String id) { show(id, true); }

        @Override public void addFullscreenControlFlag(int flag) {}

        @Override public void setShowFullscreenButton(boolean show) {}
    }
}
