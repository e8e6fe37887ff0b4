/*
 * Feeds a navigation-drawer RecyclerView with three kinds of row: a header at position 0 with
 * account info, the DrawerItem rows at positions 1 to items.size(), and a footer after them with
 * plan and sync state. Because of the header, adapter position p maps to items index p - 1 in
 * binding, clicks, dragging and reordering. setItems works out the draggable range, and the public
 * dragCallback lets an ItemTouchHelper reorder rows inside it, swap them in the list and pass the
 * new order to RecordManager. setUserInfo and setPremium each refresh only their own row.
 */
package app.ui.lists;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.cloud.operations.DownloadOperation;
import com.pridedex.voicerecorder.cloud.operations.UploadOperation;
import com.pridedex.voicerecorder.ui.views.CircularImageView;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.Collections;
import java.util.List;

import app.cloud.AccountAvatarCache;
import app.drawer.DrawerItem;
import app.license.AppPreferences;
import app.license.RecordManager;

public class DrawerAdapter extends RecyclerView.Adapter {

    public interface DrawerItemListener {
        void onDrawerItemClick(int position);
    }

    /**
     * Raw list of DrawerItem objects, cast on each use; drags reorder it in place.
     */
    private List items;
    private final DrawerItemListener listener;
    private Context context;
    /**
     * These text and icon colors come from the current theme and stay fixed until loadColors runs
     * again.
     */
    private int defaultTextColor;
    private int selectedTextColor;
    private int unselectedTextColor;
    private boolean showSyncStatus = false;

    /**
     * Header content, set together by setUserInfo. A null or empty status hides the status line,
     * and a null or empty URL falls back to the placeholder avatar.
     */
    private String avatarUrl, statusText, displayName;

    /**
     * Inclusive adapter-position bounds for dragging. rangeStart stays 3, so the first two items
     * (positions 1 and 2) never move; setItems recomputes rangeEnd.
     */
    private int rangeStart = 3;
    private int rangeEnd = 3;

    private boolean premium = false;


    public DrawerAdapter(Context context, DrawerItemListener listener, List items) {
        this.context = context;
        this.listener = listener;
        loadColors();
        setItems(items);
    }

