package app.util2;

import com.pridedex.voicerecorder.R;

public abstract class ThemeResolver {
    /**
     * Each array holds one entry, so only index 0 is valid. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getNoActionBarTheme(int index, boolean isDark) {
        int[] themes = new int[] { R.style.AppBaseTheme_NoActionBar, };
        int[] darkThemes = new int[] { R.style.AppBaseTheme_Dark_NoActionBar, };
        return isDark ? darkThemes[index] : themes[index];
    }
    public static int getAppTheme(int index, boolean isDark) {
        int[] themes = new int[] { R.style.AppBaseTheme, };
        int[] darkThemes = new int[] { R.style.AppBaseTheme_Dark, };
        return isDark ? darkThemes[index] : themes[index];
    }

    public static int getPreferencesTheme(int index, boolean isDark) {
        int[] themes = new int[] { R.style.PreferencesTheme, };
        int[] darkThemes = new int[] { R.style.PreferencesTheme_Dark, };
        return isDark ? darkThemes[index] : themes[index];
    }
}
