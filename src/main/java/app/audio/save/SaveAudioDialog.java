/*
 * Converts the record open in the audio editor into a new audio file, from a bottom sheet where
 * the user picks the output format and gain. onCreateView builds an AudioConverter from the editor
 * record's path and the static cut list, registers this fragment as its listener, and fills the
 * labels from the source's codec, sample rate and bitrate. The action button starts a run or
 * cancels one, based on the processing flag. The converter reports back through onProgress and
 * onFinished, which post their UI work to the editor's UI thread. On success, a new Record that
 * carries over the source's metadata is saved and the editor finishes.
 */
package app.audio.save;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.ui.editor.AudioEditorActivity;
import com.pridedex.voicerecorder.utils.Utils;

import app.audio.AudioConverter;
import app.audio.CutList;

import app.codec.AudioEncoder;
import app.codec.FlacEncoder;
import app.codec.Mp3AudioEncoder;
import app.codec.Mp4Encoder;
import app.codec.WavWriter;

import app.license.AppPreferences;
import app.license.RecordManager;

import app.ui.DialogBuilder;

import app.util2.FileNames;

import java.io.File;
import java.util.UUID;

/**
 * Implements ConvertListener so the converter it creates can report progress and the final result
 * back to it.
 */
public class SaveAudioDialog extends BottomSheetDialogFragment implements AudioConverter.ConvertListener {

    /**
     * Delegates to setGainText, which formats only newValue; the slider and the boolean play no
     * part in the text.
     */
    public static void updateGainLabel(TextView gainTextView, Slider slider, float newValue, boolean b) {
        setGainText(gainTextView, slider, newValue, b);
    }

    private AudioEditorActivity editorActivity;
    private View rootView;
    private MaterialButton actionButton;
    private TextView gainText;
    private TextView formatText;
    private TextView progressText;
    private TextView progressDetails;
    //process state
    private boolean processing = false;
    private AudioConverter decoder;
    /**
     * Static, so every instance shares the value last passed to setSettings; it is read in
     * onCreateView to build the converter and in onFinished to remap bookmarks.
     */
    private static CutList settings;

    /**
     * loadAudioInfo stores bitRate as the converter's bitrate divided by 1024, and startProcessing
     * passes it to configure2.
     */
    int sampleRate, bitRate;
    int gainDb = 0;
    /**
     * Indexes R.array.decodingMode for the label and selects the encoder in createEncoder.
     */
    int decodingMode = 0;
    int outputType = 2;


    /**
     * The converter is interrupted before the sheet goes away.
     */
    private void cancelProcessing() {
        decoder.interrupt();
        dismiss();
    }

    /**
     * Free space is block size times available blocks in the source file's folder; the cast to
     * long before multiplying keeps the product from overflowing int. The check needs more than
     * 1.1 times the source length, so a 10,000,000 byte source needs over 11,000,000 free bytes.
     * On failure it shows a toast, dismisses the sheet and returns false.
     */
    private boolean hasEnoughSpace() {
        File existingFile = new File(editorActivity.record.getPath());
        File tempDir = existingFile.getParentFile();
        StatFs stat = new StatFs(tempDir.getAbsolutePath());
        long availableSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        double estimatedSize = existingFile.length() * 1.1d;
        if (availableSpace > estimatedSize) {
            return true;
        } else {
            Toast.makeText(getContext(), "Failed to start conversion: not enough space", Toast.LENGTH_LONG).show();
        }
        dismiss();
        return false;
    }

    /**
     * Mode 0 gives MP3, 2 gives WAV and 3 gives FLAC; mode 1 and any other value fall through to
     * the MP4 encoder.
     */
    private AudioEncoder createEncoder() {
        switch (decodingMode) {
            case 0:
                return new Mp3AudioEncoder();
            case 2:
                return new WavWriter();
            case 3:
                return new FlacEncoder();
            default:
                return new Mp4Encoder();
        }
    }

