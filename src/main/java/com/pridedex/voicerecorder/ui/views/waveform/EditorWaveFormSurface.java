/*
 * Renders an audio waveform as rounded bars on a SurfaceView, with a time ruler, bookmark markers,
 * two selection handles and a playhead, on a timeline that scrolls sideways and zooms by pinch.
 * Sample buffers arrive through onWaveformReady, setDurationSeconds fixes the timeline length and
 * resets the handles, and applyZoom turns zoom, width and duration into pixelsPerSecond and the
 * displaySamples buffer that drawBars reads. Drawing happens only on a RenderThread started in
 * surfaceCreated; it waits on drawRequested until requestDraw sets and notifies it, then draws
 * under the view's own monitor, which the synchronized editing methods also hold. Touch either
 * drags a handle or the playhead, reporting through WaveFormListener, or scrolls, and two-finger
 * gestures go to a ScaleGestureDetector. trim and cut rewrite the working buffer and duration, and
 * restoreSource puts back the buffer as loaded.
 */
package com.pridedex.voicerecorder.ui.views.waveform;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements SurfaceHolder.Callback so the render thread starts and stops with the surface, and
 * WaveformLoader.Listener to receive finished sample buffers.
 */
public class EditorWaveFormSurface extends SurfaceView implements SurfaceHolder.Callback, WaveformLoader.Listener {

    /**
     * Current touch gesture. onTouchEvent sets it and resets it to NONE on ACTION_UP or
     * ACTION_CANCEL.
     */
    private enum Session {
        NONE, SCROLL, ZOOM, SELECTION
    }

    /**
     * Called directly from onWaveformReady and from handle drags in onTouchEvent with no null
     * check, so setCallback has to run before either can happen.
     */
    public interface WaveFormListener {
        void onWaveformChanged();

        void onSelectionMoved(boolean isLeftHandle);

        /**
         * Receives the playhead time in milliseconds, already clamped to the range from zero to
         * the duration.
         */
        void onPlayheadMoved(int newTimeMs);
    }

    // Touch/platform
    private WaveFormListener listener;
    private ScaleGestureDetector scaleDetector;
    private final float hitTolerance = 15f;
    /**
     * Finger x and scrollX captured on ACTION_DOWN. Each move sets the scroll from these starting
     * values rather than adding up small deltas.
     */
    float touchDownX;
    float touchDownScroll;
    private final float minScale = 1f;
    private RenderThread renderThread;
    private int backgroundColor;
    /**
     * Doubles as the render thread's wait monitor. It starts true so the first pass of the render
     * loop draws without waiting.
     */
    private final AtomicBoolean drawRequested = new AtomicBoolean(true);
    private Bitmap tagBitmap;

    // Timeline + scroll
    float sourceDuration = 1;
    /**
     * Starts at 1 so the divisions by duration in applyZoom and setDurationSeconds stay finite
     * before a real duration is set.
     */
    float durationSeconds = 1;
    /**
     * Fifteen seconds times zoom fit across the view width, so a larger value shows more audio.
     * Example: width 1080 at zoom 2 gives 1080 / 30 = 36 px/s.
     */
    float zoom = 1;
    int viewWidth = 0;
    int viewHeight = 0;
    /**
     * Horizontal offset in track pixels. clampScroll keeps it between 0 and the pixel width of the
     * whole track.
     */
    public float scrollX = 0;
    /**
     * A sixth of the width, set in onSizeChanged, so time zero sits that far in from the left edge
     * when scrollX is 0.
     */
    private float leftPadding = 0;
    /** Pixels per second of audio at the current zoom. */
    double pixelsPerSecond = 0;

    // Sample data
    float samplesPerSecond = 0;
    /**
     * displaySamples is what drawBars reads, samples is the working buffer that trim and cut edit,
     * and loadedSamples keeps the buffer as delivered so restoreSource can bring it back.
     */
    float[] displaySamples = new float[0];
    float[] samples = new float[0];
    float[] loadedSamples = new float[0];
    /**
     * Divisor for bar height, replaced by the maximum amplitude reported in onWaveformReady and
     * reset to 5 by reset.
     */
    double amplitudeScale = 5;
    RectF bounds = new RectF();
    /**
     * Holds only BookmarkMarker instances built in setBookmarks; each loop over it casts to that
     * type.
     */
    List bookmarks = new ArrayList<>();

    // Paints
    Paint outlinePaint = new Paint();
    Paint backgroundPaint = new Paint();
    Paint selectionPaint = new Paint();
    Paint labelPaint = new Paint();
    Paint selectionLabelPaint = new Paint();
    Paint playheadPaint = new Paint();
    Paint handlePaint = new Paint();
    Paint tickDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint tickPaint = new Paint();
    Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint activeBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint iconPaint = new Paint();

