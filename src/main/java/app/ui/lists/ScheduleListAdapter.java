/*
 * Lists Schedule entries in a RecyclerView, one row per schedule with its title, time range and a
 * color swatch. Both a tap and a long press on a row report that row's view and schedule to the
 * ItemActionListener. The list is replaced through setSchedules without any notify call, so the
 * caller refreshes the view. SectionedAdapter wraps this adapter and calls setSelectedPosition
 * before each bind.
 */
package app.ui.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Schedule;

import java.util.ArrayList;
import java.util.List;

public class ScheduleListAdapter extends RecyclerView.Adapter {

    public interface ItemActionListener{
        void onAction(View v, Schedule schedule);
    }

    public static class ScheduleViewHolder extends RecyclerView.ViewHolder {
        public ImageView colorView;
        public TextView nameText;
        public LinearLayout rootView;
        public TextView startText;

        public ScheduleViewHolder(LinearLayout itemView){
            super(itemView);
            this.rootView=itemView;
            this.nameText=(TextView)this.rootView.findViewById(R.id.display_name);
            this.startText=(TextView)this.rootView.findViewById(R.id.start_text);
            this.colorView=(ImageView)this.rootView.findViewById(R.id.color);
        }
    }

    private final Context context;
    /**
     * Starts empty, so the count is 0 until setSchedules is called.
     */
    private List<Schedule> schedules=new ArrayList();
    /**
     * -1 until setSelectedPosition sets a position.
     */
    public int selectedPosition=-1;
    private ItemActionListener listener;

    public ScheduleListAdapter(Context context, ItemActionListener listener) {
        super();
        this.context=context;
        this.listener=listener;
    }

    private void onItemClick(Schedule schedule, View view){
        this.listener.onAction(view, schedule);
    }

    /**
     * Long press reports the same action as a click. Returning true consumes the event,
     * so the click handler does not also run on release.
     */
    private boolean onItemLongClick(Schedule schedule, View view){
        this.listener.onAction(view, schedule);
        return true;
    }

    /**
     * The listeners capture the schedule object itself, not the position, and are set again on
     * each bind, so a reused holder reports the schedule it shows now.
     */
    public void bindSchedule(ScheduleViewHolder holder, int pos) {
        Schedule al=this.schedules.get(pos);
        holder.nameText.setText(al.title);
        holder.startText.setText(al.getTimeRangeText());
        // getColor is used as a drawable or color resource id for the swatch background.
        holder.colorView.setBackgroundResource(al.getColor());
        holder.rootView.setOnClickListener((v)->{
            this.onItemClick(al, v);
        });
        holder.rootView.setOnLongClickListener((v)->{
            return this.onItemLongClick(al, v);
        });
    }

    /**
     * Every row uses the same layout, so viewType is ignored; the layout root must be a
     * LinearLayout for the holder cast.
     */
    public  ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate your layout and pass it to view holder
        return new ScheduleViewHolder(
                (LinearLayout)
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_schedule_item,
                                parent,
                                false));
    }

    public void setSchedules(List<Schedule> value){
        this.schedules=value;
    }

    public int getItemCount() {
        return this.schedules.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int loc){
        bindSchedule((ScheduleViewHolder)holder, loc);
    }

    public void setSelectedPosition(int loc){
        this.selectedPosition=loc;
    }
}
