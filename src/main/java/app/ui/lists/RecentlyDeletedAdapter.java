/*
 * Lists deleted recordings under a header row and lets the user either select rows or preview one
 * recording inline. Flags on each record carry the UI state: selected marks multi-selection,
 * highlighted marks the single row whose player panel is open, and checked asks the next bind to
 * stop that row's progress updates. One shared MediaPlayer plays the highlighted row, and its view
 * holder polls the player to move the seek bar. Each selection change is announced by sending
 * message 1 to the handler given at construction.
 */
package app.ui.lists;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.DeletedRecord;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecentlyDeletedAdapter extends RecyclerView.Adapter {

    private Context context;
    private Handler handler;
    private boolean selectionMode;
    /**
     * View types: the header sits at position 0 and records follow, so record index = position -
     * 1.
     */
    final int typeItem = 0;
    final int typeHeader = 1;

    /**
     * The single player for the highlighted record; null when nothing is playing or the file
     * failed to open.
     */
    private MediaPlayer player = null;
    private List<DeletedRecord> records = new ArrayList<>();

    public RecentlyDeletedAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setRecords(List<DeletedRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    /**
     * Entering selection mode ends any preview and rebinds all rows; leaving it only changes how
     * later taps are handled.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (selectionMode) {
            stopPlayback();
            notifyDataSetChanged();
        }
    }

    /**
     * The player is prepared synchronously before it starts. On an IOException the user sees an
     * open-error toast, the player is dropped and stopPlayback clears the highlight, so the next
     * bind shows no player panel.
     */
    private void playFile(String path) {
        player = new MediaPlayer();

        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Toast.makeText(context, context.getString(R.string.open_error), Toast.LENGTH_SHORT).show();
            try {
                player.release();
            } catch (Exception e2) {
            }
            player = null;
            RecentlyDeletedAdapter.this.stopPlayback();
        }
    }

    /**
     * Turns each highlighted record into a checked one, so its row stops its progress loop on the
     * next bind, then stops and frees the player. It does not notify the adapter itself.
     */
    public void stopPlayback() {
        for (DeletedRecord item : records) {
            if (item.highlighted) {
                item.highlighted = false;
                item.checked = true;
            }
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * In selection mode a tap toggles selection. Otherwise a tap on the row already open does
     * nothing, and a tap on another row closes any preview, opens this one and rebinds every row,
     * so the old panel hides and the new one shows.
     */
    private void onItemClicked(DeletedRecord item, int position, View view) {
        if (selectionMode) {
            item.selected = !item.selected;
            handler.sendEmptyMessage(1);
            notifyItemChanged(position);
            return;
        }
        if (item.highlighted) return;
        if (player != null) {
            player.release();
            player = null;
        }
        stopPlayback();
        item.highlighted = true;
        playFile(item.getPath());
        notifyDataSetChanged();
    }

    /**
     * Toggles between play and pause, then refreshes the button icon and restarts seek-bar polling
     * if the player is playing.
     */
    private void onPlayClicked(RecentlyDeletedItemViewHolder holder, View v) {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        holder.updateProgress();
    }

    /**
     * A long press toggles selection even outside selection mode; returning true consumes the
     * event.
     */
    private boolean onItemLongClicked(DeletedRecord item, int position, View view) {
        item.selected = !item.selected;
        handler.sendEmptyMessage(1);
        notifyItemChanged(position);
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return typeHeader;
        return typeItem;
    }

    @Override
    public int getItemCount() {
        return records.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        if (viewType == typeHeader) {
            v = li.inflate(R.layout.layout_recently_deleted_header, parent, false);
            return new RecentlyDeletedHeaderViewHolder(v);
        }
        v = li.inflate(R.layout.layout_recently_deleted_item, parent, false);
        return new RecentlyDeletedItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecentlyDeletedItemViewHolder) {
            RecentlyDeletedItemViewHolder itemViewHolder = (RecentlyDeletedItemViewHolder) holder;
            DeletedRecord item = records.get(position - 1);
            holder.itemView.setActivated(item.selected);
            itemViewHolder.name.setText(item.getDisplayName());
            itemViewHolder.details.setText(String.format("%s \u2022 ", item.getRecordedDateText()));
            itemViewHolder.time.setText(item.getDurationText());
            itemViewHolder.size.setText(Utils.formatFileSize(item.getSizeBytes()));

            // Records that expire soon show their days-left text in red; the rest use the theme's
            // secondary text color.
            int dayColor = item.isExpiringSoon() ? R.color.circleRedColor : Utils.getThemeResourceId(context, R.attr.colorOnSurfaceVariant);
            itemViewHolder.days.setTextColor(ContextCompat.getColor(context,dayColor));
            itemViewHolder.days.setText(item.getDaysRemainingText());

            itemViewHolder.playerHolder.setVisibility(item.highlighted ? View.VISIBLE : View.GONE);
            // A highlighted row with no player, for example after the file failed to open, is
            // turned into a checked row so that its polling stops just below.
            if (item.highlighted) {
                if (player != null) {
                    itemViewHolder.showPlayer();
                } else {
                    item.highlighted = false;
                    item.checked = true;
                }
            }
            if (item.checked) {
                itemViewHolder.stopProgress();
                item.checked = false;
            }

            // Listeners are replaced on every bind and capture the record and position from this
            // bind.
            itemViewHolder.itemView.setOnClickListener((view -> onItemClicked(item, position, view)));
            itemViewHolder.playButton.setOnClickListener((view -> onPlayClicked(itemViewHolder, view)));
            itemViewHolder.itemView.setOnLongClickListener((view -> onItemLongClicked(item, position, view)));
        }
    }

    class RecentlyDeletedItemViewHolder extends RecyclerView.ViewHolder implements SeekBar.OnSeekBarChangeListener{

        TextView name, time, size, details, days;
        View playerHolder;
        SeekBar seekBar;
        /**
         * Polls the shared player: updateProgress schedules itself again every 20 ms while the
         * player is playing, and stops once it is paused.
         */
        Handler progressHandler = new Handler();
        final Runnable progressRunnable = () -> updateProgress();

        ImageView playButton;

        public RecentlyDeletedItemViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            time = view.findViewById(R.id.time);
            size = view.findViewById(R.id.size);
            details = view.findViewById(R.id.details);
            days = view.findViewById(R.id.days);
            playerHolder = view.findViewById(R.id.player_holder);
            seekBar = view.findViewById(R.id.seekbar);
            playButton = view.findViewById(R.id.play_button);

            seekBar.setOnSeekBarChangeListener(this);
        }

        public void showPlayer() {
            if (player == null) return;
            seekBar.setMax(player.getDuration());
            updateProgress();
        }

        public void stopProgress() {
            progressHandler.removeCallbacks(progressRunnable);
        }

        public void updateProgress() {
            if (player == null) return;
            seekBar.setMax(player.getDuration());
            playButton.setImageResource(player.isPlaying() ? R.drawable.pause : R.drawable.play);
            seekBar.setProgress(player.getCurrentPosition());
            if (player.isPlaying()) progressHandler.postDelayed(progressRunnable, 20);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Only user drags seek; the setProgress calls from updateProgress pass false and are
            // ignored.
            if (b) {
                player.pause();
                player.seekTo(i);
                player.start();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Polling pauses during a drag so the loop does not move the thumb under the finger;
            // onStopTrackingTouch starts it again.
            progressHandler.removeCallbacks(progressRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateProgress();
        }
    };

    class RecentlyDeletedHeaderViewHolder extends RecyclerView.ViewHolder {

        public RecentlyDeletedHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

}
