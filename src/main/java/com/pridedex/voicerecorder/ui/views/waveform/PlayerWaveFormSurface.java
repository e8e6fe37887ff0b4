/*
 * Draws an audio waveform as rounded bars, with a time ruler, bookmark tags and a fixed playhead
 * at the horizontal center, on a SurfaceView repainted by its own thread. Times map to pixels
 * through pixelScale, in pixels per second, and the map is mirrored when the layout runs right to
 * left. scrollOffset holds the playhead's pixel along the timeline: playback moves it from an
 * extrapolated clock, drags move it through scrollToSnap and report positions to a SeekListener,
 * and pinches change zoomLevel through applyZoom. WaveformLoader delivers the amplitude samples,
 * which applyZoom resamples for the current zoom. The draw thread redraws while playing or after
 * redrawNeeded is set, and holds the instance monitor while painting.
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
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.utils.TextFormatUtils;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerWaveFormSurface extends SurfaceView implements SurfaceHolder.Callback,
        WaveformLoader.Listener {
    /**
     * Seconds that fit across the view width at zoom level 1; the zoom level multiplies this span.
     */
    private final float zoomDivisions = 15f;
    private final float minScale = 1.0f;
    Paint timeTextPaint = new Paint();
    Paint playheadPaint = new Paint();
    Paint tickPaint;
    Paint accentPaint;
    float durationSeconds;
    float zoomLevel;
    int viewWidth;
    int viewHeight;
    /**
     * Pixel offset of the playhead time along the whole timeline, from 0 to durationSeconds *
     * pixelScale; drawFrame shifts content by centerX - scrollOffset so this point sits under the
     * playhead.
     */
    public float scrollOffset;
    /**
     * Pixels per second; zero until onSizeChanged runs, which drawFrame and pixelToSeconds treat
     * as "not laid out".
     */
    double pixelScale;
    List<BookmarkMarker> bookmarks;
    int playbackOffsetMs;
    float playbackRate;
    boolean playing;
    /**
     * Candidate intervals in seconds between labelled major ticks; getTimeFrameIndex picks one
     * from the visible span.
     */
    final int[] timeFrameSeconds;
    Paint tickDotPaint;
    float touchDownX;
    float scrollStartOffset;
    private float centerX;
    private int backgroundColor;
    private final int waveformTop;
    private ScaleGestureDetector scaleDetector;
    public boolean reversed = false;
    private SeekListener callback;

    private final int bottomPadding;
    private final int tickCenterY;
    private final int timeTextBaseline;
    private final int tickHalfLength;
    private final int dotRadius;
    private TouchMode touchMode = TouchMode.NONE;
    /**
     * Reads the time under the playhead before scaling so the same time stays centered after the
     * zoom, then rebuilds the bar samples and re-clamps the scroll.
     */
    private synchronized void applyZoom(float zoom) {
        float currentTime = pixelToSeconds(scrollOffset);
        zoomLevel = zoom;
        // Upper zoom bound is max(150, duration) / 15, truncated: a 46.7 s clip allows 10 (150 s
        // on screen) and a 600 s clip allows 40.
        int limit = (int) (Math.max(1f, 150f / durationSeconds) * durationSeconds / zoomDivisions);
        zoomLevel = Math.max(zoomLevel, minScale / 2);
        zoomLevel = Math.min(zoomLevel, limit);
        // At zoom 1 on a 1080 px view this gives 1080 / 15 = 72 px per second.
        pixelScale = (double) viewWidth / (zoomDivisions * zoomLevel);
        // With no waveform loaded the bars are placeholders, so a fixed density of 8 per second is
        // used.
        if (waveformLoader.isIdle()) {
            samplesPerSecond = 8f;
        } else if (zoomLevel >= minScale) {
            // Zoom 1 shows the raw samples unchanged; zoom levels below 1 leave scaledSamples as
            // they were.
            if (zoomLevel == minScale) {
                scaledSamples = samples;
            } else if (resampleToggle || zoomLevel == limit) {
                // downSample runs on every other zoom step during a pinch, and always on reaching
                // the limit, so the most zoomed-out view gets fresh samples.
                scaledSamples = waveformLoader.downSample(samples, 1 / zoomLevel);
            }
            resampleToggle = !resampleToggle;
            // Bar density follows the resampled array so bars stay aligned with time; an empty
            // array falls back to 8 per second.
            samplesPerSecond = scaledSamples.length / durationSeconds;
            if (samplesPerSecond == 0)
                samplesPerSecond = 8;
        }
        clampScroll(secondsToPixel(currentTime));
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private DrawThread drawThread;
    private AtomicBoolean redrawNeeded = new AtomicBoolean(true);
    private final WaveformLoader waveformLoader;
    double amplitudeRange;
    private final int barCornerRadius;
    Paint barPaint;
    Paint markerPaint;
    Paint markerBitmapPaint;

    float samplesPerSecond;
    float[] scaledSamples;
    float[] samples;
    private void resetZoom() {
        applyZoom(minScale);
    }

    public PlayerWaveFormSurface(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        // Placeholder duration used until setDurationSeconds supplies the real one.
        durationSeconds = 46.7f;
        zoomLevel = 1;
        viewWidth = 0;
        viewHeight = 0;
        scrollOffset = 0;
        centerX = 0;
        pixelScale = 0;

        samplesPerSecond = 0;
        scaledSamples = new float[0];
        samples = new float[0];
        amplitudeRange = 5.;
        barCornerRadius = dpToPx(2);
        waveformTop = dpToPx(28);
        bottomPadding = dpToPx(12);
        tickCenterY = dpToPx(18);
        timeTextBaseline = dpToPx(10);
        tickHalfLength = dpToPx(3);
        dotRadius = dpToPx(1.9f);
        bookmarks = new ArrayList<>();

        tickDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint = new Paint();

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerBitmapPaint = new Paint();

        playbackStartTime = System.currentTimeMillis();
        playbackOffsetMs = 0;
        playbackRate = 1;
        playing = false;

        resampleToggle = true;
        // Pairs by index with frameSubdivisions: a 30 s major interval with 3 subdivisions puts
        // minor ticks every 10 s.
        timeFrameSeconds = new int[]{1, 5, 10, 30, 60, 5 * 60, 10 * 60, 30 * 60, 60 * 60};
        frameSubdivisions = new int[]{1, 5, 10, 3, 6, 5, 10, 3, 6};
        // The loader comes from a shared getInstance, so loadWaveform registers this view as its
        // listener again before each load.
        this.waveformLoader = WaveformLoader.getInstance(this);
        init(context);
    }

    private Bitmap tagBitmap;
    private void init(Context context) {
        boolean isDarkTheme = Utils.isDarkTheme(context);
        reversed = Utils.isRtlLayout();
        // Draws above the window with a transparent format; drawOnce fills the theme background
        // each frame so old frames never show through.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        backgroundColor = ContextCompat.getColor(context,
                Utils.getThemeResourceId(context, android.R.attr.colorBackground));

        tagBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.tag_dark),
                Utils.dpToPx(12),
                Utils.dpToPx(12),
                true);

        timeTextPaint.setColor(isDarkTheme ? Color.WHITE : Color.argb(255, 25, 25, 25));
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setTextAlign(Paint.Align.CENTER);
        timeTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        timeTextPaint.setTextSize(dpToPx(11));

        int primaryColor = ContextCompat.getColor(context,
                Utils.getThemeResourceId(context, R.attr.colorPrimary));
        int accentColor = ContextCompat.getColor(context,
                Utils.getThemeResourceId(context, R.attr.colorAccent));

        playheadPaint.setColor(primaryColor);
        playheadPaint.setAntiAlias(true);
        playheadPaint.setStrokeWidth(dpToPx(1.5f));
        tickDotPaint.setStyle(Paint.Style.FILL);
        tickDotPaint.setColor(isDarkTheme
                ? Color.argb(200, 255, 255, 255)
                : Color.argb(160, 0, 0, 0));
        tickPaint.setColor(isDarkTheme
                ? Color.argb(160, 255, 255, 255)
                : Color.argb(140, 0, 0, 0));
        tickPaint.setStrokeWidth(dpToPx(1.2f));
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        barPaint.setColor(isDarkTheme ? Color.rgb(202, 202, 202) : Color.rgb(99, 99, 99));
        accentPaint.setColor(accentColor);
        markerPaint.setColor(accentColor);
        markerPaint.setStyle(Paint.Style.FILL);
        // SRC_IN keeps the tag bitmap's shape and paints it in the accent color.
        markerBitmapPaint.setColorFilter(
                new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        // Quick scale (double tap and drag) is off, so only two-finger pinches change zoom.
        scaleDetector.setQuickScaleEnabled(false);
        getHolder().addCallback(this);
    }


    /**
     * Called only from drawOnce while the instance monitor is held, so zoom, scroll and bookmarks
     * cannot change mid-frame.
     */
    private void drawFrame(Canvas canvas) {
        if (pixelScale == 0.0)
            return;
        if (playing) {
            // While playing, the playhead follows the extrapolated clock clamped to 0..duration,
            // overriding any scroll position.
            scrollOffset = secondsToPixel(Math.min(durationSeconds, Math.max(0, currentPlaybackMs())/1e3f));
        }
        int topY = waveformTop;
        int waveformHeight = viewHeight - (topY + bottomPadding);
        // Earliest visible time: the left edge in normal layout, or the right edge when reversed,
        // since later times then lie further left; drawBars starts drawing from that edge.
        float leftSeconds = reversed
                ? pixelToSeconds(scrollOffset + (viewWidth - centerX))
                : pixelToSeconds(scrollOffset - centerX);
        drawBars(canvas, leftSeconds, topY + waveformHeight / 2f, waveformHeight / 2f);

        int frameLen = getTimeFrameIndex();
        int tick = timeFrameSeconds[frameLen];
        // With a 30 s major interval and 3 subdivisions the step is 10 s, giving ticks at 0, 10,
        // 20, 30 with 30 marked major.
        int subTick = tick / frameSubdivisions[frameLen];
        int tickNum = 0;
        float seconds, pixel;
        // Walks ticks from time 0 up to the far screen edge; ticks left of the screen are still
        // drawn and clipped by the canvas.
        do {
            seconds = tickNum * subTick;
            boolean isMajor = seconds % tick == 0;
            pixel = centerX - scrollOffset + secondsToPixel(seconds);
            drawTick(canvas, (int) seconds, pixel, isMajor, frameLen);
            tickNum++;
        } while (reversed ? (pixel > 0) : (pixel <= getWidth()));

        for (BookmarkMarker bm : bookmarks) {
            bm.draw(canvas, topY, topY + waveformHeight);
        }
        canvas.drawCircle(centerX, topY - dpToPx(2), dpToPx(3.9f), playheadPaint);
        canvas.drawLine(centerX, topY, centerX, topY + waveformHeight, playheadPaint);
        canvas.drawCircle(centerX, topY + waveformHeight + dpToPx(2), dpToPx(3.9f), playheadPaint);
    }

    private int getTimeFrameIndex() {
        // Seconds on screen equal 15 * zoomLevel; aiming at 7 major ticks, zoom 1 gives 15 s, a
        // target of 2.14 s and the 5 s interval at index 1.
        int visibleSeconds = (int) (viewWidth / pixelScale);
        float targetVisibleTicks = 7f;
        float targetMajorTickInterval = visibleSeconds / targetVisibleTicks;
        // Returned as is (5 minutes) when even the largest interval is not longer than the target.
        int frameLen = 5;
        // Lowest index of the trailing run of frames longer than the target interval
        for (int i = timeFrameSeconds.length - 1;
             i >= 0 && timeFrameSeconds[i] > targetMajorTickInterval; i--) {
            frameLen = i;
        }
        return frameLen;
    }

    /**
     * Reversed layout mirrors the timeline, so time 0 maps to durationSeconds * pixelScale and the
     * end to 0.
     */
    private float secondsToPixel(float seconds) {
        if (reversed)
            return (float) (durationSeconds * pixelScale) - (float) (seconds * pixelScale);
        return (float) (seconds * pixelScale);
    }

    /**
     * Inverse of secondsToPixel; returns 0 before layout to avoid dividing by a zero scale.
     */
    private float pixelToSeconds(float pixel) {
        if (pixelScale == 0.0)
            return 0;
        if (reversed)
            pixel = (float) (durationSeconds * pixelScale) - pixel;
        return (float) (pixel / pixelScale);
    }

    /**
     * Number of minor steps inside each major interval of timeFrameSeconds at the same index.
     */
    final int[] frameSubdivisions;


    /**
     * Extrapolates playback time as the last synced position plus wall time elapsed since then,
     * scaled by speed: offset 10000, speed 1.5 and 2000 ms elapsed give 13000.
     */
    private int currentPlaybackMs() {
        return playbackOffsetMs + (int) (playbackRate * (System.currentTimeMillis() - playbackStartTime));
    }

    /**
     * Returns 1 while the target tick spacing (visible seconds / 7) is at most 0.8 of this
     * interval, falling linearly to 0 as it reaches the full interval; at zoom 2.2 the 33 visible
     * seconds give 4.71 against a 5 s frame, so (4.71 - 4) / 1 leaves 0.29.
     */
    private float tickFadeFactor(int tickSeconds) {
        int visibleSeconds = (int) (viewWidth / pixelScale);
        float verticalPhase = visibleSeconds / 7f;
        float fiftyPercentTrigger = tickSeconds * 0.8f;
        return 1f - Math.max(0f, (verticalPhase - fiftyPercentTrigger) / (tickSeconds - fiftyPercentTrigger));
    }

    private void drawTick(Canvas canvas, int tickSeconds, float pixel, boolean isMajor, int frameIndex) {
        // A tick that lands exactly on a bookmark time is skipped so the bookmark dot is not drawn
        // over a tick.
        if (tickSeconds < 0) return;
        for (BookmarkMarker bookmarkMarker : bookmarks) {
            if (bookmarkMarker.position == tickSeconds)
                return;
        }
        // The next larger frame, clamped at the last index, is the one the ruler will switch to as
        // the user zooms out.
        int upper = Math.min(frameIndex + 1, timeFrameSeconds.length - 1);
        int tickFrame = timeFrameSeconds[frameIndex];
        int tickFramePlus = timeFrameSeconds[upper];
        int subFrame = frameSubdivisions[frameIndex];
        int subFramePlus = frameSubdivisions[upper];
        float fadeFactor;
        if (isMajor) {
            // Major ticks that stay major in the next larger frame keep full strength; the rest
            // fade as that switch approaches.
            int fade = tickSeconds % tickFramePlus == 0 ? 0 : 1;
            fadeFactor = fade == 1 ? tickFadeFactor(tickFrame) + 0f : 1;
            // Dot alpha stays between 100 and 160 and label alpha between 0 and 222, both scaled
            // by the view's alpha.
            int alpha = (int) (fadeFactor * 60) + 100;
            float alpha2 = fadeFactor * 222;
            tickDotPaint.setAlpha((int) (alpha * getAlpha()));
            timeTextPaint.setAlpha((int) (alpha2 * getAlpha()));
            canvas.drawText(formatTime(tickSeconds), pixel, timeTextBaseline, timeTextPaint);
            canvas.drawCircle(pixel, tickCenterY, dotRadius, tickDotPaint);
        } else {
            // Minor ticks fade only when the next frame has fewer subdivisions, meaning some of
            // them will disappear after the switch.
            fadeFactor = subFrame > subFramePlus ? tickFadeFactor(tickFrame) : 1;
            tickPaint.setAlpha((int) (100 * fadeFactor));
            canvas.drawLine(pixel, tickCenterY - tickHalfLength, pixel,
                    tickCenterY + tickHalfLength, tickPaint);
        }
    }

    /**
     * Draws one bar per sample from the earliest visible time toward the far edge, stopping when
     * the bars pass the edge or the samples run out.
     */
    private void drawBars(Canvas canvas, float startSeconds, float centerY, float halfHeight) {
        float sampleRatio = samplesPerSecond;
        float sampleIndex = startSeconds * sampleRatio;
        int sampleBin = (int) sampleIndex;
        // Bar slot width in pixels per sample: 72 px per second at 8 samples per second gives 9 px
        // slots.
        float width = (float) (pixelScale / sampleRatio);
        float radius = 0.5f * width;
        // Fraction of the first slot already scrolled past, so bars move smoothly instead of
        // jumping a whole slot.
        float subPoint = width * (sampleIndex - sampleBin);
        int tickNum = 0;
        float x;
        do {
            float pixel = (tickNum * width - subPoint);
            if (reversed) {
                pixel = viewWidth - pixel;
            }
            x = pixel;
            int amplitudeIndex = sampleBin + tickNum;
            // Negative indices fall before time 0 and leave an empty slot.
            if (amplitudeIndex >= 0) {
                // Without a loaded waveform every bar reads a single tiny placeholder value,
                // drawing a flat line.
                if (waveformLoader.isIdle()) {
                    scaledSamples = new float[1];
                    scaledSamples[0] = .05f;
                    amplitudeIndex = 0;
                }
                if (amplitudeIndex >= scaledSamples.length)
                    return;
                // Amplitudes at or below 40 draw the 0.05 minimum; with an amplitudeRange of 100,
                // a sample of 70 and a half height of 100 px the bar reaches 30 * 100 / 80 = 37.5
                // px each side.
                float height = (float) (Math.max(0.05f, scaledSamples[amplitudeIndex] - 40f) * halfHeight / (amplitudeRange - 20.0));

                float left = x;
                float top = centerY - height;
                // The bar spans half its slot (width - width / 2), leaving the other half as the
                // gap between bars.
                float right = x + (width - radius);
                float bottom = centerY + height;

                // Draw a rounded rectangle with rounded corners
                float cornerRadius = barCornerRadius;
                canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, barPaint);
            }
            tickNum++;
        } while (reversed ? (x > 0) : (x <= getWidth()));
    }

    private String formatTime(int seconds) {
        if (seconds < 0)
            return "";
        return TextFormatUtils.format(seconds);
    }

    private class DrawThread extends Thread {
        SurfaceHolder holder;
        private boolean running = false;

        public DrawThread(SurfaceHolder holder) {
            this.holder = holder;
        }

        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    long start = System.currentTimeMillis();
                    // The flag is cleared before drawing so a change made during the frame sets it
                    // again and triggers another frame.
                    boolean needed = playing || redrawNeeded.get();
                    if (needed) {
                        redrawNeeded.set(false);
                        drawOnce();
                    }
                    int delta = (int)(System.currentTimeMillis()-start);
                    // About 60 frames a second while active, minus the time spent drawing; a 60 ms
                    // poll while idle, never under 3 ms.
                    sleep(Math.max(3, needed ? 17-delta : 60));
                } catch (InterruptedException ignored) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void drawOnce() {
             // drawLock spans lock through post, so surfaceDestroyed cannot interrupt the thread
             // in the middle of a frame.
             synchronized (drawLock) {
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        int baseAlphaInt = (int)(getAlpha()*255f);
                        canvas.drawColor(backgroundColor);
                        synchronized (PlayerWaveFormSurface.this) {
                            // drawTick changes paint alpha per tick, so every paint is reset to
                            // the view's alpha here before the frame; a fully transparent view
                            // gets only the background fill.
                            if (baseAlphaInt > 0) {
                                timeTextPaint.setAlpha(baseAlphaInt);
                                playheadPaint.setAlpha(baseAlphaInt);
                                tickDotPaint.setAlpha(baseAlphaInt);
                                tickPaint.setAlpha(baseAlphaInt);
                                barPaint.setAlpha(baseAlphaInt);
                                accentPaint.setAlpha(baseAlphaInt);
                                markerPaint.setAlpha(baseAlphaInt);
                                markerBitmapPaint.setAlpha(baseAlphaInt);

                                drawFrame(canvas);
                            }
                        }
                    }
                } finally {
                    // Posting is skipped once the surface is no longer valid.
                    if (canvas != null && holder.getSurface().isValid())
                        holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Each new surface gets a fresh draw thread, and the first frame is forced even when
        // nothing changed.
        redrawNeeded.set(true);
        drawThread = new DrawThread(holder);
        drawThread.setRunning(true);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Shared by drawOnce and surfaceDestroyed to order frame posting against stopping the thread.
     */
    private final Object drawLock = new Object();

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        if (drawThread != null) {
            drawThread.setRunning(false);
            synchronized (drawLock) {
                drawThread.interrupt();
            }
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float startSpan;
        float focusX;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Spreading the fingers gives a factor above 1, lowering zoomLevel so fewer seconds
            // fit on screen.
            applyZoom(zoomLevel / detector.getScaleFactor());
            redrawNeeded.set(true);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            startSpan = detector.getCurrentSpanX();
            focusX = detector.getFocusX();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * All positions are in milliseconds, derived from the time under the playhead.
     */
    public interface SeekListener {
        void onSeek(int position);
        void onSeekStart(int position);
        void onSeekEnd(int position);
    }

    /**
     * Re-anchors the playback clock from the player's reported position; small drift while playing
     * is ignored so the playhead does not jitter.
     */
    public void syncPlayback(int positionMs, boolean playing, float playSpeed) {
        this.playing = playing;
        redrawNeeded.set(true);
        // A speed change re-bases the anchor first, so time already elapsed is not rescaled by the
        // new speed.
        if (playbackRate != playSpeed) {
            playbackOffsetMs = positionMs;
            playbackStartTime = System.currentTimeMillis();
            playbackRate = playSpeed;
        }
        long computed = currentPlaybackMs();
        // With anchor 10000 ms, speed 1 and 2000 ms elapsed the estimate is 12000; a report of
        // 12020 is within 30 ms and keeps the anchor.
        if (playing && Math.abs(computed - positionMs) <= 30) { // just a delay
            return;
        }
        playbackOffsetMs = positionMs;
        playbackStartTime = System.currentTimeMillis();
        // When paused, drawFrame no longer follows the clock, so the playhead is moved to the
        // reported position here.
        if (!playing)
            scrollOffset = secondsToPixel(Math.min(durationSeconds, Math.max(0, currentPlaybackMs()/1e3f)));
    }

    @Override
    public void onWaveformReady(float samplesPerSeconds, double amplitudeRange, float[] samples) {
        this.amplitudeRange = amplitudeRange;
        this.samplesPerSecond = samplesPerSeconds;
        this.samples = samples;
        // Re-applying the current zoom rebuilds scaledSamples and bar density from the new
        // samples.
        applyZoom(zoomLevel);
    }

    public void resetWaveform() {
        samples = new float[0];
        scaledSamples = new float[0];
        amplitudeRange = 5;
        // Zoom is reset on the single-thread executor, off the caller's thread; applyZoom is
        // synchronized against the draw thread.
        executor.submit(this::resetZoom);
    }

    long playbackStartTime;
    /**
     * Uses the system display metrics rather than this view's resources.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        centerX = w / 2.f;
        // Base scale for zoom 1; applyZoom then applies the current zoom and re-clamps the scroll
        // to the new width.
        pixelScale = w / zoomDivisions;
        applyZoom(zoomLevel);
        redrawNeeded.set(true);
    }

    private enum TouchMode { NONE, SCROLL, ZOOM }

    /**
     * While playing, touches are refused so the clock-driven playhead is not fought by drags;
     * setCallback must have been called before touches arrive, since callback is used without a
     * null check.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (playing) return false;

        // Once a second finger lands the gesture stays in zoom mode until up or cancel, so a pinch
        // never also scrolls.
        if (e.getPointerCount() == 2)
            touchMode = TouchMode.ZOOM;

        if (e.getAction() == MotionEvent.ACTION_DOWN && touchMode == TouchMode.NONE) {
            touchDownX = e.getX();
            scrollStartOffset = scrollOffset;
            touchMode = TouchMode.SCROLL;
            int position = (int) (1e3f * pixelToSeconds(scrollOffset));
            callback.onSeekStart(position);
        }

        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            if (touchMode != TouchMode.NONE) {
                int position = (int) (1e3f * pixelToSeconds(scrollOffset));
                callback.onSeekEnd(position);
            }
            touchMode = TouchMode.NONE;
            invalidate();
        }
        if (e.getAction() == MotionEvent.ACTION_MOVE && touchMode == TouchMode.SCROLL) {
            float deltaX = e.getX() - touchDownX;
            // Dragging right lowers the offset, moving the playhead toward earlier times in normal
            // layout.
            scrollToSnap(scrollStartOffset - deltaX);
        }
        scaleDetector.onTouchEvent(e);
        redrawNeeded.set(true);
        return true;
    }



    /**
     * Resets only the clock's start time; the playing flag stays false until syncPlayback reports
     * playback.
     */
    public void startPlayback() {
        playbackStartTime = System.currentTimeMillis();
        playing = false;
    }

    public void clearCallback() {
        callback = null;
    }

    /**
     * In both directions the valid range is 0 to durationSeconds * pixelScale; 46.7 s at 72 px per
     * second caps it at 3362.4.
     */
    private synchronized void clampScroll(float offset) {
        scrollOffset = offset;
        if (reversed) {
            scrollOffset = Math.min(secondsToPixel(0), scrollOffset);
        } else {
            scrollOffset = Math.min(secondsToPixel(durationSeconds), scrollOffset);
        }
        scrollOffset = Math.max(scrollOffset, 0);
    }

    /**
     * Snaps to the first bookmark within 5 dp of the target so a drag can land exactly on a
     * bookmark, then reports the clamped position.
     */
    private void scrollToSnap(float target) {
        final int snapDistance = dpToPx(5);
        for (BookmarkMarker bm : bookmarks) {
            float markerPixel = secondsToPixel(bm.position);
            if (Math.abs(markerPixel - target) < snapDistance) {
                target = markerPixel;
                break;
            }
        }
        clampScroll(target);
        int position = (int) (1e3f * pixelToSeconds(scrollOffset));
        callback.onSeek(position);
    }

    public void setDurationSeconds(float durationSeconds) {
        // Same value returns early, so the loader is not told the duration again.
        if (this.durationSeconds == durationSeconds)
            return;
        redrawNeeded.set(true);
        this.durationSeconds = durationSeconds;
        // Density comes from the raw samples; with none loaded it falls back to 8 per second, as
        // applyZoom does.
        this.samplesPerSecond = samples.length / this.durationSeconds;
        waveformLoader.setAudioDuration(durationSeconds);
        if (this.samplesPerSecond == 0)
            this.samplesPerSecond = 8;
        postInvalidate();
    }

    public void stopPlayback() {
        // Clearing running lets the thread exit after its current pass; surfaceCreated starts a
        // new one.
        waveformLoader.reset();
        if (drawThread != null)
            drawThread.setRunning(false);
    }

    public void setBookmarks(ArrayList<Bookmark> bookmarks) {
        // Holds the monitor the draw thread paints under, so a frame never iterates a half-rebuilt
        // list.
        synchronized (this) {
            this.bookmarks.clear();
            for (Bookmark bookmark : bookmarks) {
                this.bookmarks.add(new BookmarkMarker(bookmark.getPosition()));
            }
        }
        redrawNeeded.set(true);
    }

    public void setCallback(SeekListener seekListener) {
        callback = seekListener;
    }

    public void loadWaveform(final String audioPath, int viewWidth) {
        waveformLoader.setCallback(this);
        // A new path clears the view and starts a load; the same path with no samples here only
        // asks the loader to deliver its result again; otherwise nothing changes.
        if (this.waveformLoader.isOtherPath(audioPath)) {
            resetWaveform();
            waveformLoader.load(audioPath, viewWidth);
        } else if (this.samples == null || this.samples.length == 0) {
            resetWaveform();
            waveformLoader.deliverResult(audioPath);
        }
    }

    /**
     * Flips on each applyZoom call that reaches the resampling branch, so downSample runs on
     * alternate pinch steps.
     */
    boolean resampleToggle;
    /**
     * Bookmark time in seconds, placed with the same time-to-pixel mapping as the ruler ticks.
     */
    private class BookmarkMarker {
        public float position;

        public BookmarkMarker(float position) {
            this.position = position;
        }

        public void draw(Canvas canvas, float top, float bottom) {
            float pixel = centerX - scrollOffset + secondsToPixel(position);
            canvas.drawCircle(pixel, tickCenterY, 1.0f * dotRadius, markerPaint);
            // The 12 dp tag is shifted 6 dp left to center it on the dot and placed 8 dp below the
            // ruler row.
            canvas.drawBitmap(tagBitmap, pixel - dpToPx(6), tickCenterY + dpToPx(8), markerBitmapPaint);
        }
    }
}
