/*
 * Animates an ImageButton between record and pause icons with two drawables loaded on a background
 * executor at construction. state holds the last icon shown, so each method acts only when it
 * changes that state. showPause loads the drawables itself if the background load has not set them
 * yet. Both state methods and the loader share one lock.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.VoiceRecorder;

public class RecordButtonAnimator {
    private final Object lock = new Object();

    private Drawable recToPauseDrawable;
    private Drawable pauseToRecDrawable;

    /**
     * Starts as REC, so calling showRec first returns without setting any drawable.
     */
    private RecordState state = RecordState.REC;

    private enum RecordState {
        REC,
        PAUSE
    }

    public RecordButtonAnimator(Context context) {
        VoiceRecorder.backgroundExecutor.runInBackground(() -> loadDrawablesInBackground(context));
    }

    private void loadDrawables(Context context) {
        synchronized (lock) {
            Resources res = context.getResources();
            recToPauseDrawable = ResourcesCompat.getDrawable(res, R.drawable.rec_to_pause_animator, null);
            pauseToRecDrawable = ResourcesCompat.getDrawable(res, R.drawable.pause_to_rec_animator, null);
        }
    }

    private void loadDrawablesInBackground(Context context) {
        loadDrawables(context);
    }

    public void showPause(ImageButton imageButton) {
        synchronized (lock) {
            if (state == RecordState.PAUSE) return;
            // Loads with the button's context, since the constructor's context is not stored.
            if (recToPauseDrawable == null) loadDrawables(imageButton.getContext());
            state = RecordState.PAUSE;
            imageButton.setImageDrawable(recToPauseDrawable);
            // A drawable of another type is shown without being started; a null drawable clears
            // the button image and nothing starts.
            if (recToPauseDrawable instanceof AnimatedVectorDrawable) {
                ((AnimatedVectorDrawable) recToPauseDrawable).start();
            }
        }
    }

    public void showRec(ImageButton imageButton) {
        synchronized (lock) {
            if (state == RecordState.REC) return;
            state = RecordState.REC;
            imageButton.setImageDrawable(pauseToRecDrawable);
            // Started only when it is an AnimatedVectorDrawable, as in showPause.
            if (pauseToRecDrawable instanceof AnimatedVectorDrawable) {
                ((AnimatedVectorDrawable) pauseToRecDrawable).start();
            }
        }
    }
}
