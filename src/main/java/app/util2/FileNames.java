package app.util2;

import app.codec.RecordingSession;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File name helpers for recordings. Extensions come with their leading dot (".m4a"); format codes
 * are the FORMAT_PREFERENCE values: 1 3GP, 4 AAC (M4A), 5 WAV, 6 MP3, 7 FLAC.
 */
public class FileNames {
    private static final List<String> AUDIO_EXTENSIONS =
            Arrays.asList("m4a", "mp4", "aac", "wav", "mp3", "flac", "3gp", "ogg", "opus", "amr");

    /**
     * The extension of the last path segment with its dot, or "" when it has none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? "" : name.substring(dot);
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * The name without its extension.
     */
    public static String getBaseName(String name) {
        return name.substring(0, name.length() - getExtension(name).length());
    }

    public static String toDisplayName(String name) {
        return getBaseName(name);
    }

    public static String getDisplayName(String name) {
        return getBaseName(name);
    }

    public static String stripExtension(String name) {
        return getBaseName(name);
    }

    public static String removeExtension(String name) {
        return getBaseName(name);
    }

    /**
     * The base name (without extension) with the characters that file systems refuse removed.
     */
    public static String sanitizeFileName(String name) {
        return getBaseName(name).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }

    /**
     * The name a received file is listed under.
     */
    public static String formatFileName(String name) {
        return getFileName(name);
    }

    public static boolean isAudioExtension(String extension) {
        return AUDIO_EXTENSIONS.contains(normalizeExtension(extension));
    }

    public static boolean isSupportedExtension(String extension) {
        return isAudioExtension(extension);
    }

    /**
     * The working files of the recorder and the editor.
     */
    public static boolean isReservedName(String category) {
        return category.equals("temp") || category.equals("cut_recording_tempVR");
    }

    public static String normalizeExtension(String extension) {
        String ext = extension.trim().toLowerCase(Locale.US);
        return ext.startsWith(".") ? ext.substring(1) : ext;
    }

    public static String extensionOf(int format) {
        switch (format) {
            case 1: return ".3gp";
            case 5: return ".wav";
            case 6: return ".mp3";
            case 7: return ".flac";
            default: return ".m4a";
        }
    }

    public static String extensionOf(RecordingSession.AudioFormat format) {
        switch (format) {
            case WAVE: return ".wav";
            case MP3: return ".mp3";
            case FLAC: return ".flac";
            case THREE_GPP: return ".3gp";
            default: return ".m4a";
        }
    }

    public static int getEncoding(String extension) {
        switch (normalizeExtension(extension)) {
            case "3gp": return 1;
            case "wav": return 5;
            case "mp3": return 6;
            case "flac": return 7;
            default: return 4;
        }
    }

    public static String getEncodingName(int format) {
        switch (format) {
            case 1: return "3GP";
            case 5: return "WAV";
            case 6: return "MP3";
            case 7: return "FLAC";
            default: return "AAC";
        }
    }

    public static String toFormatName(String extension) {
        return getEncodingName(getEncoding(extension));
    }

    /**
     * A FORMAT_PREFERENCE value as a plain number ("04" gives "4"); anything else gives AAC.
     */
    public static String normalizeFormat(String format) {
        try {
            return String.valueOf(Integer.parseInt(format.trim()));
        } catch (Exception e) {
            return "4";
        }
    }

    public static String resolveFormat(String format) {
        return normalizeFormat(format);
    }

    /**
     * The line shown while recording: the file's name and its format.
     */
    public static String describe(String path) {
        return getFileName(path) + " · " + toFormatName(getExtension(path));
    }

    /**
     * Whether a recording can be resumed into this file: AAC, WAV and FLAC can be appended to.
     */
    public static boolean isPlayable(String path) {
        int format = getEncoding(getExtension(path));
        boolean aac = format == 4 && Arrays.asList("m4a", "mp4", "aac").contains(normalizeExtension(getExtension(path)));
        return new File(path).isFile() && getExtension(path).length() > 0 && (aac || format == 5 || format == 7);
    }

    public static String getFileType(String path) {
        return toFormatName(getExtension(path));
    }
}
