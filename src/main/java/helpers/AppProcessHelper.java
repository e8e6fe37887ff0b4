package helpers;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.pridedex.voicerecorder.utils.Utils;
import com.smartmobitools.transclib.TranscriptionSegment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import packs.PackLoader;

/**
 * Transcription helpers: the installed speech-model pack, the memory a run needs, the segment
 * clean-up around a run, and the transcript as plain text.
 */
public class AppProcessHelper {
    private static final long MB = 1024 * 1024;

    /**
     * The speech model runs on 64-bit devices only.
     */
    public static boolean isTranscriptionAvailable() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /**
     * True in the app's main process; other processes carry a ":name" suffix.
     */
    public static boolean isMainProcess() {
        String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null;
        return name == null || !name.contains(":");
    }

    /**
     * The installed model pack (for example "asset_model_base_en"), or null when none is.
     */
    public static String getInstalledModelPack(Context context) {
        return PackLoader.getPackName(context);
    }

    /**
     * The model file inside the pack's assets, or null when the pack or its file is missing.
     */
    public static String resolveModelPath(Context context, String pack) {
        AssetPackLocation location = AssetPackManagerFactory.getInstance(context).getPackLocation(pack);
        if (location == null) return null;
        File[] files = new File(location.assetsPath()).listFiles(File::isFile);
        if (files == null || files.length == 0) return null;
        Arrays.sort(files);
        return files[0].getPath();
    }

    /**
     * null when the device has the free memory a run of this model over this recording needs
     * (the model twice over for its working buffers, plus the 16 kHz float samples), else a
     * summary of what is needed and what is free.
     */
    public static String checkMemory(Context context, File audio, String pack) {
        String model = resolveModelPath(context, pack);
        long needed = 2 * (model == null ? 0 : new File(model).length())
                + Utils.getAudioDuration(audio) / 1000L * 16000 * 4;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        if (info.availMem >= needed) return null;
        return String.format(Locale.US, "%d MB needed, %d MB free", needed / MB, info.availMem / MB);
    }

    /**
     * Trims each segment and drops those with no words: empty ones and the model's markers for
     * sounds such as "[BLANK_AUDIO]" or "(music)".
     */
    public static void preprocessSegments(List<TranscriptionSegment> segments) {
        for (Iterator<TranscriptionSegment> it = segments.iterator(); it.hasNext(); ) {
            TranscriptionSegment segment = it.next();
            segment.text = segment.text == null ? "" : segment.text.trim();
            if (segment.text.isEmpty() || segment.text.matches("[\\[(][^\\])]*[\\])]")) it.remove();
        }
    }

    /**
     * Folds a segment that repeats the one before it (the model can loop on a phrase) into that
     * one, which then ends where the repeat ended.
     */
    public static void postprocessSegments(List<TranscriptionSegment> segments) {
        for (int i = segments.size() - 1; i > 0; i--) {
            TranscriptionSegment previous = segments.get(i - 1);
            if (previous.text.equalsIgnoreCase(segments.get(i).text)) {
                previous.endTime = segments.remove(i).endTime;
            }
        }
    }

    /**
     * Each segment under its start time, a blank line between them.
     */
    public static String toText(List<TranscriptionSegment> segments) {
        StringBuilder text = new StringBuilder();
        for (TranscriptionSegment segment : segments) {
            if (text.length() > 0) text.append("\n\n");
            text.append(segment.getStartText()).append('\n').append(segment.text.trim());
        }
        return text.toString();
    }

    /**
     * Writes the text to transcription.txt in the cache folder (shared through the FileProvider);
     * null when it can't be written.
     */
    public static File writeTextFile(Context context, String text) {
        File file = new File(context.getCacheDir(), "transcription.txt");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