    // Layout constants
    private final int barRadius = toPx(2);
    private final int topY = toPx(28);
    private final int bottomPadding = toPx(12);
    private final int markerY = toPx(18);
    private final int labelY = toPx(10);
    private final int tickHalfLength = toPx(3);
    private final int markerRadius = toPx(1.9f);
    /**
     * A drag whose scroll value lands within this many pixels of a bookmark's track x snaps onto
     * it in scrollTo.
     */
    private final int snapDistance = toPx(5);

    // RTL support
    public boolean rtl = false;

    // Threading
    private Object surfaceLock = new Object();

    // Selections
    public SelectionRange startHandle = new SelectionRange();
    public SelectionRange endHandle = new SelectionRange();
    public SelectionRange playhead = new SelectionRange(true);
    private Session touchMode = Session.NONE;

    // Playback animation
    long playbackStartMs = System.currentTimeMillis();
    int playbackBaseMs = 0;
    float playbackRate = 1.0f;
    boolean playing = false;
    // Zoom resampling state
    boolean toggle = true;
    boolean samplesDirty = false;

    // Ruler tick table
    final int[] timeSteps = {1, 5, 10, 30, 60, 300, 600, 1800, 3600};
    final int[] timeSubdivisions = {1, 5, 10, 3, 6, 5, 10, 3, 6};

    // Waveform loading
    private final WaveformLoader loader;

    // Constructor
    public EditorWaveFormSurface(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Passes this view, which implements the loader's Listener interface, when obtaining the
        // loader.
        loader = WaveformLoader.getInstance(this);
        init(context);
    }

    // Zoom calculation
    private synchronized void applyZoom(float newZoom) {
        // Zoom bounds: at least 0.5, at most max(1, duration * 1.5 / 15)
        float screenPercent = durationSeconds > 0 ? xToTime(scrollX) / durationSeconds : 0;
        double oldPixelsPerSecond = pixelsPerSecond;
        float maxZoom = Math.max(1f, durationSeconds * 1.5f / 15f);
        zoom = newZoom;
        zoom = Math.max(zoom, 0.5f);
        zoom = Math.min(zoom, maxZoom);
        pixelsPerSecond = (double) viewWidth / (zoom * 15);
        // While the loader reports idle, a fixed rate of 8 is used, and drawBars draws flat
        // placeholder bars.
        if (loader.isIdle()) {
            samplesPerSecond = 8;
        } else if (zoom >= 1) {
            // Recompute downSample only when:
            //  - toggle (every other call), OR
            //  - samplesDirty (the raw buffer just changed), OR
            //  - zoom == maxZoom
            // At zoom == 1.0 the raw samples are used directly.
            if (zoom == 1.0f) {
                displaySamples = samples;
            } else if (samplesDirty || toggle || zoom == maxZoom) {
                // Resampling runs only for zooms other than exactly 1, and only under the
                // conditions listed above. Otherwise the previous displaySamples stays.
                displaySamples = loader.downSample(samples, 1 / zoom);
            }
            toggle = !toggle;
            samplesPerSecond = displaySamples.length / durationSeconds;
            if (samplesPerSecond == 0) {
                samplesPerSecond = 8;
            }
        } else {
            // zoom < 1: use raw samples when they just changed,
            // otherwise keep the previous downSample result
            if (samplesDirty) displaySamples = samples;
        }
        // Cleared here so a buffer change forces exactly one rebuild.
        samplesDirty = false;
        float deltaScale = (float) (durationSeconds * (pixelsPerSecond - oldPixelsPerSecond));
        scrollX += (deltaScale * screenPercent);
        clampScroll(scrollX);
    }

    /**
     * For both directions the cap works out to durationSeconds × pixelsPerSecond, because in RTL
     * timeToX(0) equals the full width. Example: 60 s at 36 px/s allows 0..2160.
     */
    private synchronized void clampScroll(float scroll) {
        scrollX = scroll;
        if (rtl) {
            scrollX = Math.min(timeToX(0), scrollX);
        } else {
            scrollX = Math.min(timeToX(durationSeconds), scrollX);
        }
        scrollX = Math.max(scrollX, 0);
    }

    // Scroll, snapping to bookmark markers
    private void scrollTo(float scroll) {
        // The first bookmark within snapDistance wins. Its x is a track coordinate without
        // leftPadding, the same space as the scroll value, and its position is taken as seconds by
        // timeToX.
        for (Object o : bookmarks) {
            BookmarkMarker marker = (BookmarkMarker) o;
            float markerX = timeToX(marker.position);
            if (Math.abs(markerX - scroll) < snapDistance) {
                scroll = markerX;
                break;
            }
        }
        clampScroll(scroll);
    }

