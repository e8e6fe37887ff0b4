/*
 * Wraps a ScheduleListAdapter and inserts titled header rows among its items. A list position
 * equals the inner data position plus the number of headers at or before it, and the headers are
 * kept in a SparseArray keyed by their list position. setSections places the headers; the observer
 * on the inner adapter keeps the item count and change events in step with it. Header rows use
 * view type 0 and inner types are shifted up by one, so both adapters can share one RecyclerView
 * pool.
 */
package app.ui.lists;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridedex.voicerecorder.R;

import java.util.Arrays;
import java.util.Comparator;

/*
Inner adapter's items do not count with header positions. They start with position 0.
 */
public class SectionedAdapter extends RecyclerView.Adapter {

    public static class Section {
        /**
         * Data position of the first inner item under this header.
         */
        int position;

        CharSequence title;

        /**
         * List position of the header row itself, set by setSections.
         */
        int adjustedPosition;

        public Section(int position, CharSequence title) {
            this.position = position;
            this.title = title;
        }
    }

    public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.tittle);
        }
    }

    /**
     * When the inner adapter is empty the whole list reports no items, headers included.
     */
    private boolean hasItems = true;

    private SparseArray sections = new SparseArray<>();
    private RecyclerView.Adapter delegate;

    private final Context context;

    public SectionedAdapter(Context context,  ScheduleListAdapter inner) {
        super();
        this.context = context;
        this.delegate = inner;
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // hasItems is updated before the notify because getItemCount reads it during the
                // refresh.
                SectionedAdapter.this.hasItems = delegate.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                SectionedAdapter.this.hasItems = delegate.getItemCount() > 0;
                // The first and last changed data positions are mapped to list positions, so any
                // header between them is refreshed too: with headers at data 0 and 3, data 2 to 3
                // maps to list 3 to 5.
                int start = toListPosition(positionStart);
                int end = toListPosition(positionStart + itemCount - 1);
                SectionedAdapter.this.notifyItemRangeChanged(start, end - start + 1);
            }
        });
    }

    /**
     * Turns a list position into a data position by subtracting each header at or before it; with
     * headers at list 0 and 4, list 5 gives 5 - 2 = 3.
     */
    private int countHeadersBefore(int adjustedPosition) {
        int count = 0;
        for (int i = 0; i < this.sections.size(); ++i) {
            final Section section = (Section) this.sections.valueAt(i);
            if (section.adjustedPosition > adjustedPosition) break;
            --count;
        }
        return adjustedPosition + count;
    }

    /**
     * Turns a data position into a list position by adding each header whose data position is at
     * or before it; with headers at data 0 and 3, data 3 gives 3 + 2 = 5.
     */
    private int toListPosition(int dataPosition) {
        int count = 0;
        for (int i = 0; i < this.sections.size(); ++i) {
            final Section section = (Section) this.sections.valueAt(i);
            if (section.position > dataPosition) break;
            ++count;
        }
        return dataPosition + count;
    }

    public boolean isHeader(int position) {
        return this.sections.get(position) != null;
    }

    /**
     * Headers have no data position and give -1.
     */
    public int toDataPosition(int position) {
        return isHeader(position) ? -1 : countHeadersBefore(position);
    }

    /**
     * Sorts the caller's array in place and writes adjustedPosition into the caller's Section
     * objects.
     */
    public void setSections(Section[] sections) {
        this.sections.clear();
        Arrays.sort(sections, new Comparator() {
            public int comparePosition(Section o1, Section o2) {
                return (o1.position == o2.position ? 0 : (o1.position < o2.position ? -1 : 1));
            }

            public int compare(Object obj, Object obj2) {
                return comparePosition((Section) obj, (Section) obj2);
            }
        });
        int offset = 0;
        // Each header shifts the ones after it down by one: data positions 0 and 3 become list
        // positions 0 and 4. The keys rise on every step, which is the order SparseArray.append
        // expects.
        for (Section section : sections) {
            section.adjustedPosition = section.position + offset;
            this.sections.append(section.adjustedPosition, section);
            offset++;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.hasItems ? this.delegate.getItemCount() + this.sections.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, so the first header gets
        // Integer.MAX_VALUE and the second Integer.MAX_VALUE - 1.
        return isHeader(position) ? (Integer.MAX_VALUE - this.sections.indexOfKey(position)) :
                this.delegate.getItemId(toDataPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Inner types are shifted up by one so that 0 stays free for headers; onCreateViewHolder
        // undoes the shift.
        return isHeader(position) ? 0 : this.delegate.getItemViewType(toDataPosition(position)) + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int loc) {
        int dataPosition = countHeadersBefore(loc);
        if (isHeader(loc)) {
            Section section = (Section) this.sections.get(loc);
            ((SectionHeaderViewHolder) holder).titleView.setText(section.title);
            return;
        }
        ((ScheduleListAdapter) this.delegate).setSelectedPosition(dataPosition);
        this.delegate.onBindViewHolder(holder, toDataPosition(loc));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new SectionHeaderViewHolder(LayoutInflater.from(this.context).inflate(R.layout.layout_section,
                    parent, false));
        }
        return this.delegate.onCreateViewHolder(parent, viewType - 1);
    }

}
