/*
 * Binds bookmark rows in a list: each row shows an optional label and a minutes:seconds position,
 * and passes row taps and menu-button taps to the BookmarkActionListener given at construction.
 * One menuEnabled flag both hides the menu button and stops row taps from reaching the listener.
 */
package app.ui.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Bookmark;

import java.util.List;

public class BookmarkAdapter extends ArrayAdapter {

    private BookmarkActionListener listener;
    private boolean menuEnabled = true;

    public BookmarkAdapter(Context context, int layoutResource, List bookmarks, BookmarkActionListener listener) {
        super(context, layoutResource, bookmarks);
        this.listener = listener;
    }

    public void setMenuEnabled(boolean menuEnabled) {
        this.menuEnabled = menuEnabled;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.layout_bookmark_item, parent, false);
        Bookmark bookmark = (Bookmark) getItem(position);
        view.findViewById(R.id.tittle).setVisibility(bookmark.getLabel().isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView)view.findViewById(R.id.tittle)).setText(bookmark.getLabel());
        // Whole seconds are split into minutes and seconds: for example, 125 gives 125 / 60 = 2
        // and 125 % 60 = 5, shown as 02:05.
        int seconds = bookmark.getPositionInt();
        ((TextView)view.findViewById(R.id.current)).setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        // Listeners are set again on every bind, so a recycled row always reports the bookmark now
        // at this position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the menu is disabled, row taps are dropped instead of being passed on.
                if (menuEnabled) listener.onBookmarkClicked(bookmark);
            }
        });
        view.findViewById(R.id.menu_button).setVisibility(menuEnabled ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuClicked(bookmark, v);
            }
        });
        return view;
    }

    public interface BookmarkActionListener {
        void onBookmarkClicked(Bookmark bookmark);
        void onMenuClicked(Bookmark bookmark, View view);
    }
}
