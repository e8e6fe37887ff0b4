/*
 * Switches an ImageView between play and pause using two frame animations. The drawables are
 * loaded on a background executor at construction, and a state method called before that load
 * finishes loads them itself under the same lock. The state field records the last request, and a
 * request for a transition already marked in progress returns early. The show methods put a
 * drawable back on its first frame, while the animate methods set the transition drawable and
 * start it.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.VoiceRecorder;

public class PlayPauseAnimator {
    /**
     * Guards the drawables and state between the background loader and the callers. Java monitors
     * are reentrant, so state methods can call loadAnimations while already holding the lock.
     */
    private final Object lock = new Object();

    private final Context context;

    private AnimationDrawable playToPauseDrawable;
    private AnimationDrawable pauseToPlayDrawable;

    private PlaybackState state = PlaybackState.PLAY;

    private long animationStartTime = 0;

    private enum PlaybackState {
        PAUSE,
        PLAY,
        PAUSE_TO_PLAY,
        PLAY_TO_PAUSE
    }

    public PlayPauseAnimator(Context context) {
        this.context = context;
        VoiceRecorder.backgroundExecutor.runInBackground(() -> loadAnimationsInBackground(context));
    }

    private void loadAnimations(Context context) {
        synchronized (lock) {
            // Skips reloading once the background load has set both drawables.
            if (playToPauseDrawable != null && pauseToPlayDrawable != null) return;
            Resources res = context.getResources();
            playToPauseDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(res, R.drawable.play_to_pause, null);
            pauseToPlayDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(res, R.drawable.pause_to_play, null);
        }
    }

    private void loadAnimationsInBackground(Context context) {
        loadAnimations(context);
    }

    public void showPause(ImageView imageView) {
        synchronized (lock) {
            // Returns early only while a play-to-pause transition is marked; for example,
            // animateToPause followed by showPause leaves the running animation alone.
            if (state == PlaybackState.PLAY_TO_PAUSE) return;
            state = PlaybackState.PAUSE;
            if (pauseToPlayDrawable == null) loadAnimations(context);
            // With restart set to true, setVisible puts the AnimationDrawable back on its first
            // frame before it is shown.
            pauseToPlayDrawable.setVisible(true, true);
            imageView.setImageDrawable(pauseToPlayDrawable);
        }
    }

    public void showPlay(ImageView imageView) {
        synchronized (lock) {
            // Returns early only while a pause-to-play transition is marked.
            if (state == PlaybackState.PAUSE_TO_PLAY) return;
            state = PlaybackState.PLAY;
            if (playToPauseDrawable == null) loadAnimations(context);
            playToPauseDrawable.setVisible(true, true);
            imageView.setImageDrawable(playToPauseDrawable);
        }
    }

    public void animateToPause(ImageView imageView) {
        synchronized (lock) {
            // A repeated call during the same transition does not restart it; after showPause or
            // showPlay changes the state, the transition can run again.
            if (state == PlaybackState.PLAY_TO_PAUSE) return;
            state = PlaybackState.PLAY_TO_PAUSE;
            if (playToPauseDrawable == null) loadAnimations(context);
            imageView.setImageDrawable(playToPauseDrawable);
            animationStartTime = System.currentTimeMillis();
            playToPauseDrawable.start();
        }
    }

    public void animateToPlay(ImageView imageView) {
        synchronized (lock) {
            if (state == PlaybackState.PAUSE_TO_PLAY) return;
            state = PlaybackState.PAUSE_TO_PLAY;
            if (pauseToPlayDrawable == null) loadAnimations(context);
            imageView.setImageDrawable(pauseToPlayDrawable);
            animationStartTime = System.currentTimeMillis();
            pauseToPlayDrawable.start();
        }
    }
}
