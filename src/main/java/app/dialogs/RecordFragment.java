/*
 * Drives the recording screen, keeping its start, stop and flag buttons, timer, info text and
 * waveform in step with the recording service that MainActivity exposes. Service events arrive as
 * broadcasts on recordingReceiver, which is registered in onStart and unregistered in onStop, and
 * they lead into refreshAll and updateButtons. Every button click goes through onButtonClick,
 * which checks the binding and then stops, bookmarks, discards, pauses or starts. When Bluetooth
 * recording is enabled, a start first waits for ScoConnector and continues in onStatusChanged at
 * status 2. Two handler runnables repost themselves to tick the timer and info text, and they are
 * removed in onPause and onStop.
 */
package app.dialogs;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.TransitionInflater;

import c5.AdContainer;
import c5.AdManager;
import c5.BannerAdContainer;
import c5.FallbackAdContainer;
import c5.NativeAdLoader;
import c5.Session;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.VoiceRecorder;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.ui.views.PerformanceTextView;
import com.pridedex.voicerecorder.ui.views.ResizableActionButton;
import com.pridedex.voicerecorder.ui.views.waveform.RecordingWaveFormSurface;
import com.pridedex.voicerecorder.utils.UiUtils;

import app.device.ScoConnector;
import app.device.StorageMonitor;

import app.license.AppPreferences;

import app.ui.DialogBuilder;
import app.ui.RecordButtonAnimator;

import viewmodels.RecordViewModel;
import v5.RecordingStarter;

import app.util2.FileNames;
import app.util2.LocationPermissions;

import app.voicerecorder.ipc.RecordService2;

/**
 * Implements ScoConnector.StatusListener so that Bluetooth connection results come back through
 * onStatusChanged, which can continue a start that is waiting on the connection.
 */
public class RecordFragment extends Fragment implements ScoConnector.StatusListener {
    private RecordingWaveFormSurface waveForm;
    private ScoConnector btHelper;
    private RecordViewModel viewModel;

    /**
     * Time in milliseconds of the last accepted flag. Both the PLACE_FLAG broadcast and
     * addBookmark ignore a flag unless more than 4000 ms have passed since this time. For example,
     * after a flag at 10000, the next one is accepted only once now exceeds 14000.
     */
    private long lastFlagTime = 0;
    private AdManager adManager;
    private NativeAdLoader nativeAd;

    private ResizableActionButton startButton;

    private ImageButton stopButton;
    private ImageButton flagButton;

    private PerformanceTextView timerView;
    private TextView infoText;
    View rootView;
    /**
     * Carries the timerUpdater and infoUpdater repost chains. Both are removed in onPause and
     * onStop, so ticking stops when the screen leaves.
     */
    final Handler handler = new Handler();

    private MainActivity activity;

