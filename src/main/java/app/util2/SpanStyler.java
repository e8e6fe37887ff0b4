package app.util2;

import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;

public class SpanStyler {
    /**
     * Outer parts are collected before removal, because removing a span loses its range.
     */
    public void replaceStyleSpan(Spannable s, int start, int end, Class newSpan) {
        ArrayList<SpanSplit> parts = collectStyleSpans(s, start, end);
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (parts.get(i).before.style.getUnderlying().getClass() != newSpan) parts.remove(i);
        }
        removeSpansOfClass(s, start, end, newSpan);
        restoreSpans(s, parts);
    }

    public void removeStyleFlags(Spannable s, int start, int end, int flags) {
        ArrayList<SpanSplit> parts = collectStyleSpans(s, start, end);
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (!(parts.get(i).before.style.getUnderlying() instanceof StyleSpan)) parts.remove(i);
        }
        clearStyleBits(s, start, end, flags);
        restoreSpans(s, parts);
    }

    // Records the parts of overlapping character styles that lie outside [start, end].
    protected ArrayList<SpanSplit> collectStyleSpans(Spannable s, int start, int end) {
        Object[] spans = s.getSpans(start, end, Object.class);
        ArrayList<SpanSplit> parts = new ArrayList<SpanSplit>();
        for (Object span : spans) {
            if (span instanceof CharacterStyle) {
                SpanSplit part = new SpanSplit();
                int whatStart = s.getSpanStart(span);
                int whatEnd = s.getSpanEnd(span);

                if (whatStart == start && whatEnd == end) {
                    continue;
                }
                part.flags = s.getSpanFlags(span);
                // Each part gets its own wrapper, since a span object can sit at only one range in
                // a Spannable; setting it again would move it.
                part.before.style = CharacterStyle.wrap(((CharacterStyle) span));
                part.before.start = whatStart;
                part.before.end = start;

                part.after.style = CharacterStyle.wrap(((CharacterStyle) span));
                part.after.start = end;
                part.after.end = whatEnd;

                parts.add(part);

            }
        }
        return parts;
    }

    public int getFontSize(Spannable s, int start, int end, int defaultValue) {
        AbsoluteSizeSpan[] sizeSpan = s.getSpans(start, end, AbsoluteSizeSpan.class);
        if (sizeSpan.length == 0) return defaultValue;
        // The first span found wins when several overlap the range.
        return sizeSpan[0].getSize();
    }

    public boolean hasStyle(Spannable s, int start, int end, int styleName) {
        StyleSpan[] spans = s.getSpans(start, end, StyleSpan.class);
        for (StyleSpan span : spans) {
            if (span.getStyle() == styleName) return true;
        }
        return false;
    }

    public boolean hasSpan(Spannable s, int start, int end, Class klass) {
        return s.getSpans(start, end, klass).length > 0;
    }

    /**
     * The class must match exactly; subclasses of newSpan are not removed.
     */
    public void removeSpansOfClass(Spannable s, int start, int end, Class newSpan) {
        CharacterStyle[] spans = s.getSpans(start, end, CharacterStyle.class);
        for (CharacterStyle span : spans) {
            CharacterStyle underlying = span.getUnderlying();
            if (underlying.getClass() != newSpan) continue;
            s.removeSpan(span);
        }
    }

    // Replaces each style span with one whose style has the given bits cleared.
    protected void clearStyleBits(Spannable text, int start, int end, int flags) {
        MetricAffectingSpan[] spans = text.getSpans(start, end, MetricAffectingSpan.class);
        for (MetricAffectingSpan span : spans) {
            MetricAffectingSpan underlying = span.getUnderlying();
            if (! (underlying instanceof StyleSpan)) continue;
            int spanFlags = text.getSpanFlags(span);
            // Example: BOLD_ITALIC (3) with BOLD (1) cleared leaves ITALIC (2). A result of NORMAL
            // is still set as a span.
            int style = ((StyleSpan) underlying).getStyle() & ~ flags;
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            // A negative position means the span is not attached to this text.
            if (spanEnd < 0 || spanStart < 0) continue;
            text.removeSpan(span);
            text.setSpan(new StyleSpan(style), spanStart, spanEnd, spanFlags);
        }
    }

    protected void restoreSpans(Spannable s, ArrayList<SpanSplit> parts) {
        for (SpanSplit part : parts) {
            if (part.before.hasRange()) s.setSpan(part.before.style, part.before.start, part.before.end, part.flags);
            if (part.after.hasRange()) s.setSpan(part.after.style, part.after.start, part.after.end, part.flags);
        }
    }

    private class SpanSplit {
        SpanRange before;
        SpanRange after;
        int flags;
        SpanSplit() {
            this.before = new SpanRange();
            this.after = new SpanRange();
        }

    }

    private class SpanRange {
        int start;
        int end;
        CharacterStyle style;

        boolean hasRange() {
            return start < end;
        }
    }
}
