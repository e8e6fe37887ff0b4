/*
 * Shows a transcription as a single spannable text, with a small time header before each segment
 * and the segment text tagged with its time range. It also highlights and scrolls to the segment
 * under the playback position. setTranscription builds the text and a list of span entries.
 * updatePosition feeds positions into updateHighlight, which walks the timed entries to choose the
 * highlighted range and the scroll target. onDraw paints a rounded rectangle behind the
 * highlighted lines before the text is drawn. Changes that can move the layout set pendingUpdate,
 * and onPreDraw then recomputes the highlight and scroll, without animation, before the next
 * frame.
 */
package com.pridedex.voicerecorder.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import app.ui.LineHeightScaler;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.utils.Utils;
import com.smartmobitools.transclib.TranscriptionSegment;

import java.util.ArrayList;
import java.util.List;

public class TranscriptionTextView extends AppCompatTextView {
    private Paint highlightPaint;
    private int textColor;
    /**
     * Size handed to LineHeightScaler for the time header spans.
     */
    private int tagSize = Utils.dpToPx(20f);
    /**
     * Margins by which the highlight rectangle extends past the text lines, and its corner radius.
     */
    float horizontalPadding = Utils.dpToPx(1.5f);
    float verticalPadding = Utils.dpToPx(1.5f);
    float cornerRadius = Utils.dpToPx(2);

