/*
 * Shows a list of records in a RecyclerView with one section header at position 0, so adapter
 * position p binds records.get(p - 1). The header is drawn from the public header field, which
 * must be set before the first bind because the header row reads it. Record rows show the name,
 * details, duration and several state markers, and text that matched a search is colored through
 * spans. User actions do not change the list directly: each listener posts a Handler message whose
 * what code tells the kind of action (1 row tap, 2 heart toggle, 4 long press, 5 menu button),
 * with the record as obj except for code 4.
 */
package app.ui.lists;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.FileNames;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.views.EqualizerAnimationView;
import com.pridedex.voicerecorder.ui.views.HeartView;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RecordListAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied; setRecords swaps it without notifying, so the caller must
     * trigger the refresh.
     */
    private List<Record> records = new ArrayList<>();
    private Context context;
    private Handler handler;
    public SectionItem header = null;
    /**
     * Theme text color for names that did not match, resolved once in the constructor.
     */
    private final int defaultTextColor;

    public RecordListAdapter(List<Record> records, Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
        this.defaultTextColor = androidx.core.content.ContextCompat.getColor(context,
                Utils.getThemeResourceId(context, R.attr.colorOnBackground));
        this.records = records;

    }

    public void setRecords(List<Record> records) {
        this.records = records;
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero items, so the header is never shown on its own; three records
        // give four items, the header plus three rows.
        return records.size() > 0 ? records.size() + 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            SectionItem sectionItem = header;
            // The section index is one-based, so index 1 picks color and background index 0.
            int colorIndex = sectionItem.index - 1;
            int colorRes = Record.getCircleColor(context, colorIndex);
            int color = androidx.core.content.ContextCompat.getColor(context, colorRes);
            sectionHolder.icon.setImageDrawable(sectionItem.icon);
            androidx.core.widget.ImageViewCompat.setImageTintList(sectionHolder.icon, ColorStateList.valueOf(color));
            sectionHolder.title.setText(sectionItem.title);
            sectionHolder.title.setTextColor(color);
            sectionHolder.rootView.setBackgroundResource(Record.getSectionBackground(colorIndex));
        } else {
            RecordViewHolder itemViewHolder = (RecordViewHolder) holder;
            final Record record = records.get(position - 1);
            // Theme color used to mark the matched part of a name or details text.
            int colorRes = Utils.getThemeResourceId(context, R.attr.searchColor);
            final int color = androidx.core.content.ContextCompat.getColor(context, colorRes);
            //set heart
            itemViewHolder.heartView.setState(record.favorite);
            if (record.isSynced()) {
                // Scales the row up to 1.2 about its center and back again, each pass lasting 420
                // ms, as a pulse for a synced record.
                Animation anim = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(1);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setFillAfter(true);
                anim.setDuration(420);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears the record's synced field once the pulse has played.
                        record.synced = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                itemViewHolder.itemView.setAnimation(anim);
            } else {
                // A reused view may still carry the pulse of the record it showed before, so it is
                // removed here.
                itemViewHolder.itemView.clearAnimation();
            }
            // Same one-based shift as for the section header: position 1 uses color index 0.
            int colorIndex = record.getPosition() - 1;
            itemViewHolder.name.setTextColor(record.nameMatched
                    ? androidx.core.content.ContextCompat.getColor(context, Record.getCircleColor(context, colorIndex))
                    : defaultTextColor);
            // In NAME grouping, listener.first and listener.second are used as span start and end within
            // the display name. setSpan throws if they fall outside that text.
            if (record.getGroupMode() == Record.GroupMode.NAME) {
                Spannable text = new SpannableString(FileNames.toDisplayName(record.getFileName()));
                text.setSpan(
                        new ForegroundColorSpan(color),
                        record.listener.first,
                        record.listener.second,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                itemViewHolder.name.setText(text);
            } else {
                itemViewHolder.name.setText(FileNames.toDisplayName(record.getFileName()));
            }
            if (record.getGroupMode() == Record.GroupMode.LOCATION
                    || record.getGroupMode() == Record.GroupMode.BOOKMARK) {
                //show location or bookmark
                String details = record.getGroupMode() == Record.GroupMode.LOCATION
                        ? record.location.name
                        : record.bookmark.getLabel();
                // Bookmark rows prefix the bookmark time as minutes and seconds, so 125 gives
                // "02:05 - " with a length of 8; location rows have no prefix and a length of 0.
                String tag = record.getGroupMode() == Record.GroupMode.BOOKMARK
                        ? String.format("%02d:%02d - ", record.bookmark.getPositionInt() / 60, record.bookmark.getPositionInt() % 60)
                        : "";
                int tagLength = tag.length();
                Spannable text = new SpannableString(tag + details);
                text.setSpan(new StyleSpan(Typeface.ITALIC),
                        0,
                        tagLength,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The match offsets refer to the details text alone, so they are moved past the
                // prefix; with the prefix above, a match at 0 to 4 becomes 8 to 12.
                text.setSpan(new ForegroundColorSpan(color),
                        tagLength + record.listener.first,
                        tagLength + record.listener.second,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                itemViewHolder.details.setVisibility(View.VISIBLE);
                itemViewHolder.details.setText(text);
            } else {
                if (record.hasLocationName()) {
                    itemViewHolder.details.setText(String.format("%s \u2022 %s", record.getDateTimeText(), record.getLocationName()));
                } else {
                    itemViewHolder.details.setText(record.getDateTimeText());
                }
            }

            itemViewHolder.circleBox.setBackgroundResource(Record.getCircleBackground(colorIndex));
            // A matched name swaps the color circle for the equalizer; INVISIBLE keeps the
            // circle's space so the row layout does not shift.
            itemViewHolder.rootView
                    .findViewById(R.id.circleBox)
                    .setVisibility(record.nameMatched ? View.INVISIBLE : View.VISIBLE);
            itemViewHolder.rootView
                    .findViewById(R.id.equalizer)
                    .setVisibility(record.nameMatched ? View.VISIBLE : View.GONE);

            // The equalizer takes the record's circle color and animates according to the pinned
            // flag.
            if (record.nameMatched) {
                ((EqualizerAnimationView) itemViewHolder.rootView.findViewById(R.id.equalizer)).setColor(
                        androidx.core.content.ContextCompat.getColor(context, Record.getCircleColor(context, colorIndex)));
                ((EqualizerAnimationView) itemViewHolder.rootView.findViewById(R.id.equalizer)).setState(record.pinned);
            }
            itemViewHolder.bookmarkIndicator.setVisibility(record.hasBookmarks() ? View.VISIBLE : View.INVISIBLE);
            long duration = record.getDuration();
            // The duration is taken as milliseconds and shown as minutes and seconds: 95000
            // becomes 95 seconds, shown "01:35"; zero or a negative value shows "-/-".
            if (duration > 0) {
                duration /= 1000;
                itemViewHolder.time.setText(String.format("%02d:%02d", duration / 60, duration % 60));
            } else {
                String val = "-/-";
                itemViewHolder.time.setText(val);
            }
            // The activated state marks a starred row.
            itemViewHolder.rootView.setActivated(record.isStarred());
            // Listeners are set again on every bind so that a reused holder posts the record it
            // shows now.
            itemViewHolder.heartView.setListener(new HeartView.OnStateChangeListener() {
                @Override
                public void onStateChanged(boolean state) {
                    handler.obtainMessage(2, record).sendToTarget();
                }
            });
            itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.obtainMessage(1, record).sendToTarget();
                }
            });
            itemViewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    handler.obtainMessage(5, record).sendToTarget();
                }
            });
            // A long press toggles the star and marks the record selected, sends message 4 with no
            // record, and rebinds this row so the activated state is redrawn; returning true
            // consumes the press so no click follows.
            itemViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (v == null) return false;
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    record.setStarred(!record.isStarred());
                    record.setSelected(true);
                    handler.obtainMessage(4).sendToTarget();
                    notifyItemChanged(itemViewHolder.getBindingAdapterPosition());
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the header at position 0 and type 0 is every record row; onCreateViewHolder
        // picks the layout from these values.
        return position == 0 ? 1 : 0;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.section, parent, false);
            return new SectionViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, parent, false);
            // The record row layout must have a FrameLayout root, because RecordViewHolder expects
            // one.
            return new RecordViewHolder((FrameLayout) v);
        }

    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public AppCompatImageView icon;
        public TextView title;

        private SectionViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            title = (TextView) itemView.findViewById(R.id.section_text);
            icon = (AppCompatImageView) itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Caches the child views of one record row so binding does not look them up again.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView name;
        public TextView details;
        public ImageView circleBox;
        public FrameLayout container;
        public TextView time;
        public ImageView bookmarkIndicator;
        public ImageView menuButton;
        public HeartView heartView;

        public RecordViewHolder(FrameLayout itemView) {
            super(itemView);
            rootView = itemView;
            container = (FrameLayout) itemView.findViewById(R.id.container);
            circleBox = (ImageView) itemView.findViewById(R.id.circleBox);
            name = (TextView) itemView.findViewById(R.id.name);
            details = (TextView) itemView.findViewById(R.id.details);
            time = (TextView) itemView.findViewById(R.id.time);
            this.menuButton = (ImageView) itemView.findViewById(R.id.vertical_menu);
            bookmarkIndicator = (ImageView) itemView.findViewById(R.id.has_bookmarks);
            this.heartView = (HeartView) itemView.findViewById(R.id.heart);
        }
    }

    /**
     * Title, icon and one-based color index for the header row.
     */
    public static class SectionItem {
        CharSequence title;
        Drawable icon;
        int index;

        public SectionItem(Context context, CharSequence title, int iconRes, int index) {
            this.title = title;
            this.index = index;
            // iconRes must be assigned before loadIcon runs, because loadIcon reads it.
            this.iconRes = iconRes;
            loadIcon(context);
        }

        private void loadIcon(Context context) {
            // An iconRes of -1 falls back to the label drawable; the mutated copy keeps changes to
            // this icon from reaching other drawables built from the same resource.
            this.icon = androidx.core.graphics.drawable.DrawableCompat.wrap(
                    androidx.core.content.ContextCompat.getDrawable(context, this.iconRes == -1 ? R.drawable.label : this.iconRes)
                            .mutate()
            );
        }

        private int iconRes;
    }
}
