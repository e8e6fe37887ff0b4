package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.RecordListFragment;

/**
 * Sort field (name, date, duration), order (each field's own or reversed) and favourites
 * first; OK hands the choice to the target RecordListFragment, which stores it.
 */
public class SortDialogFragment extends DialogFragment {
    private static final int[] FIELDS = {R.id.sort_name, R.id.sort_date, R.id.sort_duration};
    private static final int[] ORDERS = {R.id.sort_default_order, R.id.sort_reversed_order};

    public static SortDialogFragment newInstance(int field, int order, boolean pinLiked) {
        Bundle args = new Bundle();
        args.putInt("_FIELD", field);
        args.putInt("_ORDER", order);
        args.putBoolean("_PIN_LIKED", pinLiked);
        SortDialogFragment fragment = new SortDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.dialog_sort, null);
        RadioGroup fields = view.findViewById(R.id.sort_field);
        RadioGroup orders = view.findViewById(R.id.sort_order);
        CheckBox pinLiked = view.findViewById(R.id.pin_favourites);
        Bundle args = requireArguments();
        fields.check(FIELDS[args.getInt("_FIELD")]);
        orders.check(ORDERS[args.getInt("_ORDER")]);
        pinLiked.setChecked(args.getBoolean("_PIN_LIKED"));

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sort_title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        ((RecordListFragment) getTargetFragment()).applySort(
                                indexOf(FIELDS, fields.getCheckedRadioButtonId()),
                                indexOf(ORDERS, orders.getCheckedRadioButtonId()),
                                pinLiked.isChecked()))
                .create();
    }

    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) return i;
        }
        return 0;
    }
}
