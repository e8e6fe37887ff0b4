/*
 * Shows a contact form that sends the user's email and message as a form-encoded POST to a URL
 * read from AppPreferences. sendClick checks the fields, disables the submit button and starts
 * SendMessageTask. The task posts on a background thread and reports on the UI thread. The send
 * counts as successful only if the response body contains "success". Success closes the screen;
 * failure restores the button.
 */
package com.pridedex.voicerecorder.ui;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.license.AppPreferences;

public class ContactActivity extends AppCompatActivity
{
    private EditText emailField;
    private EditText messageField;
    /**
     * Read once in onCreate and used by the background task when it opens the connection.
     */
    private String contactUrl;
    /**
     * The submit button's label from before it was changed to "Sending..."; sendClick stores it
     * and the failure path of showResult puts it back.
     */
    private CharSequence submitLabel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Utils.applyTheme(this, true);
        setContentView(R.layout.activity_contact);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.action_contact));

        emailField = (EditText) findViewById(R.id.email);
        messageField = (EditText) findViewById(R.id.message);
        contactUrl = new AppPreferences(this).getContactUrl();

        // The click also passes the submit button itself to sendClick, which casts it to Button.
        findViewById(R.id.submit_button).setOnClickListener(this::sendClick);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up behaves like Back and reports the item as handled.
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Inner, non-static task: it reads contactUrl and submitLabel and calls finish and
     * findViewById on the enclosing activity.
     */
    public class SendMessageTask extends AsyncTask<Void, Void, Boolean>
    {
        private final String email;
        private final String message;

        public SendMessageTask(String email, String message)
        {
            this.email = email;
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                String response = postMessage(email, message);
                boolean contains = response.contains("success");

                return contains;

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Appends a marked block to the user's message with a fixed client label and the device's
         * SDK_INT, so every sent message carries these lines.
         */
        public String buildDeviceInfo()
        {
            int sdkVersion = Build.VERSION.SDK_INT;
            String client = "\n\n\n:---- Automatically added fields ----: \n";

            client += "client: " + "11.6.2" + " (" + 619 + ")\n";
            client += "api: " + sdkVersion;

            return client;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            showResult(result);
        }

        /**
         * Success shows a long toast and finishes unless the activity is already finishing.
         * Failure shows a short toast and re-enables the submit button with its saved label so the
         * user can retry.
         */
        protected void showResult(Boolean result)
        {
            if (result)
            {
                Toast.makeText(ContactActivity.this,
                        "Message Sent - We will respond as soon as possible. You will receive an email confirmation.",
                        Toast.LENGTH_LONG).show();
                if (!isFinishing())
                {
                    finish();
                }

            }
            else
            {
                Toast.makeText(ContactActivity.this, "An unexpected error occurred while trying to handle your request.",
                        Toast.LENGTH_SHORT).show();
                Button btn = (Button) findViewById(R.id.submit_button);
                btn.setText(submitLabel);
                btn.setEnabled(true);
            }
        }

        /**
         * Returns the response body joined without line breaks. It returns an empty string when
         * the status is not 200 or when anything throws, because the exception is caught here. The
         * connection is disconnected in every case.
         */
        public String postMessage(String emialAddress, String message) {
            URL url;
            HttpURLConnection urlConnection = null;
            String response = "";
            try {
                url = new URL(contactUrl);

                urlConnection = (HttpURLConnection) url.openConnection();

                //set up some things on the connection
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

                //and write the post contents to the OutputStream of the connection
                String postDataParams = String.format("email=%s&message=%s&app=%s",
                        URLEncoder.encode(emialAddress, "UTF-8"),
                        URLEncoder.encode(message + buildDeviceInfo(), "UTF-8"), "Android Voice Recorder Contact");
                byte[] postData = postDataParams.getBytes("UTF-8");
                try (OutputStream out = urlConnection.getOutputStream()) {
                    out.write(postData);
                }

                // The body is read only for HTTP 200; any other status leaves the response empty.
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    //read the response
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {

                        String inputLine;
                        while ((inputLine = in.readLine()) != null)
                            response += inputLine;
                    }
                }

            }catch(Exception e){
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return response;
        }
    }

    public boolean isValidEmail(String email)
    {
        boolean isValid = false;

        String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches())
        {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Checks for empty fields first and for email format second, so a blank email reports missing
     * fields rather than an invalid address.
     */
    public void sendClick(View button)
    {

        String message = messageField.getText().toString();
        String email = emailField.getText().toString();

        if (message.isEmpty() || email.isEmpty())
        {
            // A duration of 1 equals Toast.LENGTH_LONG.
            Toast.makeText(this, "Please fill out all required fields", 1).show();
            return;
        }

        if (!isValidEmail(email))
        {
            Toast.makeText(this, "Please enter valid email address", 1).show();
            return;
        }

        // Saves the label and disables the button before starting the task, so it cannot be
        // pressed again while a request is running. The saved label lets showResult restore it
        // after a failure.
        Button btn = (Button) button;
        submitLabel = btn.getText();
        btn.setText("Sending...");
        btn.setEnabled(false);

        sendInBackground(email, message);
    }

    private void sendInBackground(String email, String message)
    {
        new SendMessageTask(email, message).execute();
    }


}
