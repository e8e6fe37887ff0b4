/*
 * Builds the app's Material alert dialogs in a fixed order of calls. A static factory creates the
 * instance and its MaterialAlertDialogBuilder with title, message and theme. The setters then add
 * buttons, a list, a custom view or a text input to that builder, and show or one of the build
 * methods turns it into the AlertDialog. The text input shares state with that dialog: its watcher
 * and attach listener read the created dialog to enable or disable the positive button, and the
 * positive input handler reads the field's text on click. The factories differ only in how title
 * and message are resolved and whether the normal or destructive theme is used.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.lists.CategoryAdapter;
import app.ui.lists.SingleChoiceAdapter;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.List;

/**
 * Wraps a MaterialAlertDialogBuilder, and instances come only from the static factories. The
 * AlertDialog is created once, on the first show or build call, and then reused. Builder settings
 * changed after that are not applied.
 */
public class DialogBuilder {
    /**
     * Set only by setInputField and null otherwise, in which case setInputType does nothing and
     * onInputConfirmed passes an empty string.
     */
    private EditText inputField = null;
    /**
     * Null until show, buildDialog or buildAndStyleDialog first calls builder.create(); the input
     * field's listeners see null before then and skip the button update.
     */
    private AlertDialog dialog;
    private Context context;
    private MaterialAlertDialogBuilder builder;

    private DialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * A null title or message is simply not set on the builder, so passing both as null leaves
     * room for a custom view alone, as RatingPrompt does.
     */
    private void createBuilder(String title, CharSequence msg, int dialogTheme) {
        builder = new MaterialAlertDialogBuilder(context, dialogTheme);
        if (title != null)
            builder.setTitle(title);
        if (msg != null)
            builder.setMessage(msg);
    }

    /**
     * Not-Hardcoded, translated message for the title
     * The string resource corresponding to the message (optional)
     */
    public static synchronized DialogBuilder createWithResIds(Context ctx, int titleResId, int messageResId) {
        DialogBuilder lb = new DialogBuilder(ctx);
        // Only an id above zero is resolved; for example createWithResIds(ctx, R.string.feedback,
        // 0) gives a dialog with a title and no message.
        final String msg = messageResId > 0 ? ctx.getString(messageResId) : null;
        lb.createBuilder(ctx.getString(titleResId), msg, R.style.AlertDialogTheme);
        return lb;
    }

    /**
     * The title comes from a resource while the message is used as given, so it may be styled
     * text; a null message is skipped.
     */
    public static synchronized DialogBuilder createWithMessage(Context ctx,
                                                               int titleResId, CharSequence message) {
        DialogBuilder lb = new DialogBuilder(ctx);
        lb.createBuilder(ctx.getString(titleResId), message, R.style.AlertDialogTheme);
        return lb;
    }

    public static synchronized DialogBuilder createWithText(Context ctx,
                                                            String title, CharSequence message) {
        // Title and message are taken as given, and either may be null.
        DialogBuilder lb = new DialogBuilder(ctx);
        lb.createBuilder(title, message, R.style.AlertDialogTheme);
        return lb;
    }

    /**
     * Not-Hardcoded, translated message for the title
     * The string resource corresponding to the message (optional)
     */
    public static synchronized DialogBuilder createDestructive(Context ctx, int titleResId, int messageResId) {
        DialogBuilder lb = new DialogBuilder(ctx);
        final String msg = messageResId > 0 ? ctx.getString(messageResId) : null;
        // Differs from createWithResIds only in this theme, AlertDialogTheme_Delete.
        lb.createBuilder(ctx.getString(titleResId), msg, R.style.AlertDialogTheme_Delete);
        return lb;
    }

    public static synchronized DialogBuilder createDestructiveText(Context ctx, String title,
                                                                   CharSequence message) {
        DialogBuilder lb = new DialogBuilder(ctx);
        // Differs from createWithText only in using the destructive theme.
        lb.createBuilder(title, message, R.style.AlertDialogTheme_Delete);
        return lb;
    }

    /**
     * The caption is the platform's OK string; on click the field's current text goes to the
     * listener, or an empty string when setInputField was never called.
     */
    public void setPositiveInput(final OnTextConfirmedListener listener) {
        builder.setPositiveButton(context.getString(android.R.string.ok),
                (dialogInterface, i) -> onInputConfirmed(listener, dialogInterface, i));
    }


    public void setPositiveButtonRes(int captionResId) {
        setPositiveButtonText(context.getString(captionResId));
    }

    public void setPositiveButton(int captionResId, DialogInterface.OnClickListener clickListener) {
        builder.setPositiveButton(context.getString(captionResId), clickListener);
    }

    /**
     * Registers a handler that does nothing, so clicking only closes the dialog, as AlertDialog
     * buttons dismiss by default.
     */
    public void setPositiveButtonText(String text) {
        builder.setPositiveButton(text, DialogBuilder::onNeutralNoop);
    }

    public void setPositiveButtonTextAndListener(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    public void setNegativeButtonRes(int captionResId) {
        setNegativeButtonText(context.getString(captionResId));
    }

    public void setNegativeButton(int captionResId, DialogInterface.OnClickListener clickListener) {
        builder.setNegativeButton(context.getString(captionResId), clickListener);
    }

    /**
     * Same pattern as setPositiveButtonText: an empty handler, so the click just closes the
     * dialog.
     */
    public void setNegativeButtonText(String text) {
        builder.setNegativeButton(text, DialogBuilder::onPositiveNoop);
    }

    /**
     * Creates the dialog only on the first call, so later calls show the same dialog again. The
     * rounded background is applied after each show, and only when the dialog has a window.
     */
    public void show() {
        if (dialog == null)
            dialog = builder.create();
        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.round_dialog_background);
    }

