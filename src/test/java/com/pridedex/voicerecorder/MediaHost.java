package com.pridedex.voicerecorder;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.function.Consumer;

/**
 * Test support, the host's part of playback: the system hands a controller's commands to the media
 * session's callback and the session's metadata to its controllers, where the host only records
 * them; a player keeps its playback speed, where the host's has none. Use with {@code @Config(shadows = {MediaHost.Session.class,
 * MediaHost.Controls.class, MediaHost.Controller.class, MediaHost.Player.class})}.
 */
public final class MediaHost {
    private static MediaSession.Callback callback;
    private static Handler handler;
    private static MediaMetadata metadata;

    private MediaHost() {
    }

    private static void send(Consumer<MediaSession.Callback> call) {
        MediaSession.Callback target = callback;
        if (target != null) handler.post(() -> call.accept(target));
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback sessionCallback, Handler sessionHandler) {
            callback = sessionCallback;
            metadata = null;
            handler = sessionHandler != null ? sessionHandler : new Handler(Looper.getMainLooper());
            reflector(SessionReflector.class, session).setCallback(sessionCallback, sessionHandler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata sessionMetadata) {
            metadata = sessionMetadata;
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return metadata;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver receiver) {
            send(c -> c.onCommand(command, args, receiver));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls extends ShadowTransportControls {
        @Override
        protected void play() {
            send(MediaSession.Callback::onPlay);
        }

        @Override
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Override
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Override
        protected void seekTo(long position) {
            send(c -> c.onSeekTo(position));
        }

        @Override
        protected void playFromUri(Uri uri, Bundle extras) {
            send(c -> c.onPlayFromUri(uri, extras));
        }

        @Override
        protected void sendCustomAction(String action, Bundle args) {
            send(c -> c.onCustomAction(action, args));
        }
    }
}
