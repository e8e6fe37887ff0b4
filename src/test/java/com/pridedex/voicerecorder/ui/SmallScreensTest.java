package com.pridedex.voicerecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    private HttpServer server;
    private final AtomicReference<String> received = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        AppProcess.reset();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** A contact server on this machine that answers each post with the given status and body. */
    private void serve(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/contact", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        AppProcess.application().getSharedPreferences("VOICE_RECORDER_PREFERENCE", 0).edit()
                .putString("CONTACT_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/contact").commit();
    }

    private ContactActivity send() throws Exception {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ((EditText) contact.findViewById(R.id.email)).setText("user@example.com");
        ((EditText) contact.findViewById(R.id.message)).setText("The app is fine");
        contact.findViewById(R.id.submit_button).performClick();
        AppProcess.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return contact;
    }

    @Test
    public void theContactFormReportsSentWhenTheServerTakesIt() throws Exception {
        serve(200, "success");
        ContactActivity contact = send();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Message Sent"));
        assertTrue(contact.isFinishing());
        assertTrue(received.get().startsWith("email=user%40example.com&message=The+app+is+fine"));
    }

    @Test
    public void theContactFormReportsNotSentWhenTheServerFails() throws Exception {
        serve(500, "error");
        ContactActivity contact = send();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An unexpected error"));
        assertFalse(contact.isFinishing());
    }

    @Test
    public void theAboutScreenShowsThePrivacyTextAndTheInstallIsValid() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().toString().startsWith("Privacy Policy"));
        assertTrue(DrawablesValidatorActivity.isInstallValid(about));
        assertFalse(about.isFinishing());
    }

    @Test
    public void theVoiceActionStartsRecordingInTheMainScreen() {
        Intent note = new Intent("com.google.android.gms.actions.CREATE_NOTE")
                .putExtra("com.google.android.gms.actions.extra.NAME", "Shopping");
        VoiceActionActivity voiceAction = Robolectric.buildActivity(VoiceActionActivity.class, note).setup().get();

        Intent next = shadowOf(voiceAction).getNextStartedActivity();
        assertEquals("com.pridedex.voicerecorder.ui.MainActivity", next.getComponent().getClassName());
        assertEquals("START_RECORDING", next.getAction());
        assertTrue(voiceAction.isFinishing());
    }
}