    /**
     * Sets a list as the builder's only view, replacing any input field or custom view set
     * earlier. Rows come from a CategoryAdapter with selection enabled, and clicks go to the given
     * listener.
     */
    public void showItemList(List items, CategoryAdapter.CategoryClickListener listener) {
        // prepare list dialog
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListView dialogView = (ListView) inflater.inflate(R.layout.dialog_list, null);
        builder.setView(dialogView);
        CategoryAdapter adapter = new CategoryAdapter(context, items, listener);
        adapter.enableSelection();
        dialogView.setAdapter(adapter);
    }

    /**
     * Like buildDialog, but also sets the rounded background. The dialog is returned unshown, so
     * callers can attach listeners and call show on it themselves.
     */
    public AlertDialog buildAndStyleDialog() {
        if (dialog == null)
            dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.round_dialog_background);
        return dialog;
    }

    public AlertDialog buildDialog() {
        if (dialog == null)
            dialog = builder.create();
        return dialog;
    }

    /**
     * Has an effect only after setInputField has created the field; an earlier call is dropped.
     */
    public void setInputType(final int inputType) {
        if (inputField != null) {
            inputField.setInputType(inputType);
        }
    }

    public void setCancelable(boolean done) {
        builder.setCancelable(done);
    }


    /**
     * Resolves the string array resource, then delegates to setSingleChoiceItems.
     */
    public void setSingleChoiceItemsRes(int choice_items, final int selectedIndex, final OnItemChosenListener listener) {
        String[] choices = context.getResources().getStringArray(choice_items);
        setSingleChoiceItems(choices, selectedIndex, listener);
    }

    /**
     * Inflates the shared list layout and sets it as the builder's only view, replacing an input
     * field or custom view set earlier.
     */
    public void setSingleChoiceItems(String[] choices, final int selectedIndex, final OnItemChosenListener listener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListView dialogView = (ListView) inflater.inflate(R.layout.dialog_list, null);

        builder.setView(dialogView);

        dialogView.setAdapter(new SingleChoiceAdapter(context, choices, selectedIndex, listener));
    }

    public void setCustomView(View view) {
        builder.setView(view);
    }

    public void setChoiceItemsWithValues(String[] names, int[] values, final OnItemChosenListener listener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListView dialogView = (ListView) inflater.inflate(R.layout.dialog_list, null);

        builder.setView(dialogView);
        // Passes -1 in the place where setSingleChoiceItems passes the selected index, together
        // with the values array.
        dialogView.setAdapter(new SingleChoiceAdapter(context, names, values, -1, listener));
    }

    /**
     * Wraps a new EditText in a padded LinearLayout and makes that container the dialog's view.
     * minLength decides when the positive button is enabled, and maxLength caps typed text through
     * a LengthFilter. For example, minLength 1 keeps OK disabled while the field is empty.
     */
    public void setInputField(String hint, String orignInput, final int minLength, final int maxLength) {
        inputField = new EditText(context);
        if (hint != null)
            inputField.setHint(hint);
        inputField.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Gives 16 dp of padding left and right and 8 dp top and bottom.
        int padding = Utils.dpToPx(16.0f);
        int bottomPadding = Utils.dpToPx(8.0f);
        LinearLayout container = new LinearLayout(context);
        inputField.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding(padding, bottomPadding, padding, bottomPadding);
        container.addView(inputField);

        // The text is set before the filter and the watcher are added. So an original input longer
        // than maxLength is kept; the button is checked when the field is attached to the window.
        inputField.setText(orignInput);
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example with minLength 3: typing "ab" disables OK, and typing "abc" enables it.
                int len = s.length();
                boolean enable = len >= minLength;
                // Before the dialog is created there is no button to update, so the edit is
                // ignored.
                if (getDialog(DialogBuilder.this) == null) {
                    return;
                }
                getDialog(DialogBuilder.this).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Sets the button's first state once the field is shown in the dialog window, because
        // onTextChanged fires only for later edits. Both the dialog and the button are
        // null-checked, since getButton returns null when no positive button was added.
        inputField.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                AlertDialog d = getDialog(DialogBuilder.this);
                if (d != null && d.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                    d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(((EditText) v).length() >= minLength);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });

        builder.setView(container);
    }


    /**
     * Gives the anonymous listeners access to the dialog through DialogBuilder.this; returns null
     * before the dialog is created.
     */
    static AlertDialog getDialog(final DialogBuilder ld) {
        return ld.dialog;
    }

    private static void onNeutralNoop(DialogInterface dialogInterface, int i) {

    }

    private static void onPositiveNoop(DialogInterface d, int w) {

    }

    /**
     * Ignores the dialog and button arguments. The listener is called unconditionally, so
     * setPositiveInput needs a non-null one.
     */
    private void onInputConfirmed(final OnTextConfirmedListener listener, DialogInterface dialogInterface, int i) {
        String text = inputField != null ? inputField.getText().toString() : "";
        listener.onTextConfirmed(text);
    }

    /**
     * Callback used by the list-based choice dialogs.
     */
    public interface OnItemChosenListener {
        void onItemChosen(int position, String text);
    }

    /**
     * Receives the input field's text when OK is clicked.
     */
    public interface OnTextConfirmedListener {
        void onTextConfirmed(String text);
    }
}
