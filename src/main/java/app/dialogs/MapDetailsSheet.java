/*
 * Shows one recording's name, its date-time with file size, and its location name in a bottom
 * sheet. A play button hands the record back to the hosting MapActivity and closes the sheet. The
 * record comes only from setRecord and is not kept in the arguments, so it has to be set before
 * the view is created.
 */
package app.dialogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.ui.MapActivity;
import com.pridedex.voicerecorder.utils.Utils;

import app.util2.FileNames;

public class MapDetailsSheet extends BottomSheetDialogFragment {

    private Record record;

    public void setRecord(Record record) {
        this.record = record;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requires record to be set already; the details line joins the date-time text and the
        // formatted size as "date | size".
        View view = inflater.inflate(R.layout.fragment_map_details, null);



        ((TextView) view.findViewById(R.id.name)).setText(FileNames.toDisplayName(record.getFileName()));
        ((TextView) view.findViewById(R.id.details)).setText(String.format("%s | %s",
                record.getDateTimeText(), Utils.formatFileSize(record.getSize())));
        ((TextView) view.findViewById(R.id.locationName)).setText(record.getLocationName());

        view.findViewById(R.id.play_button).setOnClickListener(this::onPlayClicked);
        return view;
    }

    private void onPlayClicked(View v) {
        // The click is skipped if the sheet is detached or no record was given, and the host must
        // be a MapActivity for the cast to hold; dismissAllowingStateLoss lets the close go
        // through even after the host has saved its state.
        if (isAdded() && getActivity() != null && record != null) {
            ((MapActivity) getActivity()).finishWithRecord(record);

            // dismiss dialog
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        // Same wide-screen sizing as the other sheets: a scaled width and full height, applied
        // only on tablets in landscape or on screens 600dp and wider.
        if (MainActivity.isTabletLandscape || configuration.screenWidthDp >= 600) {
            getDialog().getWindow().setLayout(
                    Utils.dpToPx(Utils.scaleDimension(configuration.screenWidthDp)),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.drawable.round_drawer_background);
    }
}
