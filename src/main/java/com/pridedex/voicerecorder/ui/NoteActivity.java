/*
 * Provides a rich-text note editor for a single recording, loaded and saved through RecordManager
 * under the recording's path. onCreate reads the record path, UUID and fallback title from the
 * intent extras, wires the five format buttons to one click listener and then loads the stored
 * note. Formatting works only on a non-empty selection: each button toggles a span on the selected
 * range, and the button highlights are refreshed both after a click and whenever RichEditText
 * reports a new selection. The note is converted to HTML and written back in onPause unless the
 * deleted flag was set, which stops a deleted note from being written again as the activity
 * finishes.
 */
package com.pridedex.voicerecorder.ui;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.views.RichEditText;
import com.pridedex.voicerecorder.utils.Utils;

import app.license.RecordManager;
import app.license.RecordDatabase;

import app.ui.DialogBuilder;

import app.util2.SpanStyler;

public class NoteActivity extends AppCompatActivity implements RichEditText.SelectionListener {
    private RichEditText noteView;
    private AppCompatEditText titleView;
    private RecordDatabase.NoteInfo currentNote;
    private Record record = null;
    private SpanStyler spanHelper = new SpanStyler();
    private String defaultTitle = "";
    /**
     * Set only by deleteNote so that the onPause triggered by finish() does not save the note
     * again.
     */
    private boolean deleted = false;

    private View.OnClickListener formatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int selStart = noteView.getSelectionStart();
            int selEnd = noteView.getSelectionEnd();

