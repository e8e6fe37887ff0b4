/*
 * Draws a live, scrolling bar waveform of an ongoing recording on a SurfaceView, rendering on a
 * background thread paced by Choreographer frame callbacks. Levels come from the RecordService2
 * recorder: history is pulled in bulk through getWaveform when the surface is created, then one
 * new value is appended every framesPerSample frames from inside drawWaveform. Once the buffer is
 * full, the canvas is translated a little each frame so the bars slide one bar width per sample
 * before the arrays shift left. surfaceLock guards the buffers, the marker list and surfaceReady
 * between UI-thread calls and the draw thread, while redrawRequested forces a frame even when
 * nothing is recording. sampleCount, framesPerSample and scrollStep are set only in onSizeChanged.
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
import android.os.Build;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.voicerecorder.ipc.RecordService2;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordingWaveFormSurface extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Horizontal pitch of one bar slot (6.5dp in pixels); each bar is drawn half this wide,
     * leaving an equal gap.
     */
    private final float barWidth;
    /**
     * Levels per slot after dB normalisation, where 0 is silence and 1.0 is 105 dB.
     */
    private float[] amplitudes;
    private boolean[] flags;
    private int sampleCount;
    /**
     * Slot of the newest value; once it reaches sampleCount - 1 it stays there and the buffers
     * shift instead.
     */
    private int writeIndex = 0;
    /**
     * Marker positions are slot indexes, moved down in step with shiftBuffers and dropped once
     * they pass slot 0.
     */
    List<Marker> markers = new ArrayList<>();
    private Paint accentPaint, tagPaint = new Paint(), barPaint, tintPaint;
    private Bitmap tagBitmap;
    private float barRadius = 0f;
    private int backgroundColor;
    private boolean darkTheme;
    private int viewWidth;

    /**
     * Frames drawn since the last sample, cycling 0..framesPerSample-1; drives both the scroll
     * translation and the growth of new bars.
     */
    int scrollOffset = 0;
    /**
     * Pixels moved per frame, barWidth / framesPerSample, so one full sample period moves exactly
     * one bar.
     */
    private float scrollStep = 0f;
    int scrollCounter = 0;
    int markerCount = 0;
    private boolean rtlLayout = false;
    private DrawThread drawThread;
    private int framesPerSample;
    private RecordService2 recorder;
    /**
     * Set by UI-thread calls to ask for one frame; the draw loop clears it just before drawing.
     */
    private final AtomicBoolean redrawRequested = new AtomicBoolean(true);
    private boolean surfaceReady;
    private final Object surfaceLock = new Object();
    private int lastHeight = 0;

    public RecordingWaveFormSurface(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        barWidth = computeBarWidth(context);
        initialize(context);
    }

    /**
     * Maps dB to a level with max(dB - 55, 0) / 50, e.g. 80 dB gives 0.5. writeIndex is advanced
     * before writing, so after reset the first value lands in slot 1.
     */
    private void addSample(float decibel, boolean tagged) {
        if (amplitudes == null) return;
        float normalized = (float) Math.max(decibel - 55.0f, 0) / 50.f;
        if (writeIndex >= sampleCount - 1) {
            shiftBuffers();
        } else {
            writeIndex++;
        }
        amplitudes[writeIndex] = normalized;
        flags[writeIndex] = tagged;
    }

    /**
     * Falls back to 60 Hz while the view is not attached to a display.
     */
    private float getDeviceRefreshRate() {
        Display display = getDisplay();
        return display != null ? display.getRefreshRate() : 60.f;}

    /**
     * When rendering is true (recorder paused) the current state is drawn but scrolling and
     * sampling do not advance. Scrolling only starts once the buffer is full: e.g. barWidth 19.5px
     * and framesPerSample 3 give scrollStep 6.5, so at scrollOffset 2 the canvas moves 13px left
     * (right under RTL).
     */
    private void drawWaveform(Canvas canvas, boolean rendering) {
        if (amplitudes == null) return;

        float totalScrollOffset = scrollOffset * scrollStep;
        float finalOffset =
                (totalScrollOffset != 0.0f && writeIndex >= sampleCount - 1)
                        ? -totalScrollOffset : 0.0f;

        if (rtlLayout)
            finalOffset = (totalScrollOffset == 0.0f || writeIndex < sampleCount - 1)
                    ? 0.0f : totalScrollOffset;

        canvas.translate(finalOffset, 0);
        float halfBarWidth = barWidth / 2f;
        // A level of 1.0 fills 85% of the view height.
        float displayHeight = getHeight() * .85f;

        for (int i = 0; i < amplitudes.length; i++) {
            // Number of samples since slot i was written; slots past writeIndex give a negative
            // age and are not drawn.
            int age = writeIndex - i;
            float xStart = i * barWidth;
            // RTL mirrors the layout so slot 0 sits at the right edge.
            xStart = rtlLayout ? (getWidth() - (i * barWidth)) : xStart;
            float xEnd = xStart + halfBarWidth;
            boolean tagged = hasMarkerAt(i);
            float centerY = getHeight() / 2f;
            float halfHeight = (displayHeight * amplitudes[i]) / 2f;
            // Keeps quiet bars at least barRadius tall so silence still shows as a small pill.
            halfHeight = Math.max(barRadius, halfHeight);
            
            // Bars four or more samples old are drawn at full height; the newest four grow in.
            if (age >= 4)
            {
                float yStart = centerY - halfHeight;
                float yEnd = centerY + halfHeight;
                float radius = barRadius;
                canvas.drawRoundRect(xStart, yStart, xEnd, yEnd, radius, radius,
                        tagged ? accentPaint : barPaint);
                if (tagged)
                {
                    // The 12dp tag icon sits 12dp below the bar's bottom and starts 6dp left of
                    // the bar.
                    canvas.drawBitmap(tagBitmap, xStart - Utils.dpToPx(6),
                            yEnd + Utils.dpToPx(12), tagPaint);
                }
            }
            else if (age >= 0)
            {
                // Growth is sqrt(progress / (4 * framesPerSample)); e.g. framesPerSample 3, age 2,
                // scrollOffset 1 gives sqrt(7/12) ≈ 0.76, while age 0 is fixed at 0.2.
                int maxOffset = framesPerSample * 4;
                int currentProgress = framesPerSample * age + scrollOffset;
                float growthFactor = (age <= 0)
                        ? 0.2f : (float) Math.sqrt((float) currentProgress / maxOffset);
                growthFactor = Math.max(0.0f, growthFactor);
                float partialHalfHeight = halfHeight * growthFactor;

                float yStart = centerY - partialHalfHeight;
                float yEnd = centerY + partialHalfHeight;
                float radius = barRadius;
                canvas.drawRoundRect(xStart, yStart, xEnd, yEnd, radius, radius,
                        tagged ? accentPaint : barPaint);
                if (tagged)
                {
                    canvas.drawBitmap(tagBitmap, xStart - Utils.dpToPx(6),
                            yEnd + Utils.dpToPx(12), tagPaint);
                }
            }
        }

        if (rendering) return;

        // At 60 Hz framesPerSample is 3, so a sample is taken every third frame, 20 per second. An
        // amp of 0 gives log10 = -infinity, which normalises to 0; negative amps are skipped.
        if (scrollOffset >= framesPerSample - 1)
        {
            scrollOffset = 0;
            try {
                int amp = recorder.getMaxDuration();
                boolean muted = recorder.isMuted();
                float scaled = (float) (20.0f * Math.log10(amp));
                if (amp >= 0) addSample(scaled, muted);
            } catch (Exception e) {e.printStackTrace();}
        }
        else
        {
            scrollOffset++;
        }
    }

    /**
     * Runs only when getDuration() returns 1, and reads sampleCount entries from the returned
     * array, so that array must hold at least that many; the same dB mapping as addSample is
     * applied.
     */
    private void loadAmplitudes() {
        try {
            if (recorder == null || recorder.getDuration() != 1) return;
            int[] waveformData = recorder.getWaveform(sampleCount);
            amplitudes = new float[sampleCount];
            writeIndex = waveformData.length - 1;
            for (int i = 0; i < sampleCount; i++) {
                float scaled = (float) (20.0f * Math.log10(waveformData[i]));
                float normalized = (float) Math.max(scaled - 55.0f, 0) / 50.0f;
                amplitudes[i] = normalized;
            }
        } catch (RemoteException e) {}
    }

    /**
     * Linear scan, so each frame costs slots times markers.
     */
    private boolean hasMarkerAt(int index) {
        for (Marker m : markers) if (m.position == index) return true;
        return false;
    }

    /**
     * 6.5dp converted with the default display density.
     */
    public static float computeBarWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.density * 6.5f;
    }

    // Number of bars that fit along the longest side of the screen
    public static int computeMaxBarCount(Context context) {
        // Uses the longer side so the count covers either orientation; e.g. 2400px at density 3
        // gives ceil(2400 / 19.5) = 124.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int height;
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            height = windowManager.getMaximumWindowMetrics().getBounds().height();
            width = windowManager.getMaximumWindowMetrics().getBounds().width();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            height = metrics.heightPixels;
            width = metrics.widthPixels;
        }
        return (int) Math.ceil(Math.max(width, height) / computeBarWidth(context));
    }

    /**
     * tagPaint's SRC_IN filter recolours the tag bitmap's opaque pixels with the theme accent.
     */
    private void initialize(Context context) {
        rtlLayout = Utils.isRtlLayout();
        int bgColorId = Utils.isDarkTheme(context) ? R.color.mainColorInverse : R.color.mainColor;
        backgroundColor = ContextCompat.getColor(context, bgColorId);
        Resources res = context.getResources();
        Bitmap marker = BitmapFactory.decodeResource(res, R.drawable.tag_dark);
        int size = Utils.dpToPx(12);
        tagBitmap = Bitmap.createScaledBitmap(marker, size, size, true);

        tintPaint = new Paint();
        tintPaint.setAntiAlias(true);
        tintPaint.setStyle(Paint.Style.FILL);

        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.FILL);

        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setStyle(Paint.Style.FILL);
        accentPaint.setColor(ContextCompat.getColor(
                context, Utils.getThemeResourceId(context, R.attr.colorAccent)));
        tagPaint.setColorFilter(new PorterDuffColorFilter(
                ContextCompat.getColor(
                        context, Utils.getThemeResourceId(context, R.attr.colorAccent)),
                PorterDuff.Mode.SRC_IN));

        darkTheme = Utils.isDarkTheme(context);
        // Without this callback the surface lifecycle methods below, and so the draw thread, never
        // run.
        getHolder().addCallback(this);

        if (darkTheme)
        {
            barPaint.setColor(Color.rgb(252, 244, 241));
            tintPaint.setColor(Color.rgb(24, 52, 80));
        }
        else
        {
            barPaint.setColor(Color.rgb(33, 33, 33));
            tintPaint.setColor(Color.rgb(204, 222, 240));
        }
    }

    /**
     * Drops slot 0 and moves everything left by one; the last slot keeps its old value until
     * addSample overwrites it. A marker at slot 0 goes to -1 and is removed.
     */
    private void shiftBuffers() {
        System.arraycopy(amplitudes, 1, amplitudes, 0, amplitudes.length - 1);
        if (flags.length - 1 >= 0) {
            System.arraycopy(flags, 1, flags, 0, flags.length - 1);
        }
        Iterator<Marker> it = markers.iterator();
        while (it.hasNext()) {
            Marker m = it.next();
            if (--m.position < 0) it.remove();
        }
    }

    /**
     * Reallocates the buffers at the current sampleCount and clears markers under the lock so the
     * draw thread never sees a half-reset state.
     */
    public void reset() {
        synchronized (surfaceLock)
        {
            writeIndex = 0;
            markerCount = 0;
            this.amplitudes = new float[sampleCount];
            this.flags = new boolean[sampleCount];
            markers.clear();
        }
        redrawRequested.set(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w == oldw && amplitudes != null) return;
        this.viewWidth = w;
        synchronized (surfaceLock)
        {
            this.sampleCount = (int) Math.ceil(w / barWidth);
            this.flags = new boolean[sampleCount];
            if (amplitudes != null) {
                amplitudes = Arrays.copyOf(amplitudes, sampleCount);
                writeIndex = Math.min(writeIndex, sampleCount - 1);
            }
        }
        this.framesPerSample = Math.round(getDeviceRefreshRate()) / 20;
        this.scrollStep = barWidth / framesPerSample;
        this.barRadius = barWidth / 4.f;
    }

    /**
     * Tags the newest slot; markerCount counts every marker added since reset, including ones
     * already scrolled off.
     */
    public void addMarker() {
        synchronized (surfaceLock)
        {
            int pos = writeIndex;
            markers.add(new Marker(pos, 0));
            markerCount++;
        }

        // Trigger immediate redraw by updating internal state
        redrawRequested.set(true);
    }

    public void setRecorder(RecordService2 r) {
        this.recorder = r;
        redrawRequested.set(true);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        synchronized (surfaceLock)
        {
            surfaceReady = true;
        }
        holder.setFormat(PixelFormat.TRANSPARENT);
        boolean rendering = false;
        try {rendering = recorder.isPaused();} catch (Exception ignored) {}
        if (!rendering || amplitudes == null) loadAmplitudes();
        if (amplitudes == null) amplitudes = new float[sampleCount];
        redrawRequested.set(true); // Force initial draw
        drawThread = new DrawThread(holder);
        lastHeight = holder.getSurfaceFrame().height();
        drawThread.drawTo(holder);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        if (!surfaceReady || drawThread == null) return;
        synchronized (surfaceLock)
        {
            redrawRequested.set(true);
            drawThread.setHolder(holder);
        }
        if (height > lastHeight) {
            redrawRequested.set(true);
            drawThread.drawTo(holder);
        }
        lastHeight = height;
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceReady = false;
        if (drawThread != null) {
            synchronized (surfaceLock)
            {
                drawThread.stopRendering();
                drawThread = null;
            }
        }
    }

    /**
     * Runs one loop pass per vsync: doFrame sets frameReady and wakes the loop waiting on
     * frameLock. Choreographer.getInstance() belongs to the constructing thread's looper, so
     * doFrame runs there, not on this thread.
     */
    private class DrawThread extends Thread implements Choreographer.FrameCallback {
        private boolean frameReady = false;
        private boolean running = true;
        private final Choreographer choreographer;
        private final Object frameLock = new Object();
        private SurfaceHolder holder;

        public DrawThread(SurfaceHolder holder) {
            this.holder = holder;
            this.choreographer = Choreographer.getInstance();
        }

        private void drawTo(SurfaceHolder holder) { drawFrame(holder);}

        /**
         * Everything runs under surfaceLock, and drawWaveform may advance scrollOffset and add
         * samples, so each call, including drawTo from the UI thread, counts as one animation
         * frame. The canvas is posted in finally only if it was locked.
         */
        private void drawFrame(SurfaceHolder holder) {
            synchronized (surfaceLock)
            {
                if (!surfaceReady) return;
                Canvas canvas = null;
                try {
                    if (!holder.getSurface().isValid()) return;
                    try {canvas = holder.getSurface().lockCanvas(holder.getSurfaceFrame());}
                    catch (IllegalArgumentException ignored){return;}
                    if (canvas == null) return;
                    canvas.drawColor(backgroundColor);
                    try {
                        if (recorder != null && recorder.getDuration() == 1)
                            drawWaveform(canvas, recorder.isPaused());
                    } catch (RemoteException ignored) {}
                } finally {
                    if (canvas != null) {holder.getSurface().unlockCanvasAndPost(canvas);}
                }
            }
        }

        /**
         * running ends the loop, and interrupt breaks a pending wait on frameLock.
         */
        public void stopRendering() {
            running = false;
            interrupt();
        }

        public void setHolder(SurfaceHolder holder) {this.holder = holder;}

        @Override
        public void doFrame(long frameTimeNanos) {
            synchronized (frameLock) {
                frameReady = true;
                frameLock.notifyAll();
            }
            if (surfaceReady)
                choreographer.postFrameCallback(this);
        }

        /**
         * Draws when a redraw was requested or while the recorder is recording and not paused;
         * otherwise it just waits for the next vsync.
         */
        public void run() {
            choreographer.postFrameCallback(this);

            while (running) {
                // Check if we need to do anything
                boolean shouldDraw = redrawRequested.get();

                // Also draw if we're recording and need updates
                if (!shouldDraw) {
                    try {
                        shouldDraw = (recorder != null
                                && recorder.getDuration() == 1
                                && !recorder.isPaused());
                    } catch (RemoteException e) {}
                }

                // Cleared before drawing, so a vsync that arrives during drawFrame leaves it true
                // and the next pass starts without waiting.
                frameReady = false;
                if (shouldDraw) {
                    redrawRequested.set(false); // Clear the flag
                    drawFrame(holder);
                }

                // Wait for next frame
                synchronized (frameLock) {
                    while (!frameReady) {
                        try {frameLock.wait();}
                        catch (InterruptedException e) {break;}
                    }
                }
            }

            // Removes any callback still pending once the loop ends.
            choreographer.removeFrameCallback(this);
        }
    }
}
