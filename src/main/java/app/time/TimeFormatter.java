package app.time;

import com.pridedex.voicerecorder.utils.UiUtils;

/**
 * Time labels of the editor's selection.
 */
public class TimeFormatter {

    /**
     * ms as mm:ss.d.
     */
    public static String format(int ms) {
        return UiUtils.formatDuration(ms);
    }
}