    /**
     * Fallback bitrate in the same units as bitRate, used when the source reports none. For
     * example, 11025 gives 32, 22050 gives 96, and 44100 reaches the default of 128.
     */
    private int bitRateForSampleRate(int sampleRate){
        switch (sampleRate){
            case 8000:
            case 11025:
                return 32;
            case 16000:
                return 64;
            case 22050:
                return 96;
            default:
                return 128;
        }
    }

    /**
     * The same button starts a conversion or, while one runs, cancels it and closes the sheet.
     */
    private void onProcessClicked(View v) {
        if (processing) {
            cancelProcessing();
        } else {
            startProcessing();
        }
    }

    private void onEncoderClicked(View v) {
        showDecodingDialog();
    }

    private void onAdjustGainClicked(View v) {
        showGainDialog();
    }

    /**
     * Rounds the float so it fits %d; a slider value of 3.6 shows as "+ 4 dB".
     */
    private static void setGainText(TextView gainTextView, Slider slider, float newValue, boolean b) {
        gainTextView.setText(String.format("+ %d dB", Math.round(newValue)));
    }

    /**
     * The gain is committed only here, on OK; moving the slider alone changes just the preview
     * text.
     */
    private void onGainSelected(Slider slider, DialogInterface dialogInterface, int i) {
        gainDb = Math.round(slider.getValue());
        updateLabels();
    }

    /**
     * A source bitrate of 131072 gives 128, while zero or less falls back to the sample-rate
     * table. The labels must already be bound, because updateLabels writes to them.
     */
    private void loadAudioInfo() {
        AudioConverter sd = decoder;
        decodingMode = sd.codecType;
        sampleRate = sd.sampleRate;
        bitRate = sd.bitrate / 1024;
        if (bitRate <= 0) {
            bitRate = bitRateForSampleRate(sampleRate);
        }
        updateLabels();
    }