    // Time formatting
    private String formatTime(int seconds) {
        if (seconds < 0) return "";
        int minutes = seconds / 60;
        int remSeconds = seconds % 60;
        return String.format("%02d:%02d", minutes, remSeconds);
    }

    private String formatPrecise(int timeMs) {
        if (timeMs < 0) return "";
        // Example: 61234 ms gives "01:01.23". The fraction is remMs / 10, printed as two digits.
        int seconds = timeMs / 1000;
        int minutes = seconds / 60;
        int remSeconds = seconds % 60;
        int remMs = timeMs % 1000;
        int tenths = remMs / 10;
        return String.format("%02d:%02d.%02d", minutes, remSeconds, tenths);
    }

    /**
     * Chooses the smallest step longer than a seventh of the visible seconds, which puts about six
     * or seven major ticks on screen. Example: 30 s visible gives a limit of 4.29, and the loop
     * stops at step 5, index 1. If even 3600 does not exceed the limit, index 5 is returned.
     */
    private int getTimeFrameIndex() {
        int visibleSeconds = (int) (viewWidth / pixelsPerSecond);
        float maxStep = visibleSeconds / 7f;
        int index = 5;
        // Lowest index from the top whose step still exceeds maxStep
        for (int i = timeSteps.length - 1; i >= 0 && timeSteps[i] > maxStep; --i) {
            index = i;
        }
        return index;
    }

    /**
     * Extrapolated from the last sync point, so the playhead moves smoothly between updatePlayback
     * calls.
     */
    private int getPlaybackPositionMs() {
        long elapsed = System.currentTimeMillis() - playbackStartMs;
        return playbackBaseMs + (int) (playbackRate * elapsed);
    }

