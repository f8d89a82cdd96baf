// Stand-in for the maker's playback service (com.mirabex.media), which is not available here.
package com.mirabex.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * Plays one source at a time through MediaPlayer and tells one listener what happens to it.
 * States: 0 stopped, 1 playing, 2 buffering, 3 paused. Stopping contexts: 0 user, 1 end,
 * 2 interrupt, 3 error. The play context is the caller's number for what is played.
 */
public class MediaPlayerService {

    public static final String BUFFER_PERCENT = "com.mirabex.media.BUFFER_PERCENT";

    /**
     * Events of the source being played; all but stop are about the current context.
     */
    public interface Listener {
        void onStart();
        void onStop(int context, int stoppingContext, int position);
        void onPause(int position);
        void onResume();
        void onBuffering();
        void onBufferingPercent(int percent);
        void onReconnected();
    }

    private final Context appContext;
    private final Listener listener;
    private MediaPlayer player;
    private boolean prepared;
    private boolean reconnecting;
    private int state;
    private int context;
    private String url;
    private int startMs;
    private boolean asset;
    private boolean looping;
    private float volume;

    public MediaPlayerService(Context appContext, Listener listener) {
        this.appContext = appContext;
        this.listener = listener;
    }

    public void play(int context, String url, int startMs) {
        play(context, url, startMs, false, false, 1f);
    }

    /**
     * Plays url (an asset path when asset is true) from startMs; an active source is first
     * stopped as interrupted.
     */
    public void play(int context, String url, int startMs, boolean asset, boolean looping, float volume) {
        // A listener may start another source while hearing the interrupt; that one is stopped too.
        while (player != null) {
            release(2);
        }
        this.context = context;
        this.url = url;
        this.startMs = startMs;
        this.asset = asset;
        this.looping = looping;
        this.volume = volume;
        open();
    }

    public void pause() {
        if (state != 1 && state != 2) {
            return;
        }
        if (prepared) {
            player.pause();
        }
        state = 3;
        listener.onPause(getPosition());
    }

    public void resume() {
        if (prepared) {
            player.start();
            state = 1;
        } else {
            // still preparing: it starts once prepared
            state = 2;
        }
        listener.onResume();
    }

    public void stop() {
        if (player != null) {
            release(0);
        }
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            startMs = ms;
        }
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getState() {
        return state;
    }

    public int getContext() {
        return context;
    }

    public String getUrl() {
        return url;
    }

    private void open() {
        player = new MediaPlayer();
        prepared = false;
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        player.setOnBufferingUpdateListener(playerListener);
        try {
            if (asset) {
                AssetFileDescriptor fd = appContext.getAssets().openFd(url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(url);
            }
            player.setLooping(looping);
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (Exception e) {
            release(3);
            return;
        }
        state = 2;
        // a reconnect stays silent until it plays again
        if (!reconnecting) {
            listener.onBuffering();
        }
    }

    private void release(int stoppingContext) {
        int position = getPosition();
        player.release();
        player = null;
        prepared = false;
        reconnecting = false;
        state = 0;
        listener.onStop(context, stoppingContext, position);
    }

    private final PlayerListener playerListener = new PlayerListener();

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            prepared = true;
            if (startMs > 0) {
                mp.seekTo(startMs);
            }
            // paused while buffering: resume starts it
            if (state == 3) {
                return;
            }
            mp.start();
            state = 1;
            if (reconnecting) {
                reconnecting = false;
                listener.onReconnected();
            } else {
                listener.onStart();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                release(1);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != player) {
                return true;
            }
            if (context == 0 && state == 1) {
                // a playing stream dropped: open it once more
                player.release();
                reconnecting = true;
                open();
            } else {
                release(3);
            }
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mp == player) {
                listener.onBufferingPercent(percent);
            }
        }
    }
}