    private RecordButtonAnimator buttonAnimator;
    private TextView saveHint, flagHint;
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Reads the Bluetooth flag into the static field, defaulting to false, and then invalidates
     * the options menu. It is called from onResume and onRecorderChanged, so a change made
     * elsewhere is picked up on return.
     */
    private void loadBluetoothPref() {
        // loads the preferences on if the recording should be done on bluetooth microphone
        SharedPreferences sharedPref = activity.getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);
        bluetoothRecording = sharedPref.getBoolean("BLUETOOTH_RECORDING_PREFERENCE", false);
        activity.invalidateOptionsMenu();
    }

    /**
     * Quietly drops the request when there is no activity or the activity is not at least RESUMED.
     * In that case the broadcast's result code is left unchanged.
     */
    private void showSaveDialog(String savedLocation, String savedUuid){
        if (activity == null){
            return;
        }

        // Only open the save screen while resumed
        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
            return;
        }

        // open save screen
        activity.openSaveScreen(savedLocation, savedUuid);
        // SAVED's result tells the service that the save screen will name the take.
        recordingReceiver.setResultCode(Activity.RESULT_OK);
    }

    /**
     * Returns early on a detached fragment or depending on the AppPreferences check. Otherwise it
     * hands building the ad container to the background executor.
     */
    private void loadNativeAd(FrameLayout nativeAdContainer) {
        if (activity == null || !isAdded()) return;
        if (new AppPreferences(activity).shouldShowAds()) return;

        VoiceRecorder.backgroundExecutor.runInBackground(() -> setupAdView(nativeAdContainer));

    }
    /**
     * Session.useBanner picks between a banner container and a fallback container. The loader is
     * kept in nativeAd so that onPause, onResume and onDestroy can pause, resume and release it.
     */
    private void setupAdView(FrameLayout nativeAdContainer) {
        AdContainer adContainer = Session.getInstance(activity).useBanner()
                ? new BannerAdContainer(activity, nativeAdContainer)
                : new FallbackAdContainer(activity, nativeAdContainer);
        nativeAd = new NativeAdLoader(activity, adContainer);
        nativeAd.load();
    }
    /**
     * Reached only through the discard confirmation dialog. It stops the service and immediately
     * starts it again, then clears the waveform. The reset sits inside the try, so a
     * RemoteException skips it and leaves the waveform as it was.
     */
    private void discardRecording() {
        RecordService2 service = activity.getRecordingServiceBinder();

        try {
            service.stop();
            service.start();
            if (waveForm != null) {
                waveForm.reset();
            }

        } catch (RemoteException e) {
        }
    }

    /**
     * Static, so every instance of this fragment shares it. loadBluetoothPref reloads it from
     * preferences.
     */
    private static boolean bluetoothRecording;

    long pendingTime = 0;
    long elapsedBase = 0;
    long lastTick = 0;
    long createdAt = System.currentTimeMillis();

    /**
     * Handles the four actions registered in onStart. Each event is dropped while the activity has
     * no bound service, so broadcasts that arrive before binding have no effect on the screen.
     */
    private  BroadcastReceiver recordingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (activity.getRecordingServiceBinder() == null) {
                return;
            }

            switch (intent.getAction()) {
                case "com.pridedex.voicerecorder.STATE_CHANGED":
                    // Missing state extras read as 0, so a STATE_CHANGED broadcast without them
                    // counts as a change from 0 to 0.
                    int newState = intent.getIntExtra("com.pridedex.voicerecorder.NEW_STATE", 0);
                    int oldState = intent.getIntExtra("com.pridedex.voicerecorder.OLD_STATE", 0);
                    onStateChangedUi(newState, oldState);
                    break;
                case "com.pridedex.voicerecorder.ON_ERROR":
                    int errorCode = intent.getIntExtra("com.pridedex.voicerecorder.ERROR_CODE", 0);
                    showErrorMessage(errorCode);
                    break;
                case "com.pridedex.voicerecorder.SAVED":
                    String savedLocation = intent.getStringExtra("com.pridedex.voicerecorder.SAVED_DATA");
                    String savedUuid = intent.getStringExtra("com.pridedex.voicerecorder.SAVED_UUID");

                    // SAVED_ASK defaults to true, so a SAVED broadcast without it opens the save
                    // screen.
                    boolean shouldAsk = intent.getBooleanExtra("com.pridedex.voicerecorder.SAVED_ASK", true);
                    // A SAVED broadcast without a location is ignored before any UI is reset.
                    if (savedLocation == null) {
                        return;
                    }

                    // Reset all the stuff
                    if (infoText != null) {
                        infoText.setText("");
                    }
                    if (waveForm != null) {
                        waveForm.reset();
                    }
                    // Asking opens the save screen. Otherwise the recordings list is refreshed and
                    // a completion toast is shown.
                    if (shouldAsk){
                        showSaveDialog(savedLocation, savedUuid);
                    }else{
                        activity.refreshRecordings();
                        Toast.makeText(RecordFragment.this.getActivity(), getString(R.string.record_completed), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "com.pridedex.voicerecorder.PLACE_FLAG":
                    long now = System.currentTimeMillis();
                    // Same 4000 ms throttle as addBookmark. This path only draws a marker and does
                    // not call saveSegment.
                    if (lastFlagTime + 4000 < now) {
                        if (waveForm != null) {
                            waveForm.addMarker();
                        }
                        lastFlagTime = now;
                    }
                    break;
            }
        }
    };

    /**
     * Positive-button listener for the discard dialog built in onButtonClick.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        discardRecording();
    }

    /**
     * The stop, flag and start handlers pass only the view id, so onButtonClick is the single
     * place where click logic lives.
     */
    private void onStopClicked(View view) {

        onButtonClick(view.getId());

    }

    private void onFlagClicked(View view) {

        onButtonClick(view.getId());

    }
    private void onStartClicked(View view) {
        onButtonClick(view.getId());
    }


    /**
     * Observer for the view model's ready flag. The UI is rebound only when the flag is true and a
     * binder is present. A false value, or true with no binder yet, leaves the screen as it is.
     */
    private void onRecorderReady(Boolean ready) {
        if (ready && activity.getRecordingServiceBinder() != null) {
            onRecorderChanged(activity.getRecordingServiceBinder());
        }
    }
    /**
     * A grant replays the start click, which now passes the permission check. A denial does
     * nothing.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            onButtonClick(R.id.start); // retry
        }
    }


    /**
     * Runs when the bookmark dialog is confirmed. It uses the time and amplitude captured when the
     * dialog opened, not at confirmation. It sets lastFlagTime only now, and it draws the marker
     * even if saveSegment throws.
     */
    private void saveBookmark(long now, int amplitude, String name) {

        lastFlagTime = now;
        try {
            activity.getRecordingServiceBinder().saveSegment(name, amplitude);
        } catch (RemoteException e) {
        }
        waveForm.addMarker();
    }

    /**
     * Counts clicks in a row made with no service. The first click returns silently, and any later
     * click shows the failure snackbar. It goes back to 0 as soon as a click finds a service.
     */
    int retryCount = 0;
    /**
     * Maps codes 1 to 5 to messages. Any other code leaves the message null and shows nothing.
     * After showing a message, the UI and buttons are refreshed from the current getDuration
     * value.
     */
    private void showErrorMessage(int errorCode) {
        String message = null;
        switch (errorCode) {
            case 2:
                message = "Internal error";
                break;
            case 3:
                message = "Initialization error, please check the recording settings";
                break;
            case 4:
                message = "Initialization error, Please make sure other apps are not using the microphone.";
                break;
            case 5:
                message = "Failed to resume recording, Please check if the format is supported";
                break;
            case 1:
                message = getString(R.string.error);
                break;
        }

        if (message != null) {
            activity.showSnackbar(message);

            try {
                if (activity.getRecordingServiceBinder() != null) {
                    refreshAll();
                    updateButtons(activity.getRecordingServiceBinder().getDuration());
                }
            } catch (RemoteException ignore) {
            }
        }
    }

    /**
     * A move into state 1 from a different state may show the rating dialog. Every event then
     * refreshes the UI with the new state, as long as a binder exists.
     */
    private void onStateChangedUi(int newState, int oldState) {
        if (newState != oldState && newState == 1) {
            if (activity != null && activity.getRecordingServiceBinder() != null) {
                activity.maybeShowRatingDialog();
            }
        }

        try {
            if (activity != null && activity.getRecordingServiceBinder() != null) {
                refreshAll();
                updateButtons(newState);
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Toggles between pause and resume
     */
    private void togglePause() throws RemoteException {
        RecordService2 service = activity.getRecordingServiceBinder();


        // A paused service is resumed. Otherwise reset() is called, and updateButtons later reads
        // isPaused to choose the icons.
        if (service.isPaused()) {
            service.resume();
        } else {
            service.reset();
        }

        refreshAll();
    }

    /**
     * Opens the bookmark dialog only outside the 4000 ms window, reading the amplitude at the
     * moment of the tap. Opening the dialog does not move lastFlagTime, so a second tap before
     * confirming can open another dialog.
     */
    private void addBookmark() {

        RecordService2 service = activity.getRecordingServiceBinder();
        long now = System.currentTimeMillis();

        if (lastFlagTime + 4000 < now) {
            try {

                int amplitude = service.getAmplitude();
                DialogBuilder builder;

                builder = DialogBuilder.createWithMessage(getActivity(), R.string.add_bookmark, null);
                builder.setInputField(getString(R.string.optional), "", 0, 250);
                builder.setInputType(1);
                builder.setNegativeButtonRes(android.R.string.cancel);
                builder.setPositiveInput(name -> saveBookmark(now, amplitude, name));

                builder.show();
            } catch (RemoteException e) {
            }
        }
    }


    /**
     * Returns when no service is bound. Otherwise it may stop a previous take, wait for Bluetooth,
     * or check storage before handing the service to RecordingStarter.
     */
    private void startRecording() {
        RecordService2 service = activity.getRecordingServiceBinder();

        if (service == null) {
            return;
        }

        // if already recording, exit
        try {
            if (service.getDuration() == 1) {
                return;
            }

            // Any nonzero value other than 1 is stopped before a new take begins. A
            // RemoteException here is ignored and the start goes on.
            if (service.getDuration() != 0) {
                service.stop();
            }
        } catch (RemoteException e) {
        }

        // check if should use bluetooth
        if (bluetoothRecording) {
            // Connecting to bluetooth is asynchronous: unless already connected, start the
            // connection if none is in progress and wait for onStatusChanged
            int status = btHelper.getStatus();

            if (status != 2) {
                if (status != 1) {
                    try {
                        btHelper.start();
                    } catch (Exception e) {
                        // -3 is the status that onStatusChanged reports as Bluetooth being
                        // unavailable.
                        btHelper.setStatus(-3);
                    }
                }
                // Status 1, or a connection just started, returns here. The start then happens in
                // onStatusChanged once the status reaches 2.
                return;
            }

        }


        try{
            // The storage state is checked first, then free space. The start happens only when
            // both pass, and each failure shows a snackbar and refreshes the UI.
            final StorageMonitor monitor = new StorageMonitor();
            if   (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                activity.showSnackbar("没有可用的外部存储");
                refreshAll();
            }
            else if (!monitor.hasFreeSpace()) {
                activity.showSnackbar("There is not enough available storage to start the recording.");
                refreshAll();
            }else{
                RecordingStarter.getInstance().start(service);
            }
        } catch (RemoteException e) {
            e.printStackTrace();

        }
    }

    /**
     * s is the state, taken either from getDuration or from a STATE_CHANGED broadcast. The start
     * button is always visible, while stop and flag show only in state 1. Example: s == 1 and
     * paused gives the discard icon and an expanded record button, while s == 5 gives a collapsed
     * pause button with the hints hidden.
     */
    private void updateButtons(int s) throws RemoteException {
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(s == 1 ? View.VISIBLE : View.GONE);
        flagButton.setVisibility(s == 1 ? View.VISIBLE : View.GONE);

        boolean isPaused = activity.getRecordingServiceBinder().isPaused();

        if (s == 1) {
            // Recording
            boolean showHints = isPaused ||
                    new AppPreferences(activity).consumeFirstRecording();

            UiUtils.fadeVisibility(saveHint, showHints);
            UiUtils.fadeVisibility(flagHint, showHints);

            if (isPaused) {
                flagHint.setText(R.string.discard);
                UiUtils.swapImage(flagButton, ContextCompat.getDrawable(activity, R.drawable.close));

                buttonAnimator.showRec(startButton);
                startButton.setExpanded(true);
            } else {
                flagHint.setText(R.string.place_pin);
                UiUtils.swapImage(flagButton, ContextCompat.getDrawable(activity, R.drawable.icon_pin));

                buttonAnimator.showPause(startButton);
                startButton.setExpanded(false);
                startButton.setEnabled(true);
            }
        } else {
            // animate to record
            if (s == 5) {
                buttonAnimator.showPause(startButton);
                startButton.setExpanded(false);
            } else {
                buttonAnimator.showRec(startButton);
                startButton.setExpanded(true);
            }

            saveHint.setVisibility(View.INVISIBLE);
            flagHint.setVisibility(View.INVISIBLE);

            startButton.setEnabled(true);
        }
    }


    /**
     * A RemoteException is swallowed, and the chain then ends because refreshTimer never reaches
     * its repost.
     */
    Runnable timerUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                refreshTimer();
            } catch (RemoteException ignore) {
            }
        }
    };

    /**
     * In state 1, shows the value from getState formatted by UiUtils.formatDuration. In any other
     * state it shows the formatting of 0. It keeps reposting only while recording and not paused.
     */
    private void refreshTimer() throws RemoteException {
        RecordService2 service = activity.getRecordingServiceBinder();
        if (service == null) {
            return;
        }

        long durationMillis;
        boolean isRecording = service.getDuration() == 1;
        boolean reDraw = isRecording && !service.isPaused();

        durationMillis = isRecording
                ? service.getState() : 0;
        String timeString = UiUtils.formatDuration(durationMillis);

        timerView.setText(timeString);

        // keep ticking while recording and not paused
        if (reDraw && !handler.hasCallbacks(timerUpdater)) {
            // 95 ms gives roughly ten updates a second. The hasCallbacks check stops repeated
            // refreshAll calls from starting parallel chains.
            handler.postDelayed(timerUpdater, 95);
        }

    }

    /**
     * Same swallow-and-end behaviour as timerUpdater, at a slower rate.
     */
    Runnable infoUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                refreshInfo();
            } catch (RemoteException ignore) {
            }
        }
    };

    /**
     * Updates the info text only in state 1 and reposts every 1000 ms while in state 1, without
     * checking isPaused. Unlike the timer, it keeps ticking during a pause.
     */
    private void refreshInfo() throws RemoteException {
        RecordService2 service = activity.getRecordingServiceBinder();
        if (service == null) {
            return;
        }
        boolean isRecording = service.getDuration() == 1;

        if(activity.getRecordingServiceBinder().getDuration() == 1){
            infoText.setText(getRecordInfo());
        }

        if (isRecording && !handler.hasCallbacks(infoUpdater)) {
            handler.postDelayed(infoUpdater, 1000);
        }
    }

    /**
     * Returns an empty string unless a service is bound, it is in state 1 and getLastError is
     * non-null. In that case the string is passed through FileNames.describe. Any exception also
     * gives an empty string.
     */
    private String getRecordInfo(){
        String info = "";
        try {

            String filename = null;
            if(activity.getRecordingServiceBinder() != null && activity.getRecordingServiceBinder().getDuration() == 1){
                filename = activity.getRecordingServiceBinder().getLastError();
            }

            if(filename != null){
                info = FileNames.describe(filename);
            }
        }catch (Exception e){

        }

        return info;
    }

    /**
     * The info text is set before the binder check, so with no service it becomes the empty string
     * from getRecordInfo. The two tick chains start only when a binder exists.
     */
    private void refreshAll() throws RemoteException {
        infoText.setText(getRecordInfo());

        if (activity.getRecordingServiceBinder() == null) {
            return;
        }

        refreshTimer();
        refreshInfo();
    }

    /**
     * Negative statuses are connection failures shown as snackbars, and -4 asks the system to
     * enable Bluetooth. Status 2 reruns startRecording, which now passes the Bluetooth check. Any
     * other status is ignored.
     */
    @Override
    public void onStatusChanged(int status) {
        if (status == -1) {
            activity.showSnackbar("Unable to connect to your external microphone");
        } else if (status == -2) {
            activity.showSnackbar("Bluetooth connection time out");
        } else if (status == -3) {
            activity.showSnackbar("Bluetooth is not available");
        } else if (status == -4) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        } else if (status == 2) {
            startRecording();
        }
    }

    /**
     * Only looks up views and wires listeners. activity is assigned in onViewCreated, which runs
     * after this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_record, container, false);
        buttonAnimator = new RecordButtonAnimator(rootView.getContext());
        waveForm = (RecordingWaveFormSurface) rootView.findViewById(R.id.waveform_view);
        startButton = (ResizableActionButton)  rootView.findViewById(R.id.start);
        stopButton = (ImageButton) rootView.findViewById(R.id.stop);
        flagButton = (ImageButton) rootView.findViewById(R.id.flag);
        saveHint = (TextView) rootView.findViewById(R.id.save_hint);
        flagHint = (TextView) rootView.findViewById(R.id.flag_hint);
        infoText = (TextView) rootView.findViewById(R.id.record_info);


        rootView.findViewById(R.id.stop).setOnClickListener(this::onStopClicked);
        rootView.findViewById(R.id.flag).setOnClickListener(this::onFlagClicked);

        timerView = (PerformanceTextView) rootView.findViewById(R.id.timer);
        startButton.setOnClickListener(this::onStartClicked);

        // Animates the visibility changes that updateButtons makes to the hints and buttons inside
        // the container.
        LayoutTransition transition = new LayoutTransition();
        LinearLayout container1 = (LinearLayout) rootView.findViewById(R.id.layout_container);
        container1.setLayoutTransition(transition);

        return rootView;
    }

    /**
     * Releases the ad loaders and clears the fields, so the null checks in onPause and onResume
     * skip them afterwards.
     */
    @Override
    public void onDestroy(){
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }
        super.onDestroy();
    }

    /**
     * Stops both tick chains. onResume restarts them through refreshAll.
     */
    @Override
    public void onPause() {
        handler.removeCallbacks(infoUpdater);
        handler.removeCallbacks(timerUpdater);
        if (nativeAd != null) nativeAd.pause();
        if (adManager != null) adManager.pause();

        super.onPause();
    }

    /**
     * Only passes through to the superclass. The microphone request goes through
     * permissionLauncher instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reloads the Bluetooth flag and rebuilds the timer, info and buttons from the service. State
     * changes that happened while paused are caught up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (nativeAd != null) nativeAd.resume();
        if (adManager != null) adManager.resume();
        try {
            loadBluetoothPref();
            refreshAll();
            if(activity != null && activity.getRecordingServiceBinder() != null){
                updateButtons(activity.getRecordingServiceBinder().getDuration());
            }
        } catch (RemoteException e) {
        }
    }


    /**
     * Registered on the activity with RECEIVER_NOT_EXPORTED, so only broadcasts from inside the
     * app reach it. onStop must unregister it from the same activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        // region 广播注册
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pridedex.voicerecorder.STATE_CHANGED");
        intentFilter.addAction("com.pridedex.voicerecorder.ON_ERROR");
        intentFilter.addAction("com.pridedex.voicerecorder.SAVED");
        intentFilter.addAction("com.pridedex.voicerecorder.PLACE_FLAG");
        ContextCompat.registerReceiver(activity, recordingReceiver, new IntentFilter(intentFilter),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Mirrors onStart and onPause: removes the tick chains and unregisters the receiver, so no
     * broadcast updates views while the fragment is stopped.
     */
    @Override
    public void onStop(){
        super.onStop();
        handler.removeCallbacks(timerUpdater);
        handler.removeCallbacks(infoUpdater);
        activity.unregisterReceiver(recordingReceiver);
    }

    /**
     * Sets up activity, btHelper and the view-model observer. Many methods use activity without a
     * null check, so they depend on this having run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        activity = (MainActivity) requireActivity();
        btHelper = new ScoConnector(activity, this);

        viewModel = new ViewModelProvider(requireActivity())
                .get(RecordViewModel.class);

        viewModel.getRecorderReady().observe(getViewLifecycleOwner(), this::onRecorderReady);

        // Setup toolbar
        setEnterTransition(TransitionInflater.from(activity).inflateTransition(android.R.transition.slide_right));
        // The menu provider follows the view lifecycle and is active only while RESUMED. Home goes
        // back to the main screen, and any other item is left to other handlers.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // do nothing
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == android.R.id.home) {
                    // go back to the main screen
                    activity.showMainScreen();
                    return true;
                }

                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        // If the service is already bound, the UI is wired now. Otherwise onRecorderReady does it
        // when the view model signals that the recorder is ready.
        if (activity.getRecordingServiceBinder() != null) {
            onRecorderChanged(activity.getRecordingServiceBinder());
        }

        if (!MainActivity.isTabletLandscape) {
            activity.getSupportActionBar().setTitle("");
        }

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

        FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.native_container);
        loadNativeAd(layout);
    }

    /**
     * The single entry point for clicks. When needsServiceBind is set, it logs and starts a rebind
     * but still works with the service it read before. A missing service goes through the
     * retryCount handling.
     */
    public void onButtonClick(int id) {

        if (!isAdded()) {
            return;
        }

        final RecordService2 service = activity.getRecordingServiceBinder();

        if (activity.needsServiceBind) {
            // there was a problem binding to the service.

            Bundle b = new Bundle();
            b.putBoolean("serviceNull", service == null);
            activity.analytics.logEvent("failed_bind_service_result", b);
            activity.bindRecordingService();
        }

        if (service == null) {
            retryCount += 1;
            if (retryCount < 2) {
                // wait for a recording service to be bound
                return;
            }

            new IllegalStateException("Service is dead - failed to start the recording");
            activity.showSnackbar("Recording Service failure. Please restart the app.");
            return;
        }

        retryCount = 0;

        try {
            switch (id) {
                case R.id.stop:
                    startButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    service.stop();
                    // Right after stopping, the service is configured again with the default
                    // category from AppPreferences.
                    service.configure(true, new AppPreferences(activity).getDefaultCategory());
                    break;
                case R.id.flag:
                    // While paused, the flag button acts as discard behind a destructive
                    // confirmation. Otherwise it adds a bookmark.
                    if (service.isPaused()) {
                        DialogBuilder builder = DialogBuilder.createDestructive(getActivity(), R.string.delete, R.string.delete_allert);
                        builder.setNegativeButtonRes(android.R.string.cancel);
                        builder.setPositiveButton(R.string.delete, this::onDiscardConfirmed);
                        builder.show();
                    } else {
                        addBookmark();
                    }
                    break;
                case R.id.start:
                    // Without RECORD_AUDIO, the permission is requested and the click ends.
                    // onPermissionResult replays it after a grant.
                    if (!LocationPermissions.hasRecordAudioPermission(getContext())) {
                        // request permission
                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                        return;
                    }

                    startButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // State 1 toggles the pause. Any other state starts a new recording.
                    if (service.getDuration() == 1) {
                        togglePause();
                    } else {
                        startRecording();
                    }
                    break;
            }
        } catch (RemoteException e) {
        }

    }

    /**
     * Called when a service is bound or becomes ready. It attaches the waveform and rebuilds the
     * screen. refreshInfo runs twice here, but the hasCallbacks check keeps a single repost chain.
     */
    public void onRecorderChanged(RecordService2 service) {
        if (activity == null) {
            return;
        }

        try {
            loadBluetoothPref();
            if (waveForm != null) {
                waveForm.setRecorder(service);
            }
            refreshInfo();
            refreshAll();
            updateButtons(service.getDuration());
        } catch (RemoteException e) {
        }
    }

}
