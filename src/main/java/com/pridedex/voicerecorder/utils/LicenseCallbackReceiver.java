package com.pridedex.voicerecorder.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.security.SecureRandom;

import app.license.AppPreferences;

import app.util2.ByteEncoder;
import app.util2.LicenseVerifier;

/**
 * Handles the license broadcasts exchanged with the pro package.
 * <p>
 * A "LICENSE_CALLBACK" broadcast makes this receiver create and store a random secret and send it
 * to the pro package; a later "LICENSE_CHECK" broadcast carries a signed result that is verified
 * with that secret and the device id, and the outcome is stored.
 */
public class LicenseCallbackReceiver extends BroadcastReceiver {

  @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.pridedex.voicerecorder.LICENSE_CALLBACK")) {
            byte[] data = new byte[20];
            SecureRandom random = new SecureRandom();
            random.nextBytes(data);

            String secret = ByteEncoder.encode(data);

            AppPreferences preferences = new AppPreferences(context);
            preferences.setDataScheme(secret);

            Intent callbackIntent = new Intent("com.pridedex.voicerecorderpro.LICENSE_CALLBACK");
            callbackIntent.putExtra("secret", secret);
            callbackIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            callbackIntent.setComponent(new ComponentName("com.pridedex.voicerecorderpro", "com.pridedex.voicerecorderpro.utils.LicenseCallbackReceiver"));

            context.sendBroadcast(callbackIntent);
        } else if (intent.getAction().equals("com.pridedex.voicerecorder.LICENSE_CHECK")) {
            try {
                AppPreferences preferences = new AppPreferences(context);
                String secret = preferences.getDataScheme();
                String signedData = intent.getExtras().getString("result");

                byte[] decodedSecret = ByteEncoder.decode(secret);
                String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                LicenseVerifier verifier = new LicenseVerifier(decodedSecret, "com.pridedex.voicerecorder", uniqueId);
                String value = verifier.verify(signedData, "SHA1withRSA");

                preferences.setDataValue(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
