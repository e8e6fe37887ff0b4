/*
 * Lists the schedules held by an AlarmScheduler in a RecyclerView, where a ScheduleListAdapter is
 * wrapped in a SectionedAdapter that adds section headers. updateSchedules re-reads the store,
 * sorts the list and rebuilds both the items and the sections. Tapping an item opens an info
 * dialog with delete, edit and cancel. Both edit and the FAB launch CreateScheduleActivity, with
 * request code 12 or 11, and onActivityResult writes the returned Schedule to the store and
 * refreshes. The scheduler is opened in onCreate and closed in onDestroy.
 */
package com.pridedex.voicerecorder.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.lists.ScheduleListAdapter;
import app.ui.lists.SectionedAdapter;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Schedule;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

import app.util2.AlarmScheduler;
import app.util2.FileNames;

public class SchedulesActivity extends AppCompatActivity implements ScheduleListAdapter.ItemActionListener {


    private RecyclerView recyclerView;
    private SectionedAdapter sectionedAdapter;
    private ScheduleListAdapter adapter;

    // 将调度程序添加到此活动
    private AlarmScheduler scheduleStore;

    public void refresh() {
        updateSchedules();
    }

    /**
     * Reloads from the store on each call rather than patching the current list.
     */
    public void updateSchedules() {
        // Get the schedules list
        ArrayList schedules = scheduleStore.getSchedules();
        // 计划列表为空时显示视图
        findViewById(R.id.empty_state).setVisibility(schedules.size() == 0 ? View.VISIBLE : View.GONE);
        // Sort
        Collections.sort(schedules,new Utils().new ScheduleComparator());
        // The adapter and the sections get the same sorted list, so section boundaries match item
        // order; building sections before sorting would misplace them.
        adapter.setSchedules(schedules);
        //设置
        SectionedAdapter.Section[] dummy = Utils.buildScheduleSections(schedules);
        sectionedAdapter.setSections(dummy);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAction(View v, final Schedule schedule) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SchedulesActivity.this);
        // Inflate the info view
        View dialogView = getLayoutInflater().inflate(R.layout.layout_alert_schedule_info, null);
        // 设置信息
        ((TextView) dialogView.findViewById(R.id.category)).setText(schedule.note);
        ((TextView) dialogView.findViewById(R.id.date)).setText(schedule.dateText);
        ((TextView) dialogView.findViewById(R.id.title)).setText(schedule.title);
        ((TextView) dialogView.findViewById(R.id.start_text)).setText(schedule.getStartTimeText());
        ((TextView) dialogView.findViewById(R.id.end_text)).setText(schedule.getEndTimeText());
        // priority is shown as an encoding name. Above 3, repeatCount and the hertz label are
        // added: priority 5 with repeatCount 8000 gives the name of encoding 5, then "8000", then
        // the hertz string.
        String source = FileNames.getEncodingName(schedule.priority);
        if (schedule.priority > 3) {
            source = String.format("%s %d %s", FileNames.getEncodingName(schedule.priority), schedule.repeatCount, getString(R.string.hertz));
        }
        ((TextView) dialogView.findViewById(R.id.settings)).setText(source);
        // Set the dialog view
        builder.setView(dialogView);

        // Deletes at once, with no second confirmation, and reloads the list.
        builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scheduleStore.removeSchedule(schedule);
                updateSchedules();
            }
        });
        builder.setPositiveButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SchedulesActivity.this, CreateScheduleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The extra key "_schedule" must match what CreateScheduleActivity reads; request
                // code 12 sends the result to the update branch.
                intent.putExtra("_schedule", (Parcelable) schedule);
                startActivityForResult(intent, 12);
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onActionButton(View v) {
        // Request code 11 sends the result to the add branch.
        Intent intent = new Intent(SchedulesActivity.this, CreateScheduleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 11);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // data is read only on RESULT_OK; a cancelled result leaves the store unchanged.
        switch (requestCode) {
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    // Add the schedule
                    Schedule schedule = (Schedule) data.getParcelableExtra("_schedule");
                    scheduleStore.addSchedule(schedule);
                    updateSchedules();
                }
                break;
            case 12:
                if (resultCode == Activity.RESULT_OK) {
                    // Update the schedule
                    Schedule original = data.getParcelableExtra("_source_schedule");
                    Schedule schedule = data.getParcelableExtra("_schedule");
                    // The store receives both the pre-edit schedule ("_source_schedule") and the
                    // edited one.
                    scheduleStore.updateSchedule(original, schedule);
                    refresh();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply theme
        Utils.applyTheme(SchedulesActivity.this, true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.schedules_title));
        // Inflate layout
        setContentView(R.layout.activity_schedules);

        // Fetch the recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new ScheduleListAdapter(this, this);

        // The RecyclerView gets the wrapper; item data still goes to adapter in updateSchedules.
        sectionedAdapter = new SectionedAdapter(this, adapter);

        recyclerView.setAdapter(sectionedAdapter);

        // 初始化计划程序
        scheduleStore = new AlarmScheduler(getApplicationContext());
        // Refresh
        refresh();


        // FAB
        findViewById(R.id.fab).setOnClickListener(this::onActionButton);
    }


    @Override
    public void onDestroy() {
        // Close off the scheduler
        scheduleStore.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like the back button.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
