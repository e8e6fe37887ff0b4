/*
 * Plays one audio file in the background and exposes it to controllers through a media session
 * whose token this MediaBrowserServiceCompat publishes. A play-from-URI request stores the file,
 * and preparePlayer prepares it asynchronously. When preparation finishes, metadata is published
 * and play is issued through the session's own transport controls, so every start passes through
 * onPlay. onPlay takes audio focus, starts the player, moves the service to the foreground and
 * posts a notification. Pause, stop, seek, repeat, speed, focus changes, noisy-audio broadcasts,
 * completion and errors all act on the shared mediaPlayer, audioFile, playbackSpeed and preparing
 * fields. released, set in onDestroy, makes later callbacks return early.
 */
package com.pridedex.voicerecorder.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.MainActivity;

import app.util2.FileNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;




public class AudioService extends MediaBrowserServiceCompat implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Created in onCreate by setupMediaSession; most control paths, including internal ones, go
     * through its controller so that state and notifications stay in step.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Null after stop, error or a failed prepare; preparePlayer and createMediaPlayer rebuild it
     * on demand.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set only by onPlayFromUri; the notification builder dereferences it, so notifications must
     * not be built before a file has been chosen.
     */
    private File audioFile;

    private final String channelId = "Voice_Recorder_player";
    /**
     * Id for the playing and paused notifications; onStartCommand uses notificationId + 1 for its
     * short-lived placeholder so the two never replace each other.
     */
    private final int notificationId = 1001;
    private NotificationManager notificationManager;
    /**
     * Only REPEAT_MODE_ONE changes behaviour, in onCompletion; every other mode stops at the end.
     */
    private int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
    private Notification notification = null;
    /**
     * Set once in onDestroy; callbacks that check it return instead of touching the released
     * player or session.
     */
    private boolean released = false;
    private boolean serviceStarted = false;
    /**
     * Records whether a focus loss interrupted active playback, so that regaining focus resumes
     * only in that case.
     */
    private boolean pausedByFocus = false;
    /**
     * Reported with every playback state and applied on each start; reset to 1.0 whenever the
     * player is created or torn down, because a new player starts at normal speed.
     */
    private float playbackSpeed = 1.0f;
    /**
     * True between prepareAsync and onPrepared, so that repeated play-from-URI or seek requests do
     * not start a second preparation.
     */
    boolean preparing = false;

    /**
     * Loads audioFile into the player and starts asynchronous preparation; playback itself begins
     * later from onPrepared, by way of onPlay.
     */
    private void preparePlayer() {
        try {
            if (mediaPlayer != null && preparing) {
                return;
            }
            if (mediaPlayer == null) {
                createMediaPlayer();
            }
            // A missing or unreadable file is reported as STATE_ERROR, and no preparation is
            // started.
            if (audioFile == null || !audioFile.canRead()) {
                setPlaybackState(PlaybackStateCompat.STATE_ERROR, -1);
                return;
            }
            mediaPlayer.setDataSource(this, Uri.parse(audioFile.getAbsolutePath()));
        } catch (IllegalStateException | IOException e) {
            mediaPlayer.release();
            mediaPlayer = null;
            playbackSpeed = 1.0f;
            createMediaPlayer();
            // MediaDataSource exists only from API 23, so older devices can only report the error.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                setPlaybackState(PlaybackStateCompat.STATE_ERROR, -1);
                return;
            }
            mediaPlayer.setDataSource(new FileMediaDataSource(audioFile));
        }
        // Registered after the source is set, so it attaches to whichever player ended up in
        // mediaPlayer after the fallback.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        preparing = false;
                        updateMetadata(audioFile);
                        // Playing through the session instead of calling start() directly means
                        // the focus request, foreground start and notification in onPlay also
                        // happen for this first start.
                        mediaSession.getController().getTransportControls().play();
                    }
                }
        );
        // Set before prepareAsync so that a request arriving during preparation already sees the
        // guard.
        preparing = true;
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            // The reference is dropped, so the next preparePlayer call builds a fresh player.
            preparing = false;
            mediaPlayer = null;
            setPlaybackState(PlaybackStateCompat.STATE_ERROR, -1);
        }

    }

    /**
     * Builds a player configured for media playback, with callbacks back into this service for
     * completion, errors and finished seeks.
     */
    private void createMediaPlayer() {
        playbackSpeed = 1.0f;
        mediaPlayer = new MediaPlayer();
        // Keeps the CPU awake while audio plays with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
        );
        mediaPlayer.setVolume(1.0f, 1.0f);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Publishes the state at the new position once a seek has actually finished,
                // keeping playing or paused as the player reports.
                setPlaybackState(mp.isPlaying() ?
                        PlaybackStateCompat.STATE_PLAYING :
                        PlaybackStateCompat.STATE_PAUSED, mp.getCurrentPosition());
            }
        });
    }

    /**
     * Creates the session and routes its commands to sessionCallback. Its media-button receiver
     * lets hardware and notification buttons reach this service through onStartCommand.
     */
    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setState(PlaybackStateCompat.STATE_NONE, 0, playbackSpeed);
        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setCallback(sessionCallback);
        // Without these flags the session would not be delivered media-button or transport-control
        // commands.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(mbrIntent);

        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mediaSession.getSessionToken());
    }

    /**
     * Called from onPrepared, where getDuration is valid. The title and subtitle come from the
     * file name through FileNames.toDisplayName, and the file is presented as track 1 of 1.
     */
    private void updateMetadata(File audioFile) {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, Uri.fromFile(audioFile).toString());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getString(R.string.action_player));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, FileNames.toDisplayName(audioFile.getName()));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, FileNames.toDisplayName(audioFile.getName()));
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration());

        // Set the metadata for the currently playing media item.
        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Uses the new state itself to decide which actions are offered.
     */
    private void setPlaybackState(int state, long position) {
        updatePlaybackState(state, position, state);
    }

    /**
     * Offers PAUSE only while playing and PLAY otherwise, so controllers show the matching button.
     * PLAY_PAUSE, SEEK_TO and STOP are always offered, and a position of -1 means the position is
     * unknown.
     */
    private void updatePlaybackState(int state, long position, int currentState) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        if (currentState == PlaybackStateCompat.STATE_PLAYING) {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_SEEK_TO |
                    PlaybackStateCompat.ACTION_STOP);
        } else {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_SEEK_TO |
                    PlaybackStateCompat.ACTION_STOP);
        }
        stateBuilder.setState(state, position, playbackSpeed);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Receives every transport command, whether it comes from clients, media buttons, the
     * notification or the service's own internal calls.
     */
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {

        private int lastPosition = 0;
        private long lastPositionTime;

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            if (released) {
                return;
            }
            if (command.equals("SET_SPEED")) {
                try {
                    float speed = extras.getFloat("SPEED");
                    playbackSpeed = speed;
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
                        }
                        setPlaybackState(mediaPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, mediaPlayer.getCurrentPosition());
                    } else {
                        setPlaybackState(PlaybackStateCompat.STATE_STOPPED, -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("AudioService", "Unable to change speed");
                }
            }
        }

        @Override
        public void onPlay() {
            super.onPlay();
            if (!checkAudioFocus()) {
                return;
            }
            if (released) {
                return;
            }
            try {
                if (mediaPlayer == null || audioFile == null) {
                    return;
                }
                mediaPlayer.start();
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.getCurrentPosition());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
                }

            } catch (IllegalStateException e) {
                return;
            }

            // Starts the service only once per playback so it outlives unbound clients. On O and
            // later a foreground-started service must call startForeground, which
            // showPlayingNotification does just below.
            if (!serviceStarted) {
                Intent intent = new Intent(getApplicationContext(), AudioService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                serviceStarted = true;
            }
            mediaSession.setActive(true);
            showPlayingNotification();
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            super.onPlayFromUri(uri, extras);
            if (mediaPlayer != null && preparing) {
                return;
            }
            AudioService.this.audioFile = new File(uri.getPath());
            preparePlayer();
        }

        @Override
        public void onPause() {
            super.onPause();
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    setPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaPlayer.getCurrentPosition());
                    showPausedNotification();
                }
            } catch (IllegalStateException ex) {
                setPlaybackState(PlaybackStateCompat.STATE_STOPPED, -1);
                serviceStarted = false;
                stopForeground(true);
                notification = null;
                stopSelf();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            stopPlayback();
        }

        @Override
        public void onSeekTo(long requestedPosition) {
            super.onSeekTo(requestedPosition);
            if (released) {
                return;
            }
            if (mediaPlayer == null && audioFile != null) {
                preparePlayer();
                return;
            } else if (mediaPlayer == null) {
                return;
            }
            try {
                mediaPlayer.seekTo((int) requestedPosition);
                lastPosition = mediaPlayer.getCurrentPosition();
                lastPositionTime = System.currentTimeMillis();
                setPlaybackState(mediaPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, mediaPlayer.getCurrentPosition());
            } catch (IllegalStateException ex) {
                if (audioFile != null) {
                    preparePlayer();
                }
            }
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            super.onSetRepeatMode(repeatMode);
            AudioService.this.repeatMode = repeatMode;
            mediaSession.setRepeatMode(repeatMode);
        }

    };

    /**
     * Shared teardown for onStop, the notification stop action and focus loss. It releases the
     * player and broadcasts ACTION_STOP_PLAYBACK for in-app listeners. It then reports STOPPED,
     * deactivates the session, removes the notification and stops the service.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playbackSpeed = 1.0f;
        sendBroadcast(new Intent(ACTION_STOP_PLAYBACK));
        setPlaybackState(PlaybackStateCompat.STATE_STOPPED, -1);
        mediaSession.setActive(false);
        notification = null;
        stopForeground(true);
        notificationManager.cancel(notificationId);
        stopSelf();
        serviceStarted = false;
    }

    /**
     * Called only from onPause just after pausing, so the player is valid for getCurrentPosition.
     */
    private void showPausedNotification() {

        NotificationCompat.Builder builder = createNotificationBuilder(this, mediaSession);

        int playingTimeSeconds = mediaPlayer.getCurrentPosition() / 1000;
        // Splits the position into minutes and seconds: 125000 ms is 125 s, shown as 02:05.
        String time = String.format("%02d:%02d", playingTimeSeconds / 60, playingTimeSeconds % 60);

        Intent intent = new Intent(AudioService.this, AudioService.class);
        intent.setAction(ACTION_STOP_PLAYBACK);
        // Both dismissing the notification and its stop button deliver ACTION_STOP_PLAYBACK to
        // onStartCommand, which calls stopPlayback.
        PendingIntent pendingIntent = PendingIntent.getService(AudioService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(pendingIntent);

        // The resume button sends a PLAY_PAUSE media-button intent, which onStartCommand hands to
        // the session.
        builder.addAction(R.drawable.play, getString(R.string.notification_resume), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        builder.addAction(R.drawable.stop, getString(R.string.notification_stop), pendingIntent);

        builder.setSmallIcon(R.drawable.notification_paused);
        builder.setSound(null);
        builder.setVibrate(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        }
        builder.setContentTitle(String.format("%s (%s)", getString(R.string.notification_paused), time));

        notification = builder.build();

        // Depending on Build.MANUFACTURER, the service either leaves the foreground while keeping
        // the notification, so the notification can be swiped away, or re-posts itself as
        // foreground with the paused notification.
        if (!Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
            stopForeground(false);
        } else {
            startForeground(notificationId, notification);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.notify(notificationId, notification);
        } else {
            NotificationManagerCompat.from(this).notify(notificationId, notification);
        }
    }

    /**
     * Built each time playback starts; marked ongoing so it cannot be swiped away while audio
     * plays.
     */
    private void showPlayingNotification() {

        NotificationCompat.Builder builder = createNotificationBuilder(this, mediaSession);

        Intent intent = new Intent(AudioService.this, AudioService.class);
        intent.setAction(ACTION_STOP_PLAYBACK);
        PendingIntent pendingIntent = PendingIntent.getService(AudioService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(pendingIntent);

        builder.addAction(R.drawable.pause, getString(R.string.notification_pause), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        builder.addAction(R.drawable.stop, getString(R.string.notification_stop), pendingIntent);

        builder.setSmallIcon(R.drawable.notification_play);
        builder.setOngoing(true);
        builder.setSound(null);
        builder.setVibrate(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        }
        // This replaces the delete intent set above, so dismissal sends a STOP media-button intent
        // to the session.
        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        notification = builder.build();
        // Satisfies the foreground requirement that follows startForegroundService in onPlay.
        startForeground(notificationId, notification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.notify(notificationId, notification);
        } else {
            NotificationManagerCompat.from(this).notify(notificationId, notification);
        }
    }

    /**
     * Requests permanent focus with this service as the change listener. Only
     * AUDIOFOCUS_REQUEST_GRANTED counts, so a failed or delayed grant makes onPlay return without
     * playing.
     */
    private boolean checkAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .setFocusGain(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build()
                    ).build();
            result = am.requestAudioFocus(focusRequest);
        } else {
            result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Used both as a service intent action, handled in onStartCommand, and as the broadcast sent
     * by stopPlayback.
     */
    public static final String ACTION_STOP_PLAYBACK = "com.smartmobitools.voicerecorder.STOP_PLAYBACK";

    /**
     * Pauses playback through the session when audio becomes noisy, for example when headphones are
     * unplugged. Any exception is swallowed.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Pausing through the session, not the player, makes onPause post the paused
                    // notification too.
                    mediaSession.getController().getTransportControls().pause();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Requires audioFile to be set. The title and text come from the session metadata, with the
     * file's display name as the fallback text, and tapping the notification opens MainActivity
     * with the recording path. MediaStyle bound to the session token lets the system show media
     * controls.
     */
    public NotificationCompat.Builder createNotificationBuilder(Context context, MediaSessionCompat mediaSession) {

        MediaControllerCompat controller = mediaSession.getController();
        android.support.v4.media.MediaMetadataCompat mediaMetadata = controller.getMetadata();

        Intent in = new Intent(this, MainActivity.class);
        in.setAction("_ACTION_NOTIFICATION_OPEN_RECORDING");
        in.putExtra("RECORDING_PATH", audioFile.getAbsolutePath());
        in.putExtra("com.pridedex.voicerecorder.NEW_STATE", 12);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
        // 0, so the path always matches the current file.
        PendingIntent resIn = PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setColorized(true);

        builder.setColor(Color.rgb(0xff, 0xab, 0x96));
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()))
                .setContentTitle(mediaMetadata == null ? "Now Playing" : mediaMetadata.getDescription().getTitle())
                .setContentText(mediaMetadata == null || mediaMetadata.getDescription() == null ? FileNames.toDisplayName(audioFile.getName()) : mediaMetadata.getDescription().getSubtitle())
                .setContentIntent(resIn)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        return builder;
    }

    //region MediaBrowserServiceCompat specific methods

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package gets a browse root; other callers receive null and cannot
        // connect.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    /**
     * No browsable items are offered; the session is used only for transport control.
     */
    @Override
    public void onLoadChildren(String parentId, Result result) {
        result.sendResult(null);
    }

    //endregion

    //region AudioManager listener

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient loss pauses and records whether audio was playing; regaining focus resumes
        // only in that case. For example, a call during playback pauses, and focus gain afterwards
        // plays again. Permanent loss stops and releases the player, so a later gain finds no
        // player to resume. Ducking lowers the volume to 0.3 until focus returns.
        if (released) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (mediaPlayer != null) {
                        if (pausedByFocus) {
                            mediaSession.getController().getTransportControls().play();
                        }
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                } catch (IllegalStateException ex) {
                }
                pausedByFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    pausedByFocus = mediaPlayer != null && mediaPlayer.isPlaying();
                } catch (Exception x) {
                    pausedByFocus = false;
                }
                mediaSession.getController().getTransportControls().stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    pausedByFocus = mediaPlayer != null && mediaPlayer.isPlaying();
                } catch (Exception x) {
                    pausedByFocus = false;
                }
                mediaSession.getController().getTransportControls().pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(0.3f, 0.3f);
                    }
                } catch (IllegalStateException ex) {
                }
                break;
        }
    }

    //endregion

    //region MediaPlayer listener

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With REPEAT_MODE_ONE the position returns to 0 through the session and the player is
        // restarted directly. Otherwise the end of the file stops playback and tears down the
        // service state.
        if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) {
            mediaSession.getController().getTransportControls().seekTo(0);
            if (!mp.isPlaying()) {
                mp.start();
            }
        } else {
            mediaSession.getController().getTransportControls().stop();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     * The player is discarded and the next request builds a new one.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mediaPlayer.release();
        mediaPlayer = null;
        playbackSpeed = 1.0f;
        setPlaybackState(PlaybackStateCompat.STATE_ERROR, -1);
        return true;
    }

    //endregion

    //region Service lifecycle methods

    @Override
    public void onCreate() {
        // From O on, the channel must exist before any notification is posted; lights, vibration,
        // sound and badge are disabled.
        super.onCreate();

        //region Setup notification
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Audio Player", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        //endregion

        createMediaPlayer();
        // The player must exist before the session, because session callbacks may act on it right
        // away.
        setupMediaSession();
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered here and unregistered in onDestroy, so the noisy-audio pause works for the
        // whole life of the service.
        registerReceiver(noisyReceiver, noisyFilter);

        if (notification != null) {
            startForeground(notificationId, notification);
        }
    }

    /**
     * A start arriving while the session is inactive, such as a stray media button, still has to
     * satisfy the foreground requirement. It therefore posts a minimal placeholder and stops the
     * service. The stop action tears down playback; any other intent is passed to
     * MediaButtonReceiver, which delivers its key event to sessionCallback. START_NOT_STICKY means
     * the service is not recreated after the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mediaSession.isActive()) {
            final Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.notification_play)
                    .setPriority(NotificationCompat.PRIORITY_MIN).build();

            startForeground(notificationId + 1, notification);
            stopSelf();
            Log.w("Foreground", "session not active stopping self");
            serviceStarted = false;
        }
        if (intent.getAction() != null && intent.getAction().equals(ACTION_STOP_PLAYBACK)) {
            stopPlayback();
            return START_NOT_STICKY;
        } else {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }

        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Sets released first, so callbacks arriving during teardown return early. It then stops and
     * frees the player, gives up focus and unregisters the receiver, logging any failure there.
     * The session is detached before release so it cannot call back into this service.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        released = true;
        repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        try {
            unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaSession.setCallback(null);
        mediaSession.release();
        stopForeground(true);
        notification = null;
    }

    /**
     * Removing the app from recents also ends playback, removing the notification and stopping the
     * service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopForeground(true);
        notification = null;
        stopSelf();
        serviceStarted = false;
    }

    //endregion

    static class FileMediaDataSource extends MediaDataSource {
        /**
         * A fallback source that reads the file through one sequential stream, reopened whenever
         * MediaPlayer reads backwards.
         */
        private final File file;
        private InputStream stream;
        private long size;
        private long readOffset;

        /**
         * Size comes from file.length(), or from available() when that reports 0 or less; it stays
         * -1 when the file cannot be opened.
         */
        public FileMediaDataSource(final File file) {
            this.size = -1;
            this.file = file;
            try {
                this.stream = new FileInputStream(file);
                this.size = file.length();
                if (this.size <= 0L) {
                    try {
                        this.size = this.stream.available();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
            }
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }

        @Override
        public long getSize() {
            return this.size;
        }

        /**
         * Reads at or past the end return -1. Longer reads are clamped: with size 1000, offset 900
         * and a request for 200 bytes, only 100 are read. A backward offset reopens the stream;
         * for example, after reading up to 500, a request at 300 reopens and skips 300 bytes. A
         * short skip returns -1, and readOffset tracks where the stream now stands.
         */
        @Override
        public int readAt(final long offset, final byte[] buffer, final int startOffset, int size) throws IOException {
            if (offset >= this.size) {
                return -1;
            }
            if (offset + size > this.size) {
                size -= (int) (offset + size - this.size);
            }
            if (offset < this.readOffset) {
                this.stream.close();
                this.readOffset = 0L;
                this.stream = new FileInputStream(this.file);
            }
            if (this.stream.skip(offset - this.readOffset) != offset - this.readOffset) {
                return -1;
            }
            final int read = this.stream.read(buffer, startOffset, size);
            this.readOffset = offset + read;
            return read;
        }
    }
}
