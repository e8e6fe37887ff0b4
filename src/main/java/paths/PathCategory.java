package paths;

import java.io.File;

/**
 * Tells the app's working files apart from recordings by their names: "recovery" for the side
 * files of the crash recovery, "cut_recording_tempVR" for the editor's scratch file, "temp" for
 * other working files (a repair in progress) and "" for anything else.
 */
public class PathCategory {
    public static String resolve(String path) {
        String name = new File(path).getName();
        if (name.endsWith(".recovery")) return "recovery";
        if (name.contains("cut_recording_tempVR")) return "cut_recording_tempVR";
        if (name.matches(".*_recovered\\d*\\.m4a") || name.startsWith("recording_temp")) return "temp";
        return "";
    }
}
