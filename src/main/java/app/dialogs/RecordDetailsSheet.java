/*
 * Bottom sheet showing one record's name, date, size and location, with a favourite heart and a
 * row of actions. The caller sets the record and listener before showing. Each action forwards its
 * view id to the listener and closes the sheet, while the heart toggles the favourite through
 * MainActivity and refreshes its drawer and records list. If no record is present when the view is
 * built, the sheet dismisses itself.
 */
package app.dialogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.ui.views.HeartView;
import com.pridedex.voicerecorder.utils.Utils;

import app.util2.FileNames;

public class RecordDetailsSheet extends BottomSheetDialogFragment {

    /**
     * The view of this sheet, released when the view is destroyed.
     */
    private View sheetView;
    /**
     * Optional; when null, action taps only dismiss the sheet.
     */
    private ItemSelectedListener listener;
    private Record record;
    private HeartView heartView;

    /**
     * Shared by all six action views; the receiver tells them apart by the id it is given.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemSelected(view.getId());
            }
            dismiss();
        }
    };

    public interface ItemSelectedListener {
        void onItemSelected(int id);
    }

    private void refreshAfterHeart(boolean isFavourite) {
        // Assumes the host is MainActivity; the favourite is toggled first, then the drawer and,
        // if it exists, the records fragment are refreshed.
        MainActivity activity = (MainActivity) getActivity();
        activity.toggleFavourite(record);
        activity.updateDrawer();
        if (activity.recordsFragment != null)
            activity.recordsFragment.refreshAdapter();
    }

    public void setListener(ItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public RecordDetailsSheet() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Record and listener live only in fields, not in the arguments, so the instance is
        // retained to keep them across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            sheetView = View.inflate(getContext(), R.layout.fragment_player_details_sheet, null);
        } catch (InflateException e) {
        }
        // A record can still be missing, for example after the process is recreated, so the sheet
        // closes instead of binding.
        if (record == null) {
            dismissAllowingStateLoss();
            return sheetView;
        }

        TextView textView = sheetView.findViewById(R.id.name);
        textView.setText(FileNames.stripExtension(record.getFileName()));
        textView = sheetView.findViewById(R.id.details);
        String details = String
                .format("%s | %s", record.getDateTimeText(), Utils.formatFileSize(record.getSize()));
        textView.setText(details);
        heartView = sheetView.findViewById(R.id.heart);
        heartView.setState(record.favorite);
        HeartView.OnStateListener onStateListener = (state) -> refreshAfterHeart(state);
        heartView.setListener(onStateListener);

        sheetView.findViewById(R.id.edit).setOnClickListener(clickListener);
        sheetView.findViewById(R.id.note).setOnClickListener(clickListener);
        sheetView.findViewById(R.id.resume).setOnClickListener(clickListener);
        sheetView.findViewById(R.id.share).setOnClickListener(clickListener);
        sheetView.findViewById(R.id.delete).setOnClickListener(clickListener);
        sheetView.findViewById(R.id.locationNameHolder).setOnClickListener(clickListener);
        // Resume is offered only for paths that FileNames.isPlayable accepts.
        sheetView.findViewById(R.id.resume)
                .setVisibility(FileNames.isPlayable(record.getPath()) ? View.VISIBLE : View.GONE);

        sheetView.findViewById(R.id.locationNameHolder)
                .setVisibility(!record.hasLocation() ? View.GONE : View.VISIBLE);
        // The location text is filled only when the row is visible.
        if (record.hasLocation())
            ((TextView) sheetView.findViewById(R.id.locationName))
                    .setText(record.getLocationName());

        return sheetView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Bottomsheet width for large screens
        Configuration configuration = getActivity().getResources().getConfiguration();
        // On tablet landscape or screens at least 600 dp wide, the window width comes from
        // Utils.scaleDimension of the screen width in dp, converted to pixels; this is redone in
        // each onResume.
        if (MainActivity.isTabletLandscape || configuration.screenWidthDp >= 600) {
            getDialog().getWindow().setLayout(
                    Utils.dpToPx(Utils.scaleDimension(configuration.screenWidthDp)),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.drawable.round_drawer_background);
    }

    @Override
    public void onDestroyView() {
        // Because the instance is retained, the views are dropped here so it does not keep the old
        // view tree alive.
        super.onDestroyView();
        sheetView = null;
        heartView = null;
    }
}