    /**
     * Called with the local file path from the avatar cache. It decodes the file and posts the
     * bitmap to the avatar view, so setImageBitmap runs on that view's UI thread; exceptions are
     * only printed.
     */
    private static void loadHeaderImage(final DrawerHeaderViewHolder holder, String localFile) {
        try {
            final Bitmap bitmap = BitmapFactory.decodeFile(localFile);
            holder.avatar.post(() -> setHeaderBitmap(holder, bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setHeaderBitmap(DrawerHeaderViewHolder holder, Bitmap bitmap) {
        holder.avatar.setImageBitmap(bitmap);
    }

    /**
     * Each color is resolved in two steps: first from a theme attribute to a color resource id,
     * then to the color value.
     */
    public void loadColors() {
        defaultTextColor = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorOnBackground));
        selectedTextColor = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorPrimary));
        unselectedTextColor = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorOnSurfaceVariant));
    }

    public void setItems(List items) {
        this.items = items;
        // The draggable range ends at the first item without a count
        boolean found = false;
        int pos = 0;
        // Precondition: at least one item has a negative count, or the loop reads past the end of
        // the list. With counts [5, 3, 2, 4, -1, ...] the loop stops at index 4, so rangeEnd = 4
        // and adapter positions 3 to 4 (items 2 and 3) are draggable.
        while (!found) {
            if (((DrawerItem)this.items.get(pos)).count < 0) {
                this.rangeEnd = pos;
                found = true;
            }
            pos++;
        }
        // A full refresh is needed, since the item count and every row may have changed.
        notifyDataSetChanged();
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
        // The footer is always the last adapter position, just as the header is always position 0.
        notifyItemChanged(getItemCount() - 1);
    }

    public void setUserInfo(String avatarUrl, String statusText, String displayName) {
        this.avatarUrl = avatarUrl;
        this.statusText = statusText;
        this.displayName = displayName;
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the header and the footer.
        return items.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 marks the header, 1 the footer and 0 a drawer item; onCreateViewHolder picks the
        // layout from these values.
        if (position == 0) return -1;
        if (position == items.size() + 1) return 1;
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DrawerItemViewHolder) {
            DrawerItemViewHolder drawerItemViewHolder = (DrawerItemViewHolder)holder;
            // Shift by one for the header row. An item with a negative count shows an empty count
            // and never gets the selected or activated container state, though its text colour
            // still follows selected.
            DrawerItem drawerItem = (DrawerItem)items.get(position - 1);
            if (drawerItem.iconRes == -1) {
                drawerItemViewHolder.icon.setImageDrawable(null);
            } else {
                // mutate() gives this row its own drawable state, so tinting it leaves other
                // drawables from the same resource unchanged. Selected or active items take the
                // primary color.
                Drawable d = ContextCompat.getDrawable(context, drawerItem.iconRes).mutate();
                d = DrawableCompat.wrap(d);
                DrawableCompat.setTint(d, (drawerItem.selected || drawerItem.active) ? selectedTextColor : unselectedTextColor);
                drawerItemViewHolder.icon.setImageDrawable(d);
            }
            ((DrawerItemViewHolder)holder).size.setText(drawerItem.count >= 0 ? String.format("%d", new Object[] { Integer.valueOf(drawerItem.count) }) : "");
            ((DrawerItemViewHolder)holder).text.setText(drawerItem.title);
            ((DrawerItemViewHolder)holder).container.setSelected((drawerItem.count >= 0 && drawerItem.selected));
            ((DrawerItemViewHolder)holder).container.setActivated((drawerItem.count >= 0 && drawerItem.selected));
            ((DrawerItemViewHolder)holder).text.setTextColor(drawerItem.selected ? selectedTextColor : defaultTextColor);
            ((DrawerItemViewHolder)holder).size.setTextColor(drawerItem.selected ? selectedTextColor : defaultTextColor);
            ((DrawerItemViewHolder)holder).separator.setVisibility(drawerItem.hasSeparator ? View.VISIBLE : View.GONE);
        } else if (holder instanceof DrawerHeaderViewHolder) {
            final DrawerHeaderViewHolder drawerHeaderViewHolder = (DrawerHeaderViewHolder)holder;
            // Outside the Google Play store build, the sync status area is swapped for the
            // alternate header view and the account fields are not bound.
            if (Utils.store != Utils.StoreType.GOOGLE_PLAY) {
                ((DrawerHeaderViewHolder)holder).itemView.findViewById(R.id.sync_status).setVisibility(View.GONE);
                ((DrawerHeaderViewHolder)holder).itemView.findViewById(R.id.huwaei_header).setVisibility(View.VISIBLE);
                return;
            }
            ((DrawerHeaderViewHolder)holder).itemView.findViewById(R.id.sync_status).setVisibility(View.VISIBLE);
            ((DrawerHeaderViewHolder)holder).itemView.findViewById(R.id.huwaei_header).setVisibility(View.GONE);
            ((DrawerHeaderViewHolder)holder).statusText.setText(statusText);
            ((DrawerHeaderViewHolder)holder).statusText.setVisibility(statusText != null && !statusText.isEmpty() ? View.VISIBLE : View.GONE);
            ((DrawerHeaderViewHolder)holder).displayName.setText(displayName);
            // Without an avatar URL the bundled placeholder photo is shown. Otherwise a new avatar
            // cache instance is asked for the image and calls back with a local file path.
            if (avatarUrl == null || avatarUrl.isEmpty()) {
                ((DrawerHeaderViewHolder)holder).avatar.setImageResource(R.drawable.photo);
            } else {
                Uri logoUri = Uri.parse(avatarUrl);
                AccountAvatarCache cache = new AccountAvatarCache(context, false);
                cache.loadAvatar(logoUri, localFile -> loadHeaderImage(drawerHeaderViewHolder, localFile));
            }
        } else if (holder instanceof DrawerFooterViewHolder) {
            DrawerFooterViewHolder drawerFooterViewHolder = (DrawerFooterViewHolder)holder;
            drawerFooterViewHolder.premiumText.setText(premium ? "Premium" : "Basic");
            // Preferences and the running-operation counts are read on each bind, so the footer is
            // only as current as its last rebind, for example one caused by setPremium.
            boolean useRemoteRecordings = new AppPreferences(context).isUseRemoteRecordings();
            int countOperations = 0;
            if (useRemoteRecordings) countOperations = DownloadOperation.countRunning(context) + UploadOperation.countRunning(context);
            if (useRemoteRecordings) {
                drawerFooterViewHolder.syncState.setImageResource(R.drawable.cloud_sync);
                // When busy, the icon gets the accent tint plus the number of running downloads
                // and uploads: 2 downloads and 1 upload show 3. When idle, it gets a green tint
                // and no number.
                if (countOperations > 0) {
                    drawerFooterViewHolder.syncStateText.setText("" + countOperations);
                    ImageViewCompat.setImageTintList(drawerFooterViewHolder.syncState, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.accent_color)));
                } else {
                    ImageViewCompat.setImageTintList(drawerFooterViewHolder.syncState, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green_positive)));
                    drawerFooterViewHolder.syncStateText.setText("");
                }
            } else {
                // With remote recordings off, the disabled-sync icon is tinted with the theme's
                // onSurfaceVariant color.
                int colorOfColorPrimary = Utils.getThemeResourceId(context, R.attr.colorOnSurfaceVariant);
                drawerFooterViewHolder.syncState.setImageResource(R.drawable.ic_sync_disabled);
                ImageViewCompat.setImageTintList(drawerFooterViewHolder.syncState, ColorStateList.valueOf(ContextCompat.getColor(context, colorOfColorPrimary)));
                drawerFooterViewHolder.syncStateText.setText("");
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == -1) {
            return new DrawerHeaderViewHolder(layoutInflater
                    .inflate(R.layout.drawer_header_view, parent, false));
        }
        if (viewType == 1) return new DrawerFooterViewHolder(layoutInflater
                .inflate(R.layout.drawer_footer_view, parent, false));
        return new DrawerItemViewHolder(layoutInflater
                .inflate(R.layout.drawer_list_item, parent, false));
    }

    /**
     * Row for one DrawerItem; taps on its container go to the listener.
     */
    public class DrawerItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        AppCompatImageView icon;

        TextView text, size;

        View separator;

        public DrawerItemViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            icon = itemView.findViewById(R.id.icon);
            text = itemView.findViewById(R.id.text);
            size = itemView.findViewById(R.id.size);
            separator = itemView.findViewById(R.id.separator);
            container.setOnClickListener(DrawerItemViewHolder.this::onItemClick);
        }

        private void onItemClick(View v) {
            // The reported position is the adapter position, which is the items index plus one for
            // the header.
            int position = getAdapterPosition();
            listener.onDrawerItemClick(position);
        }
    }

    /**
     * Header row views; the avatar is filled in asynchronously through loadHeaderImage.
     */
    public class DrawerHeaderViewHolder extends RecyclerView.ViewHolder {

        CircularImageView avatar;
        TextView statusText, displayName;

        public DrawerHeaderViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar_circular);
            statusText = itemView.findViewById(R.id.status_txt);
            displayName = itemView.findViewById(R.id.display_name);
        }
    }

    /**
     * Footer row views; the version label is set once when the holder is created, and everything
     * else on each bind.
     */
    public static class DrawerFooterViewHolder extends RecyclerView.ViewHolder {

        TextView premiumText, versionText, syncStateText;
        AppCompatImageView syncState;

        public DrawerFooterViewHolder(View itemView) {
            super(itemView);
            premiumText = itemView.findViewById(R.id.premium_text);
            versionText = itemView.findViewById(R.id.version_text);
            syncStateText = itemView.findViewById(R.id.sync_state_text);
            syncState = itemView.findViewById(R.id.sync_state);
            versionText.setText(String.format("v. %s", "11.6.2"));
        }
    }


    private int defaultPosition = 3;
    /**
     * Attach this to an ItemTouchHelper to enable reordering. Both constructor directions are 0,
     * so drag directions come from getDragDirs for each row and swiping stays off.
     */
    public ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(0, 0) {
        @Override
        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int pos = viewHolder.getAdapterPosition();
            // Only rows inside [rangeStart, rangeEnd] can be picked up; the header, footer and
            // other rows return 0 and cannot start a drag.
            if (pos >= rangeStart && pos <= rangeEnd) {
                return ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
            }
            return 0;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Both ends must stay inside the range so an item never moves past the header, footer
            // or uncounted rows. Items sit one position below their adapter position (the header).
            if (fromPosition >= rangeStart && toPosition >= rangeStart &&
                    toPosition <= rangeEnd && fromPosition <= rangeEnd) {
                // Swapping one step at a time, as the drag crosses each row, keeps the list in the
                // order on screen.
                Collections.swap(items, fromPosition - 1, toPosition - 1);
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // Swiping is disabled
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                                      RecyclerView.ViewHolder target, int toPos, int x, int y) {
            // ItemTouchHelper calls this after each successful onMove. Positions are turned into
            // item indices before RecordManager gets the new order: a move from position 4 to 3
            // reorders index 3 to 2.
            RecordManager.getInstance(context).reorderCategories(fromPos - 1, toPos - 1);
        }
    };
}
