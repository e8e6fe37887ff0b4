/*
 * Static helpers shared across the recorder: theme selection from a stored appearance value, store
 * listing links, file deletion and size formatting, storage folder lookup, category icons, and
 * comparators for records, categories and schedules. Every theme method reads the appearance
 * through getAppearance, which derives and saves a value on first use, so theme calls work before
 * anything is stored. getRecordComparator picks a record comparator from saved preferences; each
 * one orders favourites first when asked, then by group mode through compareSortKeys, then by its
 * own key. The static store field steers both the store check and the listing links.
 */
package com.pridedex.voicerecorder.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import app.ui.lists.SectionedAdapter;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Category;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.model.Schedule;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.license.AppPreferences;

import app.util2.ThemeResolver;

import app.device.StorageUtils;

import app.util2.FileNames;

import paths.PathCategory;

/**
 * General purpose utilities class.
 */
public class Utils {
  /**
   * Target store read by isSamsungOrNoPlayStore and openStoreListing; being a mutable static, a
   * change affects every later call.
   */
  public static StoreType store = StoreType.GOOGLE_PLAY;

  /**
   * True for the Samsung store; for HUWAEI it looks up the Play Store package and treats a lookup
   * failure or any label other than "Google Play Store" as no Play Store; every other store
   * returns false.
   */
  public static boolean isSamsungOrNoPlayStore(Context context) {
    if (store == StoreType.SAMSUNG_STORE) {
      return true;
    } else if (store == StoreType.HUWAEI) {
      boolean nonPlay;
      String pkg = "com.android.vending";
      PackageManager pm = context.getPackageManager();

      try {
        PackageInfo pi = pm.getPackageInfo(pkg, 1);
        String appName = (String) pi.applicationInfo.loadLabel(pm);
        nonPlay = appName == null || !appName.equals("Google Play Store");
      } catch (Exception e) {
        e.printStackTrace();
        nonPlay = true;
      }

      return nonPlay;
    }

    return false;
  }