    public TranscriptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }
    /**
     * Last position given to updateHighlight, already divided by 10, kept so onPreDraw can replay
     * it.
     */
    private int playbackPosition = 0;
    /**
     * Character offsets of the highlighted segment, or -1 when none is highlighted; onDraw draws
     * nothing on -1.
     */
    private int highlightStart = -1;
    private int highlightEnd = -1;
    /**
     * Start offset at the last invalidate; it keeps position ticks that stay inside one segment
     * from redrawing.
     */
    private int previousHighlight = -1;
    /**
     * Holds the start offset of the last scroll target. onPreDraw sets it to -1 so the next update
     * always scrolls.
     */
    private int lastScrollLine = 0;
    private boolean pendingUpdate = false;
    /**
     * Read as Bookmark objects in setTranscription, so it must be set before that call to mark
     * segments.
     */
    private ArrayList bookmarks = new ArrayList();

    private void initView(Context context) {
        textColor = Utils.getThemeColor(context, R.attr.fullColor);

        highlightPaint = new Paint();
        highlightPaint.setColor(Utils.getThemeColor(context, R.attr.colorTranscriptionSelected));
        highlightPaint.setStyle(Paint.Style.FILL);
    }

    private void setUserInteraction(boolean allow) {
        // Compared before setTextIsSelectable changes the state.
        boolean changed = allow != isTextSelectable();
        setTextIsSelectable(allow);
        setFocusable(allow);
        setFocusableInTouchMode(allow);
        setVerticalScrollBarEnabled(allow);

       // Changing focus or selectability can change the layout, so the highlight and scroll are
       // recomputed before the next draw. A position tick that changes neither leaves the scroll
       // alone.
       if (changed) pendingUpdate = true;
    }

    /**
     * The running smooth scroll, cleared when it ends; a new scroll cancels it first.
     */
    ValueAnimator scrollAnimator = null;

    private void onScrollAnimationUpdate(ValueAnimator valueAnimator) {
        int animatedValue = (int)valueAnimator.getAnimatedValue();
        setScrollY(animatedValue);
    }

    private void scrollToOffset(int offset, boolean animate) {
        // With no target (-1) or no layout yet there is nothing to measure, so no scroll happens.
        if(offset == -1 || getLayout() == null) return;
        int line = getLayout().getLineForOffset(offset);
        float y = getLayout().getLineTop(line);

        // The target puts the line's top at mid-height, clamped to between 0 and the last line's
        // bottom minus the view height. Line top 900, height 400 and content bottom 1000 give
        // 900-200 = 700, clamped to 1000-400 = 600.
        int scrollY = (int)(Math.max(0, Math.min(
                getLayout().getLineBottom(getLineCount() - 1) - getHeight(),
                Math.max(0, (int)y - getHeight() / 2))));
        animateScrollTo(scrollY, animate);
    }

    private void updateHighlight(int position, boolean smoothScroll) {
        playbackPosition = position;

        // While GONE the position is only stored; setVisibility(VISIBLE) sets pendingUpdate so it
        // is replayed later.
        if(getVisibility() == GONE) return;

        highlightStart = -1;
        highlightEnd = -1;

        // Stays 0 before the first timed segment starts, which scrolls to the top.
        int scrollOffset = 0;

        // Entries are in the order setTranscription added them, so timed entries follow segment
        // order, and the loop relies on this.
        for(SpanEntry entry : (List<SpanEntry>) spans) {
            if(!entry.timed) {
                continue;
            }

            // Tracks the last segment whose start has been reached, so in a gap the view stays on
            // the previous segment while nothing is highlighted. With segments 0–50 and 80–120 at
            // position 60, the scroll target is the first segment and the highlight stays -1. The
            // end time is inclusive.
            if(playbackPosition >= entry.startTime) {
                scrollOffset = entry.start;
            }

            if(playbackPosition >= entry.startTime &&
                    playbackPosition <= entry.endTime) {
                highlightStart = entry.start;
                highlightEnd = entry.end;
                break;
            }
        }

        // Scrolls only when the target segment changes.
        if(scrollOffset != lastScrollLine) {
            lastScrollLine = scrollOffset;
            scrollToOffset(lastScrollLine, smoothScroll);
        }

        // Redraws only when the highlighted start changes, including to or from -1.
        if(previousHighlight != highlightStart) {
            previousHighlight = highlightStart;
            invalidate();
        }
    }

    private void animateScrollTo(int targetScrollY, boolean smooth) {
        // Stops an earlier scroll so that two animators do not both set scrollY.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }

        if (smooth) {
            scrollAnimator = ValueAnimator.ofInt(getScrollY(), targetScrollY);
            // A linear scroll over 300 ms from the current scrollY.
            scrollAnimator.setDuration(300);
            scrollAnimator.setInterpolator(new LinearInterpolator());
            scrollAnimator.addUpdateListener(this::onScrollAnimationUpdate);
            scrollAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {
                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    // Clears the reference once the scroll ends.
                    scrollAnimator = null;
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {
                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {
                }
            });
            scrollAnimator.start();
        } else {
            setScrollY(targetScrollY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before super.onDraw so the text lies on top of the rectangle.
        if(highlightStart != -1) {
            int startLine = getLayout().getLineForOffset(highlightStart);
            int endLine = getLayout().getLineForOffset(highlightEnd);
            float top = getLayout().getLineTop(startLine) - verticalPadding;
            float bottom = getLayout().getLineBottom(endLine) + verticalPadding;
            // Starting from inverted bounds, the loop widens the rectangle to the union of every
            // highlighted line's extent plus padding. Layout x values are shifted by the left
            // padding.
            float right = 0;
            float left = getWidth();
            for(int line = startLine; line <= endLine; line++) {
                right = Math.max(getLayout().getLineRight(line) + getPaddingLeft() + horizontalPadding, right);
                left = Math.min(getLayout().getLineLeft(line) + getPaddingLeft() - horizontalPadding, left);
            }

            // Draw the highlight background
            canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, highlightPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onPreDraw() {
        // A pending update forces a scroll (lastScrollLine -1) and jumps there without animation.
        boolean result = super.onPreDraw();
        if(pendingUpdate) {
            lastScrollLine = -1;
            updateHighlight(playbackPosition, false);
            pendingUpdate = false;
        }
        return result;
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        // The top fading edge always uses half strength.
        return .5f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Only the reference is stored; segments are marked on the next setTranscription.
     */
    public void setBookmarks(ArrayList<Bookmark> data) {
        bookmarks = data;
    }

    /**
     * A span with its character range. Only timed entries carry segment times, and only those are
     * read by updateHighlight.
     */
    private class SpanEntry {
        Object span;
        int start;
        int end;
        boolean timed;
        int startTime;
        int endTime;

        public SpanEntry(Object span, int start, int end) {
            this.span = span;
            this.start = start;
            this.end = end;
            timed = false;
        }

        public SpanEntry(Object span, int start, int end, int startTime, int endTime) {
            this.span = span;
            this.start = start;
            this.end = end;
            timed = true;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    List spans = new ArrayList();

    public void setTranscription(List<TranscriptionSegment> result) {
        StringBuilder stringBuilder = new StringBuilder();
        // The old entries are dropped before the new text is built.
        spans = new ArrayList();

        // A null result shows empty text without setting pendingUpdate; with no entries,
        // updateHighlight finds no highlight.
        if(result == null) {
            setText(new SpannableString(stringBuilder.toString()));
        } else {
            int offset = 0;
            for(TranscriptionSegment transcriptionSegment : result) {
                boolean isBookmarked = false;
                for(Object bookmark : bookmarks) {
                    // The bookmark position is multiplied by 100 and cast to int. A segment is
                    // bookmarked when that value lies in [startTime, endTime).
                    int timeStart = (int)(((Bookmark)bookmark).getPosition() * 100);
                    if(timeStart >= transcriptionSegment.startTime && timeStart < transcriptionSegment.endTime) {
                        isBookmarked = true;
                        break;
                    }
                }

                // Segments after the first get two leading newlines, which leaves a blank line
                // between them. The size and line-height spans also cover those newlines.
                String timeText = (offset != 0 ? "\n\n" : "") + transcriptionSegment.getStartText() + "\n";
                // With dip set to true, the header text is 11dp.
                spans.add(new SpanEntry(new AbsoluteSizeSpan(11, true), offset, offset + timeText.length()));
                spans.add(new SpanEntry(new LineHeightScaler(tagSize), offset, offset + timeText.length()));
                stringBuilder.append(timeText);
                // offset always equals the length built so far, so each span range matches the
                // final string.
                offset += timeText.length();

                String text = transcriptionSegment.text;
                if(isBookmarked) {
                    // The prefix adds four characters. The image span covers only its first two,
                    // and the timed colour span covers the whole prefix, so the highlight includes
                    // the tag.
                    text = "\uD83C\uDFF7\uFE0F " + transcriptionSegment.text;
                    // Draw the tag drawable over the emoji
                    spans.add(new SpanEntry(new ImageSpan(getContext(), R.drawable.transcription_tag, ImageSpan.ALIGN_CENTER), offset, offset + 2));
                }

                spans.add(new SpanEntry(new ForegroundColorSpan(this.textColor), offset, offset + text.length(), transcriptionSegment.startTime, transcriptionSegment.endTime));
                stringBuilder.append(text);
                offset += text.length();
            }

            stringBuilder.append("\n");

            SpannableString spannableString = new SpannableString(stringBuilder.toString());
            for(SpanEntry span : (List<SpanEntry>) spans) {
                // INCLUSIVE_EXCLUSIVE means text inserted at a span's start joins the span, and
                // text at its end does not.
                spannableString.setSpan(span.span, span.start, span.end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            this.setText(spannableString);

            // The new text needs a new layout, so the highlight and scroll are recomputed before
            // the next draw.
            pendingUpdate = true;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(visibility == VISIBLE) {
            pendingUpdate = true;
        }
    }

    public void enableUserInteraction() {
        setUserInteraction(true);
    }

    public void updatePosition(int position, boolean locked) {
        // Positions are divided by 10 before they are compared with segment times, so 12345
        // becomes 1234. A locked view loses selection, focus and its scrollbar.
        updateHighlight(position/10, true);
        setUserInteraction(!locked);
    }

}
