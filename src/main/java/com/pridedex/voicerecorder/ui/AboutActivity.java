/*
 * Shows the privacy policy. The raw privacy resource is read into a string and rendered as HTML in
 * about_text, and the action bar's up arrow behaves like back.
 */
package com.pridedex.voicerecorder.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.InputStream;

public class AboutActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyWindowTheme(this);
        setContentView(R.layout.activity_about);
        setTitle("Privacy Policy");
        String privacyText = "Error";
        // The resource is read with a single read into a buffer sized by available(). Any failure
        // while opening or reading leaves the "Error" text as what the user sees.
        try (final InputStream stream = getResources().openRawResource(R.raw.privacy)) {
            final byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            // The bytes are decoded with the platform default charset.
            privacyText = new String(buffer);
        } catch (final Exception ignore) {
            // Falls back to the default text.
        }
        final TextView view = findViewById(R.id.about_text);
        view.setText(Html.fromHtml(privacyText));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {

            // Up navigation goes through the back path, so the activity is popped like a hardware
            // back press.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