    /**
     * Truncates to int, so small values can lose their fraction. Example: 1.9 dp at density 1.0
     * gives 1 px.
     */
    private int toPx(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    // Main drawing method
    private void drawFrame(Canvas canvas) {
        if (pixelsPerSecond == 0) {
            return;
        }
        // The bar area runs from topY down to bottomPadding above the bottom edge. The ruler
        // labels and dots sit above it at labelY and markerY.
        float syy = topY;
        float barHeight = (viewHeight - (bottomPadding + syy));
        // Screen x of the track's start and end. The strips outside them in the bar area are
        // filled with the background color.
        float startX = -scrollX + leftPadding;
        float endX = -scrollX + leftPadding + timeToX(durationSeconds);
        if (startX > 0)
            canvas.drawRect(0, syy, startX, syy + barHeight, backgroundPaint);
        if (endX < viewWidth)
            canvas.drawRect(endX, syy, viewWidth, syy + barHeight, backgroundPaint);
        // Time at screen x = 0, found by inverting the screen mapping −scrollX + leftPadding +
        // timeToX(t). It is negative while scrollX < leftPadding, and drawBars then skips the
        // negative indices.
        float currentTime = rtl ? xToTime((scrollX + (viewWidth - leftPadding))) : xToTime(scrollX - leftPadding);
        float centerY = syy + (barHeight / 2);
        float halfHeight = barHeight / 2;
        drawBars(canvas, currentTime, centerY, halfHeight);
        // Time ruler
        int index = getTimeFrameIndex();
        // Spacing of the minor ticks. Example: index 1 gives 5 / 5 = 1 s, and index 3 gives 30 / 3
        // = 10 s.
        int subdivision = timeSteps[index] / timeSubdivisions[index];

        // Walks from time zero, including ticks scrolled off the left, and stops only after
        // drawing the first tick past the screen edge. The track's end does not stop it.
        for (int i = 0; ; i++) {
            int time = i * subdivision;
            boolean isMajor = (time % timeSteps[index]) == 0;
            float px = -scrollX + leftPadding + timeToX(time);
            drawTick(canvas, time, px, isMajor, index);
            if ((rtl ? px <= 0 : px > getWidth())) break;
        }
        // Draw selection range
        handlePaint.setStyle(Paint.Style.STROKE);
        float left = startHandle.getX();
        float right = endHandle.getX();
        float markerTop = syy;
        float markerBottom = syy + barHeight;
        canvas.drawRect(left, markerTop, right, markerBottom, selectionPaint);
        // The handles drawn below use handlePaint in fill style, so their end circles are solid.
        handlePaint.setStyle(Paint.Style.FILL);
        // Bookmark markers
        for (Object o : bookmarks) {
            BookmarkMarker marker = (BookmarkMarker) o;
            marker.draw(canvas, markerTop, markerBottom);
        }
        // Playhead follows playback when active
        if (playing) {
            int pos = getPlaybackPositionMs();
            int dur = (int) (durationSeconds * 1000f);
            playhead.timeMs = Math.min(dur, Math.max(0, pos));
        }
        // Draw handles and playhead
        startHandle.draw(canvas, markerTop, markerBottom);
        endHandle.draw(canvas, markerTop, markerBottom);
        playhead.draw(canvas, markerTop, markerBottom);
    }

    /**
     * A tick at a second that exactly matches a bookmark position is skipped so the bookmark dot
     * is not drawn over. Majors that will not stay majors at the next coarser level fade out, and
     * minors fade when the next level has fewer subdivisions. The dot alpha ranges over 100..160,
     * the label over 0..222 and the minor line over 0..100.
     */
    private void drawTick(Canvas canvas, int timeSeconds, float xPos, boolean isMajor, int index) {
        if (timeSeconds < 0) return;
        for (Object bookmark : bookmarks) {
            if (((BookmarkMarker) bookmark).position == timeSeconds) {
                return;
            }
        }
        int pctMax = timeSteps.length;
        int fadeIndex = Math.min(index + 1, pctMax - 1);
        int currentStep = timeSteps[index];
        int fadeStep = timeSteps[fadeIndex];
        int currentSubdiv = timeSubdivisions[index];
        int fadeSubdiv = timeSubdivisions[fadeIndex];
        float alpha = 1.0f;
        if (isMajor) {
            if ((timeSeconds % fadeStep != 0)) {
                alpha = tickFade(currentStep);
            }
            tickDotPaint.setAlpha(100 + (int)(60 * alpha));
            labelPaint.setAlpha((int) (222 * alpha));
            canvas.drawText(formatTime(timeSeconds), xPos, labelY, labelPaint);
            canvas.drawCircle(xPos, markerY, markerRadius, tickDotPaint);
        } else {
            if (currentSubdiv > fadeSubdiv) {
                alpha = tickFade(currentStep);
            }
            tickPaint.setAlpha((int) (alpha * 100));
            canvas.drawLine(xPos, markerY - tickHalfLength, xPos, markerY + tickHalfLength, tickPaint);
        }
    }

    /**
     * Draws one bar per display sample from the first visible one. pixelStep is the spacing and
     * half of it is the gap. subPixelOffset shifts the bars by the fraction of a sample, so
     * scrolling moves them smoothly instead of in whole steps. Example: 36 px/s with 8 samples/s
     * gives a 4.5 px step and 2.25 px bars.
     */
    private void drawBars(Canvas canvas, float currentTime, float centerY, float halfHeight) {
        float rawIndex = currentTime * samplesPerSecond;
        int sampleIndex = (int) rawIndex;
        float pixelStep = (float) (pixelsPerSecond / samplesPerSecond);
        float barGap = 0.5f * pixelStep;
        float subPixelOffset = (rawIndex - sampleIndex) * pixelStep;
        float selectLeft = startHandle.getX();
        float selectRight = endHandle.getX();
        float minX = Math.min(selectLeft, selectRight);
        float maxX = Math.max(selectLeft, selectRight);
        int tick = 0;
        while (true) {
            float x = (rtl ? (viewWidth - ((tick * pixelStep) - subPixelOffset)) : ((tick * pixelStep) - subPixelOffset));
            int index = sampleIndex + tick;
            boolean inSelection = x >= minX && x <= maxX;
            if (index >= 0) {
                // Replaces the buffer with one minimal sample and pins the index to 0. The loop
                // then draws flat bars until the screen edge, because the end-of-buffer test can
                // never be met.
                if (loader.isIdle()) {
                    displaySamples = new float[1];
                    displaySamples[0] = 0.05f;
                    index = 0;
                }
                if (index >= displaySamples.length) return;
                // Heights are scaled so a sample equal to amplitudeScale plus that offset reaches
                // halfHeight, and a floor keeps even silent samples visible as thin bars.
                float barHeightVal = Math.max(0.05f, displaySamples[index] - 30);
                double barHeight = halfHeight * barHeightVal / amplitudeScale;
                float barTop = centerY - (float) barHeight;
                float barBottom = centerY + (float) barHeight;
                float barWidth = pixelStep - barGap;
                Paint p = inSelection ? activeBarPaint : barPaint;
                int r = barRadius;
                canvas.drawRoundRect(x, barTop, x + barWidth, barBottom, r, r, p);
            }
            // The loop also ends when the buffer runs out (above), whichever comes first.
            if ((rtl ? x <= 0 : x > getWidth())) return;
            tick += 1;
        }
    }

    /**
     * In RTL, time zero maps to the far end of the track. Example: a 60 s track at 36 px/s puts 10
     * s at x 360 in LTR and at 1800 in RTL.
     */
    private float timeToX(float time) {
        if (rtl) {
            return (float) (durationSeconds * pixelsPerSecond) - (float) (time * pixelsPerSecond);
        }
        return (float) (time * pixelsPerSecond);
    }

    /**
     * Exact inverse of timeToX. It returns 0 before any width is known, which keeps applyZoom and
     * drawFrame away from a division by zero.
     */
    private float xToTime(float xPos) {
        if (pixelsPerSecond == 0) return 0f;
        if (rtl) {
            return (float) (((float) (durationSeconds * pixelsPerSecond) - xPos) / pixelsPerSecond);
        }
        return (float) (xPos / pixelsPerSecond);
    }

    /**
     * The argument passed is the current major step in seconds. Alpha falls from 1 to 0 as a
     * seventh of the visible seconds rises from 80% to 100% of that step. Example: step 5 with 30
     * s visible gives 4.29 against a limit of 4, so alpha is 0.71. At 35 s the alpha reaches 0
     * just as getTimeFrameIndex moves to the next step.
     */
    private float tickFade(int stepIndex) {
        int useZoom = (int) (viewWidth / pixelsPerSecond);
        float step = useZoom / 7f;
        float stepLimit = 0.8f * stepIndex;
        return 1 - Math.max(0, (step - stepLimit) / (stepIndex - stepLimit));
    }

    private void init(Context context) {
        int boundRes;
        boolean isDark = Utils.isDarkTheme(context);
        rtl = Utils.isRtlLayout();
        // On top and transparent, so the surface shows above the window, and each frame clears to
        // the theme background in RenderThread.draw.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        boundRes = Utils.getThemeResourceId(context, android.R.attr.colorBackground);
        backgroundColor = ContextCompat.getColor(context, boundRes);
        // The tag bitmap is 12 dp square. BookmarkMarker.draw offsets it by 6 dp to center it
        // under the dot.
        tagBitmap = Bitmap.createScaledBitmap(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.tag_dark),
            Utils.dpToPx(12), Utils.dpToPx(12), true);
        labelPaint.setColor(isDark ? Color.WHITE : Color.argb(255, 25, 25, 25));
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        labelPaint.setTextSize(toPx(11));
        selectionLabelPaint.setColor(Color.argb(255, 232, 59, 63));
        selectionLabelPaint.setAntiAlias(true);
        selectionLabelPaint.setTextAlign(Paint.Align.CENTER);
        selectionLabelPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        selectionLabelPaint.setTextSize(toPx(11));
        backgroundPaint.setColor(backgroundColor);
        playheadPaint.setColor(Color.rgb(222, 59, 63));
        playheadPaint.setAntiAlias(true);
        playheadPaint.setStrokeWidth(toPx(1.5f));
        tickDotPaint.setStyle(Paint.Style.FILL);
        tickDotPaint.setColor(isDark ? Color.argb(200, 255, 255, 255) : Color.argb(160, 0, 0, 0));
        tickPaint.setColor(isDark ? Color.argb(160, 255, 255, 255) : Color.argb(140, 0, 0, 0));
        tickPaint.setStrokeWidth(toPx(1.2f));
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        int colorPrimary = ContextCompat.getColor(context,
                Utils.getThemeResourceId(context, R.attr.colorPrimary));
        // Primary RGB with the alpha stripped. The selection tint and the unselected bars OR in
        // alphas of 0x14 and 0x32, about 8% and 20% opacity.
        int baseRgb = colorPrimary & 0xFFFFFF;
        int colorOnSurfaceVariant = ContextCompat.getColor(context,
                Utils.getThemeResourceId(context, R.attr.colorOnSurfaceVariant));
        handlePaint.setAntiAlias(true);
        handlePaint.setStrokeWidth(toPx(2.1f));
        handlePaint.setColor(colorOnSurfaceVariant);
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setAntiAlias(true);
        selectionPaint.setColor(0x14000000 | baseRgb);
        activeBarPaint.setColor(colorPrimary);
        barPaint.setColor(0x32000000 | baseRgb);
        accentPaint.setColor(Color.rgb(41, 121, 255));
        markerPaint.setColor(colorPrimary);
        markerPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColorFilter(new PorterDuffColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN));
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        // Turns off the double-tap-and-drag scale gesture, so only two-finger pinches change zoom.
        scaleDetector.setQuickScaleEnabled(false);
        getHolder().addCallback(this);
    }

    /**
     * Spreading the fingers gives a scale factor above 1, so dividing lowers zoom and fewer
     * seconds fit on screen.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float spanX;
        float focusX;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            applyZoom(zoom / detector.getScaleFactor());
            requestDraw();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            spanX = detector.getCurrentSpanX();
            focusX = detector.getFocusX();
            return true;
        }
    }

    /**
     * Both branches reset first. A new path starts a load at the requested sample count, while the
     * same path asks the loader to deliver its result for that path again.
     */
    public void loadWaveform(String path, int targetSamples) {
        if (loader.isOtherPath(path)) {
            reset();
            loader.load(path, targetSamples);
        } else {
            reset();
            loader.deliverResult(path);
        }
    }

    /**
     * The flag is set before the notify, so a request that arrives while the thread is drawing is
     * seen at its next check and not lost.
     */
    public void requestDraw() {
        drawRequested.set(true);
        synchronized (drawRequested) {
            drawRequested.notify();
        }
    }

    /** Syncs the playhead with the current playback position. */
    public void updatePlayback(int positionMs, boolean isPlaying, float speed) {
        this.playing = isPlaying;
        if (playbackRate != speed) {
            playbackBaseMs = positionMs;
            playbackStartMs = System.currentTimeMillis();
            playbackRate = speed;
        }
        long extrapolated = getPlaybackPositionMs();
        // Resync when paused or when the extrapolated position drifts more than 30 ms
        if (!isPlaying || Math.abs(extrapolated - positionMs) > 30L) {
            playbackBaseMs = positionMs;
            playbackStartMs = System.currentTimeMillis();
            if (!isPlaying) {
                int dur = (int) (durationSeconds * 1000f);
                int pos = Math.min(dur, Math.max(0, getPlaybackPositionMs()));
                this.playhead.timeMs = pos;
            }
        }
        requestDraw();
    }

    /**
     * Only swaps the working buffer and duration back. Handles stay put, and displaySamples is
     * rebuilt at the next applyZoom, for example via setDurationSeconds, which samplesDirty lets
     * through even when the duration is unchanged.
     */
    public void restoreSource() {
        // Restore the originally loaded samples and source duration
        samples = loadedSamples;
        durationSeconds = sourceDuration;
        // Force downSample on next applyZoom
        samplesDirty = true;
        requestDraw();
    }

    /**
     * applyZoom clamps again against the current duration. Example: source 60 s asks for 6, but
     * after trimming to 30 s the limit is 3.
     */
    public void resetZoom() {
        float maxZoom = Math.max(1f, sourceDuration * 1.5f / 15f);
        applyZoom(maxZoom);
        requestDraw();
    }

    @Override
    public void onWaveformReady(float samplesPerSecond, double maxAmplitude, float[] samples) {
        this.amplitudeScale = maxAmplitude;
        this.samplesPerSecond = samplesPerSecond;
        this.samples = samples;
        this.loadedSamples = samples;
        applyZoom(zoom);
        listener.onWaveformChanged();
        requestDraw();
    }

    public float getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * Synchronized so the render thread never sees the buffers half cleared. Zoom goes back to 1.
     */
    public synchronized void reset() {
        samples = new float[0];
        loadedSamples = new float[0];
        displaySamples = new float[0];
        amplitudeScale = 5;
        applyZoom(1);
        requestDraw();
    }

    /**
     * Example: width 1080 gives a 180 px left padding and 72 px/s at zoom 1, before applyZoom
     * reapplies the current zoom.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
        leftPadding = width / 6f;
        pixelsPerSecond = width / 15f;
        applyZoom(zoom);
        requestDraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            touchMode = Session.ZOOM;
        }
        // hitTest sets selected as a side effect, and the OR stops at the first hit, so the
        // playhead wins over the start handle and the start handle over the end handle. The
        // playhead can be grabbed only while not playing.
        if ((event.getAction() == MotionEvent.ACTION_DOWN)
                && (this.touchMode != Session.ZOOM)
                && ((!this.playing && this.playhead.hitTest(event.getX(), event.getY()))
                || this.startHandle.hitTest(event.getX(), event.getY())
                || this.endHandle.hitTest(event.getX(), event.getY()))) {
            this.touchMode = Session.SELECTION;
            return true;
        }
        if ((event.getAction() == MotionEvent.ACTION_MOVE) && (this.touchMode == Session.SELECTION)) {
            if (this.playhead.selected) {
                // The screen x is converted back to track time with the LTR inverse of getX. The
                // playhead is clamped at both ends, the start handle only at zero, and the end
                // handle only at the duration.
                this.playhead.timeMs = (int) (Math.max(0,
                        Math.min(durationSeconds, xToTime(scrollX - leftPadding + event.getX())) * 1000f));
                listener.onPlayheadMoved(this.playhead.timeMs);
            } else if (this.startHandle.selected) {
                this.startHandle.timeMs = (int) (Math.max(0, (xToTime(scrollX - leftPadding + event.getX())) * 1000f));
                listener.onSelectionMoved(true);
            } else if (this.endHandle.selected) {
                this.endHandle.timeMs = (int) (Math.min(durationSeconds,
                        (xToTime(scrollX - leftPadding + event.getX()))) * 1000f);
                listener.onSelectionMoved(false);
            }
            requestDraw();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.touchMode == Session.NONE) {
            this.touchDownX = event.getX();
            this.touchDownScroll = scrollX;
            this.touchMode = Session.SCROLL;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.endHandle.selected = false;
            this.startHandle.selected = false;
            this.playhead.selected = false;
            this.touchMode = Session.NONE;
            this.invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && this.touchMode == Session.SCROLL) {
            // Example: a down at x 200 with scroll 500, dragged to x 300, scrolls to 400, so the
            // waveform follows the finger.
            scrollTo(touchDownScroll - (event.getX() - touchDownX));
        }
        scaleDetector.onTouchEvent(event);
        requestDraw();
        return true;
    }

    /**
     * Crop samples to [startMs, endMs] and update the duration.
     */
    public synchronized void trim(int startMs, int endMs) {
        float startRatio = startMs / (durationSeconds * 1000f);
        float endRatio = endMs / (durationSeconds * 1000f);
        int s = (int) ((double) samples.length * startRatio);
        int e = (int) ((double) samples.length * endRatio);
        float[] newSamples = new float[e - s];
        for (int i = s; i < e; i++) {
            newSamples[i - s] = samples[i];
        }
        this.samples = newSamples;
        samplesDirty = true;  // force downSample cache invalidation
        // Adjust duration by removed length
        float removedMs = startMs + (durationSeconds * 1000f - endMs);
        durationSeconds = (float) (durationSeconds - removedMs / 1000.0);
    }

    /**
     * Remove middle [startMs, endMs] and keep the edges.
     */
    public synchronized void cut(int startMs, int endMs) {
        float startRatio = startMs / (durationSeconds * 1000f);
        float endRatio = endMs / (durationSeconds * 1000f);
        int s = (int) ((double) samples.length * startRatio);
        int e = (int) ((double) samples.length * endRatio);
        int removed = e - s;
        float[] newSamples = new float[samples.length - removed];
        for (int i = 0; i < newSamples.length; i++) {
            // Example: cutting 10000..20000 ms from 600 samples removes 100, leaving 500. Entries
            // before index 100 are kept, and entry 100 takes sample 200.
            newSamples[i] = (i < s) ? samples[i] : samples[i + removed];
        }
        this.samples = newSamples;
        samplesDirty = true;  // force downSample cache invalidation
        // Reduce duration by cut length
        durationSeconds = (float) (durationSeconds - (endMs - startMs) / 1000.0);
    }

    /** Release waveform data. */
    public void release() {
        loader.release();
    }

    /**
     * Synchronized with drawing, so the render thread never iterates the list while it is being
     * rebuilt. Positions are stored as given and treated as seconds.
     */
    public synchronized void setBookmarks(ArrayList<Bookmark> bookmarks) {
        this.bookmarks.clear();
        for (Bookmark bookmark : bookmarks) {
            this.bookmarks.add(new BookmarkMarker(bookmark.getPosition()));
        }
        requestDraw();
    }

    public void setCallback(WaveFormListener waveformListener) {
        this.listener = waveformListener;
    }

    /**
     * Puts the playhead and start handle at 0 and the end handle at the full duration, so the
     * selection covers the whole track. The duration is also forwarded to the loader.
     */
    public void setDurationSeconds(float seconds) {
        if (durationSeconds == seconds && !samplesDirty) return;  // samplesDirty forces a refresh even with an unchanged duration
        durationSeconds = seconds;
        samplesPerSecond = samples.length / durationSeconds;
        loader.setAudioDuration(durationSeconds);
        playhead.timeMs = 0;
        startHandle.timeMs = 0;
        endHandle.timeMs = (int) (durationSeconds * 1000f);
        if (samplesPerSecond == 0) {
            samplesPerSecond = 8;
        }
        applyZoom(zoom);
        requestDraw();
    }

    /**
     * Only records the value for restoreSource and resetZoom. The current timeline length is
     * unchanged.
     */
    public void setSourceDurationSeconds(float seconds) {
        // Store the source file's original duration
        sourceDuration = seconds;
        requestDraw();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        requestDraw();
        renderThread = new RenderThread(holder);
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread != null) {
            renderThread.setRunning(false);
            drawRequested.set(false);
            synchronized (drawRequested) {
                drawRequested.notify(); // wake the render thread so it can exit
            }
            synchronized (surfaceLock) {
                renderThread.interrupt();
            }
        }
    }

    /**
     * Sole caller of drawFrame. It draws at most once per request and spaces frames out after
     * drawing.
     */
    private class RenderThread extends Thread {
        SurfaceHolder holder;
        private boolean running = false;

        public RenderThread(SurfaceHolder holder) {
            this.holder = holder;
        }

        /**
         * surfaceLock orders drawing against surfaceDestroyed, and the view monitor keeps
         * synchronized edits such as trim, cut or setBookmarks out of a frame. A null canvas,
         * which happens when the surface is not ready, skips the frame.
         */
        private void draw() {
            synchronized (surfaceLock) {
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    if (canvas == null) return;
                    canvas.drawColor(backgroundColor);
                    synchronized (EditorWaveFormSurface.this) {
                        drawFrame(canvas);
                    }
                } finally {
                    if (canvas != null && holder.getSurface().isValid()) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }

        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            long lastDrawTime = 0L;
            while (running) {
                try {
                    // Waits only when no request is pending, and the check is made under the same
                    // monitor that requestDraw notifies.
                    synchronized (drawRequested) {
                        if (!drawRequested.get()) {
                            drawRequested.wait();
                        }
                    }
                    // Example: if a request arrives 10 ms after the previous pass began, the frame
                    // is drawn and then the thread sleeps 25 ms. On the first pass lastDrawTime is
                    // 0, so no sleep follows.
                    long sinceLastDraw = System.currentTimeMillis() - lastDrawTime;
                    lastDrawTime = System.currentTimeMillis();
                    if (drawRequested.get()) {
                        drawRequested.set(false);
                        draw();
                        long sleepMs = 35L - sinceLastDraw; // throttle redraws to about one per 35 ms
                        if (sleepMs > 0) {
                            Thread.sleep(sleepMs);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws a bookmark as a dot on the ruler line at markerY, with the tag icon 8 dp below it,
     * tinted with the primary color.
     */
    private class BookmarkMarker {
        public float position;

        public BookmarkMarker(float position) {
            this.position = position;
        }

        public void draw(Canvas canvas, float topY, float bottomY) {
            float markerX = -scrollX + leftPadding + timeToX(position);
            float markerYVal = markerY;
            float radius = markerRadius * 1f;
            canvas.drawCircle(markerX, markerYVal, radius, markerPaint);
            float drawX = markerX - toPx(6);
            float drawY = markerY + toPx(8);
            canvas.drawBitmap(tagBitmap, drawX, drawY, iconPaint);
        }
    }

    /**
     * Serves as both the selection handles and the playhead, told apart by isPlayhead. timeMs is
     * the only position state; getX turns it into screen x on every use.
     */
    public class SelectionRange {
        public int timeMs;
        private float top;
        private float bottom;
        final float hitRadius = toPx(28);
        public boolean visible = true;
        public boolean selected = false;
        private float handleOffset = toPx(4);
        public boolean isPlayhead;

        public SelectionRange() {
        }

        public SelectionRange(boolean playhead) {
            this.isPlayhead = playhead;
        }

        /**
         * Draws a 5 dp circle just above and just below the bar area, joined by a line. The time
         * label always shows for the playhead, but for a handle only while it is being dragged.
         */
        public void draw(Canvas canvas, float topY, float bottomY) {
            top = topY;
            bottom = bottomY;
            float drawX = getX();
            Paint usePaint = isPlayhead ? playheadPaint : handlePaint;
            canvas.drawCircle(drawX, topY - toPx(2.5f), toPx(5), usePaint);
            canvas.drawLine(drawX, topY, drawX, bottomY, usePaint);
            canvas.drawCircle(drawX, bottomY + toPx(2.5f), toPx(5), usePaint);
            if (isPlayhead) {
                String text = formatPrecise(timeMs);
                canvas.drawText(text, drawX, bottomY + toPx(20), selectionLabelPaint);
            } else if (selected) {
                String text = formatPrecise(timeMs);
                canvas.drawText(text, drawX, bottomY + toPx(20), selectionLabelPaint);
            }
        }

        public float getX() {
            return -scrollX + leftPadding + timeToX(timeMs / 1000f);
        }

        /**
         * Only horizontal distance counts, within 28 dp, and the y argument is ignored. The result
         * is kept in selected, which onTouchEvent uses to pick which one a drag moves.
         */
        public boolean hitTest(float x, float y) {
            selected = Math.abs(getX() - x) < hitRadius;
            return selected;
        }
    }
}