    /**
     * Opens a separate dialog whose slider starts at the current gain; the listener updates only
     * the dialog's own label until OK is pressed.
     */
    private void showGainDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.preference_gain_adjust, null);
        TextView gainText = view.findViewById(R.id.text1);
        Slider slider = view.findViewById(R.id.slider);
        slider.setValue(gainDb);
        gainText.setText(String.format("+ %d dB", gainDb));
        slider.addOnChangeListener(new TextViewSliderListener(gainText));
        DialogBuilder builder = DialogBuilder.createWithText(getContext(), null, null);
        builder.setCustomView(view);
        builder.setNegativeButtonRes(android.R.string.cancel);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onGainSelected(slider, dialogInterface, i));
        builder.show();
    }

    /**
     * The order is space check first, then the switch to the progress view, then the encoder is
     * configured before start2. setCancelable(false) stops back or an outside tap from closing the
     * sheet mid-run, so Cancel is the only way out. Any exception while starting shows a toast and
     * dismisses the sheet.
     */
    private void startProcessing() {
        if (!hasEnoughSpace()) {
            return;
        }
        processing = true;
        actionButton.setText(android.R.string.cancel);
        rootView.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.output_settings_container).setVisibility(View.INVISIBLE);
        setCancelable(false);
        try {
            decoder.configure2(createEncoder(), bitRate, gainDb);
            decoder.start2();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Failed to start conversion: " + e.getMessage(), Toast.LENGTH_LONG).show();
            dismiss();
        }
    }


    private void setDecodingMode(int mode) {
        decodingMode = mode;
        updateLabels();
    }

    /**
     * decodingMode must be a valid index into the string array, or the array lookup throws.
     */
    private void updateLabels() {
        String[] items = getContext().getResources().getStringArray(R.array.decodingMode);
        formatText.setText(items[decodingMode]);
        gainText.setText(String.format("+ %d dB", gainDb));
    }


    @Override
    public void onProgress(final int current, final int total) {
        editorActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int p = total > 0 ? ((current * 100) / total) : 0;
                progressText.setText(String.format("%d%%", p));
                progressDetails.setText(String.format("%02d:%02d / %02d:%02d", current / 60, current % 60, total / 60, total % 60));
            }
        });
    }

    @Override
    public void onFinished(final boolean success, final File outputFile) {
        final Record existingRecord = editorActivity.record;
        if (success) {
            final int duration = Utils.getAudioDuration(outputFile);
            final String id = UUID.randomUUID().toString();
            Record output = new Record(outputFile.getName(), System.currentTimeMillis(), "" + duration,
                    outputFile.getAbsolutePath(), outputFile.length(), id);

            output.setTitle(existingRecord.getTitle());
            output.favorite = existingRecord.favorite;
            output.note = existingRecord.getNote();
            output.bookmarks = settings.remapBookmarks(existingRecord.bookmarks);
            output.setPosition(existingRecord.getPosition());
            output.location = existingRecord.location;
            RecordManager.getInstance(editorActivity).saveRecord(output);
        }
        // On success, the editor's result is set to OK and an analytics event records the format
        // name taken from the file extension with its dot removed. A toast follows and the editor
        // closes in both the success and failure cases.
        editorActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    editorActivity.setResult(Activity.RESULT_OK);
                    String format = "";
                    if(outputFile != null){
                        format = FileNames.toFormatName(FileNames.normalizeExtension(FileNames.getExtension(outputFile.getAbsolutePath()).replace(".","")));
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("audio_format", format);
                    FirebaseAnalytics.getInstance(editorActivity).logEvent("audio_edit", bundle);
                }
                String msg;
                if (success) {
                    msg = "已存为: " + FileNames.getDisplayName(outputFile.getName());
                } else {
                    msg = "An unknown error occurred during processing audio";
                }
                Toast.makeText(editorActivity, msg, Toast.LENGTH_SHORT).show();
                editorActivity.finish();
            }
        });
    }

    /**
     * Writes the shared static field, so it must be called before onCreateView builds the
     * converter.
     */
    public void setSettings(CutList settings) {
        this.settings = settings;
    }

    /**
     * Choosing index 3, FLAC, without full access leaves the current mode unchanged and only shows
     * a toast.
     */
    public void showDecodingDialog() {
        DialogBuilder builder = DialogBuilder.createWithResIds(getContext(), R.string.decoding_tittle, -1);
        builder.setNegativeButtonRes(android.R.string.cancel);
        builder.setSingleChoiceItemsRes(R.array.decodingMode, decodingMode, new DialogBuilder.OnItemChosenListener() {
            @Override
            public void onItemChosen(int i, String item) {
                boolean hasFull = new AppPreferences(getContext()).hasFullAccess();
                //判断Flac是否会员可使用
                if (i == 3 && !hasFull) {
                    Toast.makeText(getContext(), "FLAC encoding requires Premium subscription", Toast.LENGTH_LONG).show();
                } else {
                    SaveAudioDialog.this.setDecodingMode(i);
                }
                builder.buildDialog().dismiss();
            }
        });
        builder.show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setCancelable(true);
        editorActivity = (AudioEditorActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_audio_editor_save, null);
        gainText = rootView.findViewById(R.id.current_gain);
        formatText = rootView.findViewById(R.id.current_format);
        progressText = rootView.findViewById(R.id.progress_text);
        progressDetails = rootView.findViewById(R.id.progress_details);

        actionButton = rootView.findViewById(R.id.action_process);
        rootView.findViewById(R.id.action_process).setOnClickListener(v -> onProcessClicked(v));
        rootView.findViewById(R.id.encoder).setOnClickListener(v -> onEncoderClicked(v));
        rootView.findViewById(R.id.adjust_gain).setOnClickListener(v -> onAdjustGainClicked(v));
        try {
            decoder = new AudioConverter(editorActivity.record.getPath(), settings);
            decoder.setListener(this);
            loadAudioInfo();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(editorActivity, "An unknown error occurred during opening audio", Toast.LENGTH_SHORT).show();
            dismiss();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration mConfiguration = getActivity().getResources().getConfiguration();
        int width = mConfiguration.screenWidthDp;
        if (MainActivity.isTabletLandscape || width >= 600) {
            Dialog dialog = getDialog();
            Window window = dialog.getWindow();
            int screenWidth = Utils.dpToPx(Utils.scaleDimension(width));
            window.setLayout(screenWidth, -1);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.drawable.round_drawer_background);
    }
}