            // A caret with no selection leaves the spans and the button states as they are.
            if (selStart == selEnd) {
                // No selection for formatting
                return;
            }
            switch (view.getId()) {
                case R.id.bold_button:
                    toggleStyleSpan(Typeface.BOLD, selStart, selEnd);
                    break;
                case R.id.italic_button:
                    toggleStyleSpan(Typeface.ITALIC, selStart, selEnd);
                    break;
                case R.id.underline_button:
                    toggleSpan(new UnderlineSpan(), selStart, selEnd);
                    break;

                case R.id.strike_button:
                    toggleSpan(new StrikethroughSpan(), selStart, selEnd);
                    break;

                case R.id.font_button:

                    // The 16 passed here is the same as fontSizes[0], the first preset.
                    int curSize = spanHelper.getFontSize(noteView.getEditableText(), selStart, selEnd, 16);
                    cycleFontSize(curSize, selStart, selEnd);

                    break;

                default:
                    break;
            }
            // Re-reads the selection's spans so the toggled button shows its new state at once.
            updateFormatState(selStart, selEnd);
        }
    };

    /**
     * Preset sizes in dip, cycled in order by the font button.
     */
    int fontSizes[] = new int[]{16, 20, 24, 28};

    // Applies the preset size following the current one, wrapping back to the first
    private void cycleFontSize(int curSize, int selStart, int selEnd) {
        // A size that is not one of the presets leaves nextIndex at 0, so the size becomes
        // fontSizes[1]: 18 becomes 20, 20 becomes 24, and 28 reaches index 4 and wraps to 16.
        int nextIndex = 0;
        int count = 0;
        for (int fontSize : fontSizes) {
            if (fontSize == curSize) {
                nextIndex = count;
            }
            count++;
        }
        if(++nextIndex >= fontSizes.length)
            nextIndex = 0;

        // Existing size spans on the range are removed first so that only one size span covers it.
        spanHelper.removeSpansOfClass(noteView.getEditableText() , selStart, selEnd, AbsoluteSizeSpan.class);
        // The true argument makes the size dip; EXCLUSIVE_INCLUSIVE extends the span over text
        // typed at its end but not at its start.
        noteView.getEditableText().setSpan(new AbsoluteSizeSpan(fontSizes[nextIndex], true), selStart, selEnd,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

    }

    private void deleteNote() {
        // Set before finish() because finish leads to onPause, and saveNote checks this flag.
        deleted = true;
        // Writes through RecordManager with no title and no note text for this record's path.
        RecordManager.getInstance(this).setRecordLocation(record.getPath(), "", null);
        finish();
        FirebaseAnalytics.getInstance(this).logEvent("delete_note", null);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteNote();
    }

    private void loadNote() {
        // With no stored entry the note view keeps its layout content, and the title falls back to
        // the _RECORD_NAME extra.
        currentNote = RecordManager.getInstance(this).getEntry(record.getPath());

        if (currentNote != null) {
            // Rebuilds the spans from the HTML that saveNote wrote, so formatting survives between
            // sessions.
            noteView.setText(Html.fromHtml(currentNote.note));
        }

        if (currentNote != null && currentNote.title != null) {
            titleView.setText(currentNote.title);
        } else {
            titleView.setText(defaultTitle);
        }
    }


    private void toggleStyleSpan(int style, int start, int end) {
        // If the style is already present in the range it is removed, so a second press undoes the
        // first.
        if(spanHelper.hasStyle(noteView.getEditableText(), start, end, style)) {
            spanHelper.removeStyleFlags(noteView.getEditableText(), start, end, style);
        } else {
            noteView.getEditableText().setSpan(new StyleSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    private void toggleSpan(Object span, int start, int end) {
        // Span presence is checked by class, so any underline or strikethrough span in the range
        // counts, not only the new instance.
        if(spanHelper.hasSpan(noteView.getEditableText(), start, end, span.getClass())) {
            spanHelper.removeSpansOfClass(noteView.getEditableText(), start, end, span.getClass());
        } else {
            noteView.getEditableText().setSpan(span, start, end,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

    }

    private void saveNote() {
        if(deleted) return;
        Editable text = noteView.getText();
        // Spans are stored as HTML so that loadNote can rebuild them with Html.fromHtml.
        String note = Html.toHtml(text);
        RecordManager.getInstance(this).setRecordLocation(record.getPath(), note, titleView.getText().toString());
        Bundle params = new Bundle();
        // The logged length is the plain-text character count, not the HTML length.
        int count = text != null ? (text.toString().length()) : 0;
        params.putInt("length", count);
        FirebaseAnalytics.getInstance(this).logEvent("save_note", params);
    }

    private void showDeleteDialog() {
        DialogBuilder builder = DialogBuilder.createDestructive(this, R.string.delete_allert, -1);
        builder.setNegativeButtonRes(android.R.string.cancel);

        builder.setPositiveButtonTextAndListener(getString(R.string.delete),
                this::onDeleteConfirmed);

        builder.show();
    }

    private void updateFormatState(int start, int end) {

        // The toolbar is shown only for a real range: a caret (start == end) or a negative start
        // hides it.
        boolean showButtons = end > 0 && start >= 0 && end != start;

        findViewById(R.id.actionContainer).setVisibility(showButtons ? View.VISIBLE : View.GONE);

        boolean boldNew = spanHelper.hasStyle(noteView.getEditableText(), start, end, Typeface.BOLD);
        boolean italicNew = spanHelper.hasStyle(noteView.getEditableText(), start, end, Typeface.ITALIC);
        boolean underlineNew = spanHelper.hasSpan(noteView.getEditableText(), start, end, UnderlineSpan.class);
        boolean strikeNew = spanHelper.hasSpan(noteView.getEditableText(), start, end, StrikethroughSpan.class);

        // Only these four buttons show an active state; the font button has none.
        setFormatButtonState((TextView) findViewById(R.id.bold_button), boldNew);
        setFormatButtonState((TextView) findViewById(R.id.italic_button) , italicNew);
        setFormatButtonState((TextView) findViewById(R.id.underline_button), underlineNew);
        setFormatButtonState((TextView) findViewById(R.id.strike_button) , strikeNew);

    }

    private void setFormatButtonState(TextView view, boolean active) {
        int buttonTextColor;

        view.setBackgroundResource(active ? R.color.circleOrangeAlphaColor : android.R.color.transparent );

        // The active color is a fixed resource; the inactive color is resolved from the current
        // theme's colorOnBackground attribute.
        if(active)
            buttonTextColor = R.color.circleOrangeColor;
        else
            buttonTextColor = Utils.getThemeResourceId(this, R.attr.colorOnBackground);

        view.setTextColor(ContextCompat.getColor(this, buttonTextColor));
    }

    @Override
    public void onSelectionChanged(int start, int end) {
        // Called by RichEditText for every selection change, so the toolbar follows the cursor.
        updateFormatState(start, end);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, false);
        setContentView(R.layout.activity_note);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("");

        // The launching intent must carry extras with these three keys; getExtras() is
        // dereferenced directly.
        String filePath = getIntent().getExtras().getString("_RECORD_PATH");
        String uuid = getIntent().getExtras().getString("_RECORD_UUID");
        defaultTitle = getIntent().getExtras().getString("_RECORD_NAME");
        record = new Record(filePath, uuid);
        titleView = findViewById(R.id.title);
        noteView = findViewById(R.id.note);
        // The listener is registered before loadNote, so selection changes caused by setText can
        // reach updateFormatState.
        noteView.setSelectionListener(this);

        findViewById(R.id.font_button).setOnClickListener(formatClickListener);
        findViewById(R.id.bold_button).setOnClickListener(formatClickListener);
        findViewById(R.id.italic_button).setOnClickListener(formatClickListener);
        findViewById(R.id.underline_button).setOnClickListener(formatClickListener);
        findViewById(R.id.strike_button).setOnClickListener(formatClickListener);

        // Runs last because it needs record, titleView and noteView to be set.
        loadNote();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.note_activity, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow acts like Back.
                super.onBackPressed();
                return true;
            case R.id.delete:
                showDeleteDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause persists edits when the user leaves or the activity is finished.
        saveNote();
    }

}
