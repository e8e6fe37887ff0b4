/*
 * Runs a local HTTP sharing server from a bottom sheet and shows the address and PIN that a
 * browser on the network needs. onViewCreated calls refreshState, which sets serving from whether
 * a Wi-Fi or Ethernet network is active, and closes the sheet with a notice if none is. onStart
 * then starts an HttpServer with the PIN made in onCreateView, and onStop stops it, so the same
 * PIN survives a stop and a restart. The ServerListener callbacks log analytics events, or close
 * the sheet on a remote shutdown.
 */
package app.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.utils.Utils;

import app.ui.DialogBuilder;
import app.util2.HttpServer;

public class WifiShareSheet extends BottomSheetDialogFragment implements HttpServer.ServerListener {

    private boolean serving;
    private String pinCode;
    private MainActivity activity;
    private WifiManager wifiManager;
    private HttpServer server;
    private FirebaseAnalytics analytics;
    private TextView urlText, pinText;
    private Button connectionButton;
    private View rootView;

    /**
     * serving follows network availability, not whether a server is running; the button label
     * follows it (Cancel when true, Start when false), and the URL is refreshed on every call.
     */
    private boolean refreshState() {
        if (!isWifiConnected()) {
            serving = false;
            Utils.getThemeColor(activity, R.attr.colorOnBackground);
        } else {
            serving = true;
        }
        connectionButton.setText(serving ? android.R.string.cancel : R.string.start);
        showUrl();
        return serving;
    }

    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Ethernet counts as connected as well as Wi-Fi; with no active network the result is
        // false.
        return networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    private void onConnectButtonClick(View v) {
        toggleServer();
    }

    @SuppressWarnings("deprecation")
    private void showUrl() {
        String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        urlText.setText(String.format("http://%s:%d", ip, 8800));
    }

    public void toggleServer() {
        // While serving, the button acts as Cancel and only closes the sheet, which leads to
        // onStop stopping the server; otherwise the network is checked again and a server starts
        // only if one is now available.
        if (serving) {
            dismiss();
        } else {
            if (refreshState()) {
                server = new HttpServer(activity, this, pinCode);
                server.start();
                pinText.setText(pinCode);

                analytics.logEvent("site_start", null);
            }
        }
    }

    @Override
    public void onShutdown() {
        // Going through runOnUiThread means the Handler is created on the main thread and uses the
        // main looper; the sheet closes and the toast appears 500 ms later.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The sheet may have closed, or its activity stopped, in the meantime.
                        if (isAdded()) dismissAllowingStateLoss();
                        Toast.makeText(activityOf(WifiShareSheet.this), "Remotely disconnected", Toast.LENGTH_SHORT).show();
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onDataRequest() {
        analytics.logEvent("site_loaded", null);
    }

    @Override
    public void onDownload(String filename) {
        analytics.logEvent("site_downloading", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_wifi_share, null);

        setCancelable(false); // this fragment must be closed by the user

        // The PIN is made once per view creation and reused by every server start while this view
        // lives.
        pinCode = HttpServer.generatePin();

        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        analytics = FirebaseAnalytics.getInstance(getContext());

        urlText = rootView.findViewById(R.id.url_location);
        pinText = rootView.findViewById(R.id.pin);
        connectionButton = rootView.findViewById(R.id.connection_button);
        rootView.findViewById(R.id.connection_button).setOnClickListener(this::onConnectButtonClick);

        // On a new sheet serving is still false at this point, so this event carries the group
        // "Not Connected".
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.GROUP_ID,
                serving ? "Connected" : "Not Connected");
        analytics.logEvent("site_start", bundle);

        return rootView;
    }

    /**
     * Static accessor that the delayed Runnable in onShutdown uses to reach the activity field.
     */
    static MainActivity activityOf(WifiShareSheet sheet) {
        return sheet.activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        if (MainActivity.isTabletLandscape || configuration.screenWidthDp >= 600) {
            getDialog().getWindow().setLayout(
                    Utils.dpToPx(Utils.scaleDimension(configuration.screenWidthDp)),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // restart the server when the sheet becomes visible again
        if (serving) {
            server = new HttpServer(activity, this, pinCode);
            server.start();
            pinText.setText(pinCode);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // server stays null until the first start, so no stop is attempted for a sheet that never
        // served.
        if (server != null)
            server.stop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.drawable.round_drawer_background);

        // With no network, a notice is shown through the activity and this sheet closes at once;
        // allowing state loss lets the close go through late in the lifecycle.
        if (!refreshState()) {
            DialogBuilder dialog = DialogBuilder.createWithText(activity, null,
                    "You are not currently connected to any networks. Make sure that your wifi is connected.");
            dialog.setPositiveButtonRes(android.R.string.ok);
            dialog.show();
            dismissAllowingStateLoss();
        }
    }
}