  /**
   * Dark when appearance is 1, or when it is -1 and the system uiMode reports night; && binds
   * tighter than ||, so the night check applies only to -1.
   */
  public static boolean isDarkTheme(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("VOICE_RECORDER_PREFERENCE",
        Context.MODE_PRIVATE);
    int appearance = getAppearance(context, preferences);

    return appearance == 1
        || appearance == -1
        && ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES);
  }

  public static boolean isFeatureEnabled() {
    return false;
  }

  /**
   * Matches running services by fully qualified class name against cls.getName(), stopping at the
   * first hit.
   */
  public static boolean isServiceRunning(Context context, Class<?> cls) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(
        Context.ACTIVITY_SERVICE);
    boolean result = false;

    for (ActivityManager.RunningServiceInfo service : activityManager
        .getRunningServices(Integer.MAX_VALUE)) {
      if (cls.getName().equals(service.service.getClassName())) {
        result = true;
        break;
      }
    }

    return result;
  }

  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE);

    // No active network yields false; a network still connecting counts as connected.
    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
  }

  public static boolean isRtlLayout() {
    return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
        == View.LAYOUT_DIRECTION_RTL;
  }

  /**
   * Selectable only when not expanded, not named "Wear" in any case, and not the localized
   * call-recordings name.
   */
  public static boolean isSelectableCategory(Category category, Context context) {
    return !category.expanded && !category.getName().equalsIgnoreCase("Wear")
        && !category.getName().equals(context.getString(R.string.call_recordings));
  }


  /**
   * Builds an app-scheme link and a web fallback for the current store; HUWAEI reaches the default
   * branch and keeps the Play URLs set above.
   */
  public static void openStoreListing(Context context) {
    String url = String.format("%s%s", "market://details?id=", context.getPackageName());
    String fallbackUrl = String.format("%s%s", "http://play.google.com/store/apps/details?id=",
        context.getPackageName());

    switch (store) {
      case GOOGLE_PLAY:
        url = String.format("%s%s", "market://details?id=", context.getPackageName());
        fallbackUrl = String.format("%s%s", "http://play.google.com/store/apps/details?id=",
            context.getPackageName());
        break;
      case AMAZON:
        url = String.format("%s%s", "amzn://apps/android?p=", context.getPackageName());
        fallbackUrl = String.format("%s%s", "http://www.amazon.com/gp/mas/dl/android?p=",
            context.getPackageName());
        break;
      case SAMSUNG_STORE:
        url = String.format("%s%s", "samsungapps://ProductDetail/", context.getPackageName());
        fallbackUrl = String.format("%s%s", "http://www.samsungapps.com/appquery/appDetail.as?appId=", context.getPackageName());
        break;
      default:
        break;
    }

    // When no app handles the store scheme, the web URL is opened instead; a failure on that
    // second start is not caught here.
    try {
      context.startActivity(buildViewIntent(url));
    } catch (ActivityNotFoundException e) {
      context.startActivity(buildViewIntent(fallbackUrl));
    }
  }

  /**
   * Deletes the given file; when {@code deleted} is set, only files named like trashed
   * recordings (".deleted..." containing "#") are deleted.
   *
   * @param deleteOnExit if true file will be deleted on exit when it could not be deleted now
   */
  public static boolean deleteRecordFile(File file, boolean deleteOnExit, boolean deleted) {
    boolean hasFileDeleted = false;

    // Null, directories and missing files fall through and return false.
    if (file != null && file.isFile() && file.exists()) {
      // In trash mode the name must start with ".deleted" and contain "#"; for example "talk.m4a"
      // is refused and returns false without touching the file.
      if (deleted && (!file.getName().startsWith(".deleted") || !file.getName().contains("#"))) {
        return false;
      }

      if (!file.exists() || file.delete()) {
        hasFileDeleted = true;
      }

      // deleteOnExit only schedules removal for process exit, so the method still returns false in
      // that case.
      if (!hasFileDeleted && deleteOnExit) {
        file.deleteOnExit();
      }
    }

    return hasFileDeleted;
  }

  public static void saveAppearance(Context context, int appearance) {
    SharedPreferences preferences = context.getSharedPreferences("VOICE_RECORDER_PREFERENCE",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();

    editor.putInt("APPEARANCE", appearance);
    editor.apply();
  }

  /**
   * Serialises bookmarks as description|label|position joined by ";"; an empty list gives an empty
   * string.
   */
  public static String bookmarksToString(List<Bookmark> list) {
    StringBuffer buffer = new StringBuffer();

    for (int i = 0; i < list.size(); i++) {
      if (i != 0) {
        buffer.append(";");
      }

      Bookmark bookmark = list.get(i);

      // %f prints the position with six decimals in the default locale, so the decimal separator
      // follows the device language.
      buffer.append(String.format("%s|%s|%f", bookmark.getDescription(), bookmark.getLabel(),
          bookmark.getPosition()));
    }

    return buffer.toString();
  }

  /**
   * Uses the same dark decision as isDarkTheme to choose between the two map styles; setTheme only
   * affects views inflated after it, so call this before setContentView.
   */
  public static void applyMapTheme(Activity activity) {
    SharedPreferences preferences = activity.getSharedPreferences("VOICE_RECORDER_PREFERENCE",
        Context.MODE_PRIVATE);
    int appearance = getAppearance(activity, preferences);
    boolean isDarkTheme = appearance == 1
        || appearance == -1
        && ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES);
    activity.setTheme(isDarkTheme ? R.style.MapTheme_Dark : R.style.MapTheme);
  }

  public static void applyWindowTheme(Activity activity) {
    SharedPreferences preferences = activity.getSharedPreferences("VOICE_RECORDER_PREFERENCE",
        Context.MODE_PRIVATE);
    int appearance = getAppearance(activity, preferences);
    boolean isDarkTheme = appearance == 1
        || appearance == -1
        && ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES);

    // The navigation bar colour is set directly on the window so it follows the same light or dark
    // choice as the theme.
    activity.setTheme(ThemeResolver.getPreferencesTheme(0, isDarkTheme));

    Window window = activity.getWindow();
    window.setNavigationBarColor(ContextCompat.getColor(activity, isDarkTheme
        ? R.color.navigationBarColorDark : R.color.navigationBarColorLight));
  }

  /**
   * hasActionBar selects the regular app theme or the no-action-bar variant, both resolved with
   * variant 0 and the dark decision used by isDarkTheme.
   */
  public static void applyTheme(Activity activity, boolean hasActionBar) {
    SharedPreferences preferences = activity.getSharedPreferences("VOICE_RECORDER_PREFERENCE",
        Context.MODE_PRIVATE);
    int appearance = getAppearance(activity, preferences);
    boolean isDarkTheme = appearance == 1
        || appearance == -1
        && ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES);

    if (hasActionBar) {
      activity.setTheme(ThemeResolver.getAppTheme(0, isDarkTheme));
    } else {
      activity.setTheme(ThemeResolver.getNoActionBarTheme(0, isDarkTheme));
    }

    Window window = activity.getWindow();

    window.setNavigationBarColor(ContextCompat.getColor(activity, isDarkTheme
        ? R.color.navigationBarColorDark : R.color.navigationBarColorLight));
  }

  /**
   * Package-level entry point the record comparators use to order records by group mode.
   */
  static int compareSortKeys(Record.GroupMode keyA, Record.GroupMode keyB) {
    return compareSortPriority(keyA, keyB);
  }

  /**
   * Classifies a file by the category PathCategory resolves from its absolute path: with
   * countRecovery only "temp", "cut_recording_tempVR" and "recovery" match, otherwise
   * FileNames.isReservedName decides.
   */
  private static boolean isTempFile(File file, boolean countRecovery) {
    String category = PathCategory.resolve(file.getAbsolutePath());
    if (countRecovery) {
      return category.equals("temp") || category.equals("cut_recording_tempVR") || category.equals("recovery");
    }
    return FileNames.isReservedName(category);
  }

  /**
   * NAME ranks before everything, then LOCATION, and any other pair ties at 0. Two NAME keys also
   * give -1, so callers use it only after checking the modes differ.
   */
  private static int compareSortPriority(Record.GroupMode keyA, Record.GroupMode keyB) {
    if (keyA == Record.GroupMode.NAME || keyB == Record.GroupMode.NAME) {
      return keyA == Record.GroupMode.NAME ? -1 : 1;
    } else if (keyA == Record.GroupMode.LOCATION || keyB == Record.GroupMode.LOCATION) {
      return keyA == Record.GroupMode.LOCATION ? -1 : 1;
    }

    return 0;
  }

  /**
   * items is in bytes and is truncated to whole KB first. Example: 500,000 bytes gives 488 and
   * "488 KB"; 5,242,880 bytes gives 5120 and "5.0 MB"; exactly 1024 KB still prints "1024 KB".
   */
  public static String formatFileSize(long items) {
    int size = (int) (items / 1024);

    if (size > 1024 && size < 1024 * 1024) {
      return String.format("%.1f MB", size / 1024f);
    } else if (size <= 1024) {
      return String.format("%d KB", size);
    } else {
      return String.format("%.1f GB", size / (1024f * 1024f));
    }
  }

  public static Intent buildViewIntent(String url) {
    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    int intentFlags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

    intent.addFlags(intentFlags);

    if (url.startsWith("market://details")) {
      intent.setPackage("com.android.vending");
    }

    return intent;
  }

  public static boolean deleteFile(File file) {
    if (file != null && file.isFile() && file.exists()) {
      return file.delete();
    }

    return false;
  }

  /**
   * Deletes only existing regular files that isTempFile accepts; anything else returns false and
   * is left alone.
   */
  public static boolean deleteTempFile(File file, boolean countRecovery) {
    if (file != null && file.isFile() && file.exists() && isTempFile(file, countRecovery)) {
      return file.delete();
    }

    return false;
  }

  /**
   * Same filter as deleteTempFile, but removal is only scheduled for process exit.
   */
  public static void markTempFileForDeletion(File file, boolean countRecovery) {
    if (file != null && file.isFile() && file.exists() && isTempFile(file, countRecovery)) {
      file.deleteOnExit();
    }
  }

  /**
   * Uses system display metrics rather than a context's, and the cast truncates; for example 1.3
   * dp at density 2.0 gives 2.6 and returns 2.
   */
  public static int dpToPx(float dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        Resources.getSystem().getDisplayMetrics());
  }

  public static String sanitizeFileName(String name) {
    // Strips backslash, slash, colon, dot, *, ?, quote, <, > and |; dots go too, so "a/b.m4a"
    // becomes "abm4a".
    return name.replaceAll("[\\\\/:.*?\"<>|]", "");
  }

  /**
   * s must be non-empty, since charAt(0) throws on an empty string.
   */
  public static String capitalize(String s) {
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Each first-seen dateText starts a section whose start index is the count of schedules for days
   * seen earlier, counted over the whole list, so positions match a list grouped by day. Example:
   * dates A, A, B give sections (0, A) and (2, B).
   */
  public static SectionedAdapter.Section[] buildScheduleSections(List<Schedule> scheduleList) {
    List<SectionedAdapter.Section> sections = new ArrayList<>();
    List<String> days = new ArrayList<>();
    int priorSections = 0;

    for (Schedule schedule : scheduleList) {
      String day = schedule.dateText;

      if (!days.contains(day)) {
        days.add(day);
        sections.add(new SectionedAdapter.Section(priorSections, day));

        for (Schedule s : scheduleList) {
          if (s.dateText.equals(day)) {
            priorSections++;
          }
        }
      }
    }

    SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];

    return sections.toArray(dummy);
  }

  /**
   * App-specific external folder named Recordings; Android returns null here when shared storage
   * is unavailable.
   */
  public static File getRecordingsDir(Context context) {
    return context.getExternalFilesDir("Recordings");
  }

  public static boolean shouldUseAppStorage() {
    return true;
  }

  /**
   * Shrinks a width by a band-dependent ratio and caps it at 640; dividing before multiplying
   * drops remainders. Examples: 700 gives 87*6 = 522; 1080 gives 90*8 = 720, capped to 640; values
   * below 600 are kept as is.
   */
  public static int scaleDimension(int x) {
    int scaledX;

    if (x >= 1280) {
      scaledX = (x / 15) * 9;
    } else if (x >= 900) {
      scaledX = (x / 12) * 8;
    } else if (x >= 600) {
      scaledX = (x / 8) * 6;
    } else {
      scaledX = x;
    }

    return scaledX < 640 ? scaledX : 640;
  }

  /**
   * Resolves a theme attribute to its resource id and then to a colour; the TypedArray is recycled
   * before the lookup, and the attribute must point at a colour resource.
   */
  public static int getThemeColor(Context context, int color) {
    TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{color});
    int retInt = ta.getResourceId(0, 0);

    ta.recycle();

    return ContextCompat.getColor(context, retInt);
  }

  /**
   * Reads sort mode, pin-favourites and ascending flags at call time, so later preference changes
   * need a fresh comparator.
   */
  public static Comparator getRecordComparator(Context context) {
    AppPreferences preferences = new AppPreferences(context);
    int sortMode = preferences.getSortMode();
    boolean showInFront = preferences.isPinFavouritesRecordings();
    boolean sortAscending = preferences.isSortAscending();
    // 0 sorts by name, 1 by date, anything else by the third key
    if (sortMode == 0) {
      // The record comparators are inner, non-static classes, so a throwaway Utils instance is
      // created to construct each one.
      return new Utils().new NameComparator(showInFront, sortAscending);
    } else if (sortMode == 1) {
      return new Utils().new DateComparator(showInFront, sortAscending);
    }

    return new Utils().new SizeComparator(showInFront, sortAscending);
  }

  /**
   * Orders categories by ascending item count; equal counts tie.
   */
  public static class CategoryComparator implements Comparator<Category> {
    public CategoryComparator() {
    }

    public int compare(Category o1, Category o2) {
      return compareCategories(o1, o2);
    }

    public int compareCategories(Category cat1, Category cat2) {
      int c1 = cat1.getItemCount();
      int c2 = cat2.getItemCount();
      return Integer.compare(c1, c2);
    }
  }

  /**
   * Orders by favourites first when enabled, then group-mode priority, then file name;
   * reverseOrder swaps only the name comparison.
   */
  private class NameComparator implements Comparator<Record> {
    boolean reverseOrder = false;
    boolean sortFavoritesFirst = false;

    public NameComparator(boolean sortFavoritesFirst, boolean reverseOrder) {
      this.sortFavoritesFirst = sortFavoritesFirst;
      this.reverseOrder = reverseOrder;
    }

    public int compare(Record o1, Record o2) {
      return compareRecords(o1, o2);
    }

    public int compareRecords(Record s1, Record s2) {
      if (sortFavoritesFirst && s1.favorite != s2.favorite) {
        return s1.favorite ? -1 : 1;
      }

      // The inequality check keeps compareSortKeys from returning -1 for two records that are both
      // NAME.
      if (s1.getGroupMode() != s2.getGroupMode()
          && Utils.compareSortKeys(s1.getGroupMode(), s2.getGroupMode()) != 0) {
        return Utils.compareSortKeys(s1.getGroupMode(), s2.getGroupMode());
      }

      return reverseOrder ? s2.getFileName().compareTo(s1.getFileName())
          : s1.getFileName().compareTo(s2.getFileName());
    }
  }

  /**
   * Same favourite and group-mode steps as NameComparator; with reverseOrder false, larger
   * timestamps come first, and true puts smaller ones first.
   */
  private class DateComparator implements Comparator<Record> {
    boolean reverseOrder = false;
    boolean sortFavoritesFirst = false;

    public DateComparator(boolean sortFavoritesFirst, boolean reverseOrder) {
      this.sortFavoritesFirst = sortFavoritesFirst;
      this.reverseOrder = reverseOrder;
    }

    public int compare(Record o1, Record o2) {
      return compareRecords(o1, o2);
    }

    public int compareRecords(Record s1, Record s2) {
      long c1 = s1.getTimestamp();
      long c2 = s2.getTimestamp();

      if (sortFavoritesFirst && s1.favorite != s2.favorite) {
        return s1.favorite ? -1 : 1;
      }

      if (s1.getGroupMode() != s2.getGroupMode()
          && Utils.compareSortKeys(s1.getGroupMode(), s2.getGroupMode()) != 0) {
        return Utils.compareSortKeys(s1.getGroupMode(), s2.getGroupMode());
      }

      return reverseOrder ? Long.compare(c1, c2) : Long.compare(c2, c1);
    }
  }

  /**
   * Ascending by startTime; as an inner class it needs an enclosing Utils instance to construct.
   */
  public class ScheduleComparator implements Comparator<Schedule> {
    public ScheduleComparator() {
    }

    public int compare(Schedule o1, Schedule o2) {
      return compareSchedules(o1, o2);
    }

    public int compareSchedules(Schedule s1, Schedule s2) {
      long t1 = s1.startTime;
      long t2 = s2.startTime;
      return Long.compare(t1, t2);
    }
  }

  /**
   * Compares getDuration values after the favourite and group-mode steps: shorter first by
   * default, longer first when reverseOrder is set.
   */
  public class SizeComparator implements Comparator<Record> {
    boolean reverseOrder = false;
    boolean sortFavoritesFirst = false;

    public SizeComparator(boolean sortFavoritesFirst, boolean reverseOrder) {
      this.sortFavoritesFirst = sortFavoritesFirst;
      this.reverseOrder = reverseOrder;
    }

    public int compare(Record o1, Record o2) {
      return compareRecords(o1, o2);
    }

    public int compareRecords(Record s1, Record s2) {
      long c1 = s1.getDuration();
      long c2 = s2.getDuration();

      if (sortFavoritesFirst && s1.favorite != s2.favorite) {
        return s1.favorite ? -1 : 1;
      }

      if (s1.getGroupMode() != s2.getGroupMode()
          && Utils.compareSortKeys(s1.getGroupMode(), s2.getGroupMode()) != 0) {
        return Utils.compareSortKeys(s1.getGroupMode(), s2.getGroupMode());
      }

      return reverseOrder ? Long.compare(c2, c1) : Long.compare(c1, c2);
    }
  }

  /**
   * Keeps URLSpan click handling and link colour from super.updateDrawState and only turns the
   * underline off afterwards, so the two calls must stay in this order.
   */
  public static class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
      super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      super.updateDrawState(ds);
      ds.setUnderlineText(false);
    }
  }

  /**
   * Maps a category sort order to its icon; orders 2 to 18 have their own drawable, and any other
   * value, including 0 and 1, falls back to label.
   */
  public static int getCategoryIcon(int order, Context context) {
    int res = R.drawable.label;

    switch (order) {
      case 2:
        res = R.drawable.important;
        break;
      case 3:
        res = R.drawable.group_dark;
        break;
      case 4:
        res = R.drawable.phone_talk_dark;
        break;
      case 5:
        res = R.drawable.guitar_dark;
        break;
      case 6:
        res = R.drawable.work;
        break;
      case 7:
        res = R.drawable.bulletin;
        break;
      case 8:
        res = R.drawable.music;
        break;
      case 9:
        res = R.drawable.school;
        break;
      case 10:
        res = R.drawable.trash;
        break;
      case 11:
        res = R.drawable.cactus;
        break;
      case 12:
        res = R.drawable.folder;
        break;
      case 13:
        res = R.drawable.cat_microphone;
        break;
      case 14:
        res = R.drawable.pet;
        break;
      case 15:
        res = R.drawable.nature;
        break;
      case 16:
        res = R.drawable.home_heart;
        break;
      case 17:
        res = R.drawable.phone_talk;
        break;
      case 18:
        res = R.drawable.shopping_bag;
        break;
    }

    return res;
  }

  /**
   * Returns the duration metadata in milliseconds, or 0 when the key is missing, the file can't be
   * read or the text is not an integer; the retriever is released on every path.
   */
  public static int getAudioDuration(File mediaFile) {
    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    try {
      mmr.setDataSource(mediaFile.getAbsolutePath());
      String durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

      return durationString == null ? 0 : Integer.parseInt(durationString);
    } catch (Exception e) {
      return 0;
    } finally {
      try {
        mmr.release();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Unless overridden, prefers the secondary external directory when it exists and is writable,
   * otherwise recurses once with the override set. Since shouldUseAppStorage returns true, that
   * branch gives the app's Recordings folder.
   */
  public static File getRecordingsFolder(Context context, boolean isSdCardOverride) {

      File sdCard = null;

      if (!isSdCardOverride) {
          sdCard = StorageUtils.getSecondaryExternalDir(context);

          return (sdCard != null && sdCard.canWrite()) ? sdCard : getRecordingsFolder(context, true);
      }

      return shouldUseAppStorage() ? getRecordingsDir(context) : findExternalSdCard();

  }

  /**
   * Expanded categories pick an icon by localized name, favourites or all recordings, else label;
   * others go through getCategoryIcon with their sort order.
   */
  public static int getCategoryIconRes(Category category, Context context) {
    if (category.expanded) {
      if (category.getName().equals(context.getResources().getString(R.string.fav_records))) {
        return R.drawable.heart;
      } else if (category.getName().equals(context.getResources().getString(R.string.all_record))) {
        return R.drawable.all_recordings;
      }

      return R.drawable.label;
    } else {
      return getCategoryIcon(category.getSortOrder(), context);
    }
  }

  /**
   * Tries the primary storage root, its external_sd and sd children, then fixed mount points in
   * order, skipping null or empty entries. Returns a VoiceRecorder child of the first existing
   * writable directory without creating it, or null when none qualifies.
   */
  public static File findExternalSdCard() {
    File file = Environment.getExternalStorageDirectory();
    String root = file != null ? file.getAbsolutePath() : null;

    String[] POSSIBLE_NAMES = {
            root,
            root,
            root + "/external_sd",
            root + "/sd",
            "/sdcard2",
            "/mnt/emmc",
            "/mnt/sdcard-ext",
            "/mnt/external1",
            "/mnt/sdcard2",
            "/mnt/extSdCard",
            "/mnt/ext_card",
            "/mnt/extsd",
            "/mnt/external_sd",
            "/mnt/sdcard1"
    };

    for (int i = 0; i < POSSIBLE_NAMES.length; i++) {
      String name = POSSIBLE_NAMES[i];
      if (name == null || name.isEmpty()) {
        continue;
      }
      File d = new File(POSSIBLE_NAMES[i]);
      if (d.exists() && d.isDirectory() && d.canWrite()) {
        return new File(d.getAbsolutePath() + "/" + "VoiceRecorder");
      }
    }

    return null;
  }

  /**
   * Like getThemeColor but returns the raw resource id, 0 when the attribute resolves to none.
   */
  public static int getThemeResourceId(Context context, int color) {
    TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{color});
    int retInt = ta.getResourceId(0, 0);

    ta.recycle();

    return retInt;
  }

  /**
   * Returns the stored appearance: -1 follows the system, 0 is light, 1 is dark.
   * When nothing is stored yet (-2), a value is derived and saved.
   */
  public static int getAppearance(Context context, SharedPreferences preferences) {
    // -2 marks that no appearance has been stored yet.
    int appearance = preferences.getInt("APPEARANCE", -2);

    // On first launch Android 10 and later get -1 (follow system) and older versions 0; otherwise
    // the older DARK_THEME_PREFERENCE flag maps to 1 or 0. Saving the result means this derivation
    // runs once.
    if (appearance == -2) {
      boolean hasDarkEnabled = preferences.getBoolean("DARK_THEME_PREFERENCE", false);
      boolean isFirstLaunch = new AppPreferences(context).isFirstLaunch();

      appearance = isFirstLaunch ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? -1 : 0)
          : hasDarkEnabled ? 1 : 0;

      SharedPreferences.Editor editor = preferences.edit();

      editor.putInt("APPEARANCE", appearance);
      editor.apply();
    }

    return appearance;
  }

  /**
   * Format 5 picks the WAV arrays and 7 the FLAC array, which has no 48 kHz variant; every other
   * format uses the AAC arrays.
   */
  public static int getBitRateArray(int format, boolean use48kHz) {
    if (format == 5) {
      return use48kHz ? R.array.bitRateWAV_48 : R.array.bitRateWAV;
    } else if (format == 7) {
      return R.array.bitRateFLAC;
    }

    return use48kHz ? R.array.bitRateAAC_48 : R.array.bitRateAAC;
  }

  /**
   * Formats 5 and 7 share bitRateValues; every other format gets bitRateValuesAAC.
   */
  public static int getBitRateValues(int format) {
    if (format == 5) {
      return R.array.bitRateValues;
    } else if (format == 7) {
      return R.array.bitRateValues;
    }

    return R.array.bitRateValuesAAC;
  }

  /**
   * Store targets that select listing links in openStoreListing and the Play Store check in
   * isSamsungOrNoPlayStore.
   */
  public static enum StoreType {
    GOOGLE_PLAY,
    AMAZON,
    SAMSUNG_STORE,
    HUWAEI
  }
}
