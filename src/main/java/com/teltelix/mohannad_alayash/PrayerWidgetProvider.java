/*
 * Renders a home-screen prayer-times widget from a schedule and colour theme that other app code
 * stores in SharedPreferences through saveWidgetData. Every refresh path (system updates, resizes,
 * broadcasts and the widget's own alarm) ends in updateAppWidget, which reads the stored data,
 * parses it into PrayerItem and WidgetPalette objects, picks a text-size tier from the widget's
 * size, and fills a RemoteViews. The view shows either a countdown to the next adhan or, inside a
 * prayer's adhan-to-iqamah window, a countdown to iqamah. Each refresh arms one exact alarm for
 * the moment the displayed countdown ends, and that alarm's broadcast triggers the next refresh.
 */
package com.teltelix.mohannad_alayash;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AppWidgetProvider that keeps no instance state: all data lives in SharedPreferences, so the
 * static helpers can be called from anywhere in the app with only a Context.
 */
public class PrayerWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "PrayerWidgetProvider";
    /**
     * Preferences file written by saveWidgetData and read by updateAppWidget; both must use this
     * same name and the KEY_ constants below.
     */
    public static final String PREFS_NAME = "PrayTimesWidgetPrefs";
    
    public static final String KEY_SCHEDULE = "prayer_schedule_json";
    public static final String KEY_USE_ARABIC = "use_arabic_numbers";
    public static final String KEY_THEME_ID = "theme_id";
    public static final String KEY_THEME_PALETTE = "theme_palette_json";
    /**
     * Private broadcast action used only by scheduleTransitionAlarm's PendingIntent, so onReceive
     * can recognise its own countdown-expiry alarm.
     */
    public static final String ACTION_WIDGET_ALARM = "com.teltelix.mohannad_alayash.ACTION_WIDGET_ALARM";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget instance is redrawn separately, because text sizes and the background bitmap
        // depend on that instance's own size options.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive must run first so the standard widget broadcasts still reach onUpdate
        // and onAppWidgetOptionsChanged; only the extra actions below are handled here.
        super.onReceive(context, intent);
        String action = intent != null ? intent.getAction() : null;
        // Any of these actions makes the shown countdown or alarm stale. Alarms set through
        // AlarmManager do not survive a reboot, and a refresh re-arms one, so refreshing after
        // boot restores the alarm chain.
        if (ACTION_WIDGET_ALARM.equals(action) || 
            Intent.ACTION_BOOT_COMPLETED.equals(action) || 
            Intent.ACTION_TIME_CHANGED.equals(action) || 
            Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            updateAllWidgets(context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Called after a resize, so the widget is redrawn with the new minimum width and height,
        // which change the size tier and the bitmap dimensions.
        updateAppWidget(context, appWidgetManager, appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Stores the data the widget renders; call updateAllWidgets afterwards to show it. A null or
     * empty schedule, theme id or palette leaves the value stored earlier in place, while the
     * Arabic-digits flag is written on every call.
     */
    public static void saveWidgetData(Context context, String scheduleJson, boolean useArabicNumbers, String themeId, String paletteJson) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (scheduleJson != null && !scheduleJson.isEmpty()) {
                editor.putString(KEY_SCHEDULE, scheduleJson);
            }
            editor.putBoolean(KEY_USE_ARABIC, useArabicNumbers);
            if (themeId != null && !themeId.isEmpty()) {
                editor.putString(KEY_THEME_ID, themeId);
            }
            if (paletteJson != null && !paletteJson.isEmpty()) {
                editor.putString(KEY_THEME_PALETTE, paletteJson);
            }
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so an updateAllWidgets call that follows in the same process already sees the
            // new values.
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "Error saving widget data", e);
        }
    }

    /**
     * Redraws every placed instance of this provider, for example after saveWidgetData or when the
     * transition alarm fires; any failure is logged and swallowed.
     */
    public static void updateAllWidgets(Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager == null) return;

            ComponentName thisWidget = new ComponentName(context, PrayerWidgetProvider.class);
            // The id list can be empty when no widget is placed, in which case nothing is drawn
            // and no alarm is armed.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating all widgets", e);
        }
    }

    /**
     * Builds and pushes the complete RemoteViews for one widget, then arms the alarm for when the
     * shown countdown ends. Each call starts from a fresh RemoteViews, so every view whose state
     * differs between the countdown, iqamah and empty layouts has to be set on each path. An
     * exception anywhere in the method is logged, and the widget then keeps its previous content.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String scheduleJson = prefs.getString(KEY_SCHEDULE, null);
            // Defaults apply before saveWidgetData has ever run: Arabic-Indic digits on, and the
            // "glass-dark" theme id, which parsePalette treats as its default branch.
            boolean useArabicNumbers = prefs.getBoolean(KEY_USE_ARABIC, true);
            String themeId = prefs.getString(KEY_THEME_ID, "glass-dark");
            String paletteJson = prefs.getString(KEY_THEME_PALETTE, null);

            WidgetPalette palette = parsePalette(paletteJson, themeId);
            List<PrayerItem> prayers = parseSchedule(scheduleJson);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.prayer_widget);

            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // Option values are in dp. A value of 0 means the host reported no size, and later
            // checks treat 0 as unknown rather than as tiny.
            int minWidth = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
            int minHeight = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) : 0;

            // These defaults are used only when the height is unknown; the tiers below replace
            // them whenever minHeight is positive.
            float nameTextSizeSp = 23.0f;
            float titleTextSizeSp = 12.5f;
            float countdownLabelSizeSp = 10.0f;
            float barNameTextSizeSp = 10.0f;
            float timesTextSizeSp = 11.5f;
            float barTimeTextSizeSp = 11.5f;
            float badgeTextSizeSp = 10.5f;
            float clockTextSizeSp = 28.0f;
            boolean showBottomBar = true;

            // Height tiers: below 90 dp is compact and hides the schedule bar; 90 to 144 dp is
            // medium and shows the bar only when the width is unknown or at least 200 dp; 145 dp
            // and above is large.
            if (minHeight > 0) {
                if (minHeight < 90) {
                    nameTextSizeSp = 16.0f;
                    titleTextSizeSp = 11.0f;
                    countdownLabelSizeSp = 9.0f;
                    barNameTextSizeSp = 10.0f;
                    timesTextSizeSp = 10.0f;
                    barTimeTextSizeSp = 11.5f;
                    badgeTextSizeSp = 9.5f;
                    clockTextSizeSp = 20.0f;
                    showBottomBar = false;
                } else if (minHeight < 145) {
                    nameTextSizeSp = 22.0f;
                    titleTextSizeSp = 12.5f;
                    countdownLabelSizeSp = 10.0f;
                    barNameTextSizeSp = 10.0f;
                    timesTextSizeSp = 11.5f;
                    barTimeTextSizeSp = 11.5f;
                    badgeTextSizeSp = 10.5f;
                    clockTextSizeSp = 28.0f;
                    showBottomBar = (minWidth == 0 || minWidth >= 200);
                } else {
                    nameTextSizeSp = 26.0f;
                    titleTextSizeSp = 14.0f;
                    countdownLabelSizeSp = 11.5f;
                    barNameTextSizeSp = 11.5f;
                    timesTextSizeSp = 13.0f;
                    barTimeTextSizeSp = 13.0f;
                    badgeTextSizeSp = 11.5f;
                    clockTextSizeSp = 34.0f;
                    showBottomBar = true;
                }
            }

            // The narrow-width rule runs after the height tier and only lowers values. Example:
            // 180 x 120 dp picks the medium tier (name 22, clock 28), then becomes name 17, clock
            // 20, with the bar hidden.
            if (minWidth > 0 && minWidth < 220) {
                nameTextSizeSp = Math.min(nameTextSizeSp, 17.0f);
                clockTextSizeSp = Math.min(clockTextSizeSp, 20.0f);
                showBottomBar = false;
            }

            views.setTextViewTextSize(R.id.widget_title, android.util.TypedValue.COMPLEX_UNIT_SP, titleTextSizeSp);
            views.setTextViewTextSize(R.id.widget_status_badge, android.util.TypedValue.COMPLEX_UNIT_SP, badgeTextSizeSp);
            views.setTextViewTextSize(R.id.widget_next_prayer_name, android.util.TypedValue.COMPLEX_UNIT_SP, nameTextSizeSp);
            // The iqamah title shares the prayer-name size, and both chronometers share the clock
            // size, so the two layouts match in scale.
            views.setTextViewTextSize(R.id.widget_iqamah_title, android.util.TypedValue.COMPLEX_UNIT_SP, nameTextSizeSp);
            views.setTextViewTextSize(R.id.widget_next_prayer_times, android.util.TypedValue.COMPLEX_UNIT_SP, timesTextSizeSp);
            views.setTextViewTextSize(R.id.widget_iqamah_badge_text, android.util.TypedValue.COMPLEX_UNIT_SP, timesTextSizeSp);
            views.setTextViewTextSize(R.id.widget_upcoming_after_iqamah, android.util.TypedValue.COMPLEX_UNIT_SP, timesTextSizeSp);
            views.setTextViewTextSize(R.id.widget_countdown_label, android.util.TypedValue.COMPLEX_UNIT_SP, countdownLabelSizeSp);
            views.setTextViewTextSize(R.id.widget_chronometer, android.util.TypedValue.COMPLEX_UNIT_SP, clockTextSizeSp);
            views.setTextViewTextSize(R.id.widget_iqamah_chronometer, android.util.TypedValue.COMPLEX_UNIT_SP, clockTextSizeSp);

            // Generate dynamic background bitmap for complete styling
            float density = context.getResources().getDisplayMetrics().density;
            // Bitmap pixels come from the dp size times the screen density, using 300 x 140 dp
            // when the size is unknown. Example: 250 x 110 dp at density 2.75 gives 687 x 302 px,
            // which the clamps leave unchanged.
            int widthPx = (int) ((minWidth > 0 ? minWidth : 300) * density);
            int heightPx = (int) ((minHeight > 0 ? minHeight : 140) * density);
            
            // Limit max bitmap size to safe parameters (e.g. 720x400)
            widthPx = Math.min(Math.max(widthPx, 200), 720);
            // The clamps keep the bitmap within 200..720 by 100..400 px whatever the reported
            // size, which bounds the bitmap memory sent to the host with the update.
            heightPx = Math.min(Math.max(heightPx, 100), 400);

            Bitmap bgBitmap = createDynamicBackground(context, widthPx, heightPx, palette);
            // createDynamicBackground returns null on any failure; the rest of the widget is still
            // drawn, just without the background image in this update.
            if (bgBitmap != null) {
                views.setImageViewBitmap(R.id.widget_background, bgBitmap);
            }

            // Update static color properties
            views.setTextColor(R.id.widget_title, palette.accentColor);
            views.setTextColor(R.id.widget_status_badge, palette.mutedTextColor);
            views.setTextColor(R.id.widget_next_prayer_name, palette.textColor);
            views.setTextColor(R.id.widget_next_prayer_times, palette.textColor);
            views.setTextColor(R.id.widget_countdown_label, palette.accentColor);
            views.setTextColor(R.id.widget_chronometer, palette.accentColor);
            
            // Colors for the Iqamah card
            views.setTextColor(R.id.widget_iqamah_chronometer, 0xFF34D399); // Green
            // The iqamah countdown always uses this fixed green, matching the green highlight used
            // for the schedule bar during an iqamah window.
            views.setTextColor(R.id.widget_upcoming_after_iqamah, palette.mutedTextColor);


            // Calculate current prayer and visibility
            long now = System.currentTimeMillis();
            PrayerItem currentPrayer = null;
            PrayerItem nextPrayer = null;
            PrayerItem upcomingAfterIq = null;
            // Stays 0 when there is nothing to count down to, which suppresses the alarm at the
            // end of the method.
            long activeAlarmTimestamp = 0L;

            if (!prayers.isEmpty()) {
                // Check if we are in the Iqamah window of ANY prayer
                for (int i = 0; i < prayers.size(); i++) {
                    PrayerItem p = prayers.get(i);
                    // Only real prayers can have an iqamah window, so sunrise and
                    // end-of-prohibition entries are skipped even when their isPrayer flag is
                    // true.
                    if (!p.isPrayer || "shuruq".equals(p.id) || "end_prohibition".equals(p.id)) continue;
                    // The window is half-open, [adhan, iqamah). An item with no iqamahTimestamp
                    // reads as 0 and can never match. The first match in adhan order wins.
                    if (now >= p.adhanTimestamp && now < p.iqamahTimestamp) {
                        currentPrayer = p;
                        if (i + 1 < prayers.size()) {
                            // The upcoming item is simply the next entry in sorted order, which
                            // may be a non-prayer such as sunrise; that is why the text below has
                            // separate wording for those ids.
                            upcomingAfterIq = prayers.get(i + 1);
                        }
                        break;
                    }
                }

                if (currentPrayer == null) {
                    // We are not in an Iqamah timer window, find the immediate next upcoming prayer
                    for (PrayerItem p : prayers) {
                        // Unlike the window search, this accepts any item, including sunrise and
                        // end-of-prohibition. Example: fajr2 04:30 with iqamah 04:50, now 05:00,
                        // sunrise 06:10: no window matches, so sunrise is shown next.
                        if (p.adhanTimestamp > now) {
                            nextPrayer = p;
                            break;
                        }
                    }

                    if (nextPrayer != null) {
                        views.setViewVisibility(R.id.widget_normal_layout, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_iqamah_layout, View.GONE);
                        // The chronometer is shown again explicitly because the no-upcoming-entry
                        // branch below hides it.
                        views.setViewVisibility(R.id.widget_chronometer, View.VISIBLE);

                        String adhanStr = formatNumberString(nextPrayer.adhanTime, useArabicNumbers);
                        String iqamahStr = formatNumberString(nextPrayer.iqamahTime, useArabicNumbers);

                        if ("shuruq".equals(nextPrayer.id)) {
                            views.setTextViewText(R.id.widget_status_badge, "وقت الشروق");
                            views.setTextViewText(R.id.widget_next_prayer_name, "الشروق");
                            views.setTextViewText(R.id.widget_next_prayer_times, "موعد الشروق: " + adhanStr);
                            views.setTextViewText(R.id.widget_countdown_label, "الوقت المتبقي");
                        } else if ("end_prohibition".equals(nextPrayer.id)) {
                            views.setTextViewText(R.id.widget_status_badge, "انتهاء وقت النهي");
                            views.setTextViewText(R.id.widget_next_prayer_name, "انتهاء وقت النهي");
                            views.setTextViewText(R.id.widget_next_prayer_times, "نهاية النهي (شروق + 15د): " + adhanStr);
                            views.setTextViewText(R.id.widget_countdown_label, "الوقت المتبقي");
                        } else {
                            views.setTextViewText(R.id.widget_status_badge, "الصلاة القادمة");
                            views.setTextViewText(R.id.widget_next_prayer_name, "صلاة " + nextPrayer.name);
                            views.setTextViewText(R.id.widget_next_prayer_times, "الأذان: " + adhanStr + " | الإقامة: " + iqamahStr);
                            views.setTextViewText(R.id.widget_countdown_label, "الوقت المتبقي");
                        }

                        long timeToAdhan = nextPrayer.adhanTimestamp - now;
                        // Chronometer bases use the elapsedRealtime clock, so the wall-clock gap
                        // to the adhan is added to it. Example: adhan 90 000 ms away and
                        // elapsedRealtime 1 000 000 gives a base of 1 090 000, and the view then
                        // counts down from 1:30.
                        long chronoBase = SystemClock.elapsedRealtime() + timeToAdhan;
                        views.setChronometerCountDown(R.id.widget_chronometer, true);
                        views.setChronometer(R.id.widget_chronometer, chronoBase, "%s", true);

                        // When the countdown reaches the adhan, the alarm fires and the refresh
                        // switches into that prayer's iqamah window.
                        activeAlarmTimestamp = nextPrayer.adhanTimestamp;
                    } else {
                        // Reached when the schedule has entries but none lies in the future, so
                        // the stored data has run out and a prompt replaces the countdown.
                        views.setViewVisibility(R.id.widget_normal_layout, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_iqamah_layout, View.GONE);
                        views.setViewVisibility(R.id.widget_chronometer, View.GONE);
                        views.setTextViewText(R.id.widget_status_badge, "مواقيت الصلاة");
                        views.setTextViewText(R.id.widget_next_prayer_name, "الشرقاط");
                        views.setTextViewText(R.id.widget_next_prayer_times, "افتح التطبيق لتحديث المواقيت");
                        views.setTextViewText(R.id.widget_countdown_label, "المواقيت");
                        activeAlarmTimestamp = 0L;
                    }
                } else {
                    // Render Iqamah Time layout
                    views.setViewVisibility(R.id.widget_normal_layout, View.GONE);
                    views.setViewVisibility(R.id.widget_iqamah_layout, View.VISIBLE);

                    views.setTextViewText(R.id.widget_status_badge, "وقت الإقامة الآن");
                    views.setTextViewText(R.id.widget_iqamah_title, "إقامة صلاة " + currentPrayer.name);
                    views.setTextViewText(R.id.widget_iqamah_badge_text, "حان وقت الأذان • الصلاة قائمة");

                    // The gap is positive here, because the window test guaranteed now <
                    // iqamahTimestamp.
                    long timeToIqamah = currentPrayer.iqamahTimestamp - now;
                    long iqChronoBase = SystemClock.elapsedRealtime() + timeToIqamah;
                    views.setChronometerCountDown(R.id.widget_iqamah_chronometer, true);
                    views.setChronometer(R.id.widget_iqamah_chronometer, iqChronoBase, "%s", true);

                    // Upcoming prayer under Iqamah
                    if (upcomingAfterIq != null) {
                        String upcomingText;
                        if ("shuruq".equals(upcomingAfterIq.id)) {
                            upcomingText = "الوقت التالي: الشروق (" + formatNumberString(upcomingAfterIq.adhanTime, useArabicNumbers) + ")";
                        } else if ("end_prohibition".equals(upcomingAfterIq.id)) {
                            upcomingText = "الوقت التالي: انتهاء وقت النهي (" + formatNumberString(upcomingAfterIq.adhanTime, useArabicNumbers) + ")";
                        } else {
                            upcomingText = "الصلاة التالية: " + upcomingAfterIq.name + " (" + formatNumberString(upcomingAfterIq.adhanTime, useArabicNumbers) + ")";
                        }
                        views.setTextViewText(R.id.widget_upcoming_after_iqamah, upcomingText);
                        views.setViewVisibility(R.id.widget_upcoming_after_iqamah, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.widget_upcoming_after_iqamah, View.GONE);
                    }

                    // When iqamah passes, the alarm refresh falls back to the normal layout with
                    // the next upcoming entry.
                    activeAlarmTimestamp = currentPrayer.iqamahTimestamp;
                }

                // Update bottom schedule bar
                if (showBottomBar) {
                    views.setViewVisibility(R.id.widget_bottom_schedule_bar, View.VISIBLE);
                    
                    // Adjust text sizes of bottom bar labels and times for fitting scaling
                    views.setTextViewTextSize(R.id.widget_bar_fajr_name, android.util.TypedValue.COMPLEX_UNIT_SP, barNameTextSizeSp);
                    views.setTextViewTextSize(R.id.widget_bar_fajr_time, android.util.TypedValue.COMPLEX_UNIT_SP, barTimeTextSizeSp);
                    views.setTextViewTextSize(R.id.widget_bar_dhuhr_name, android.util.TypedValue.COMPLEX_UNIT_SP, barNameTextSizeSp);
                    views.setTextViewTextSize(R.id.widget_bar_dhuhr_time, android.util.TypedValue.COMPLEX_UNIT_SP, barTimeTextSizeSp);
                    views.setTextViewTextSize(R.id.widget_bar_asr_name, android.util.TypedValue.COMPLEX_UNIT_SP, barNameTextSizeSp);
                    views.setTextViewTextSize(R.id.widget_bar_asr_time, android.util.TypedValue.COMPLEX_UNIT_SP, barTimeTextSizeSp);
                    views.setTextViewTextSize(R.id.widget_bar_maghrib_name, android.util.TypedValue.COMPLEX_UNIT_SP, barNameTextSizeSp);
                    views.setTextViewTextSize(R.id.widget_bar_maghrib_time, android.util.TypedValue.COMPLEX_UNIT_SP, barTimeTextSizeSp);
                    views.setTextViewTextSize(R.id.widget_bar_isha_name, android.util.TypedValue.COMPLEX_UNIT_SP, barNameTextSizeSp);
                    views.setTextViewTextSize(R.id.widget_bar_isha_time, android.util.TypedValue.COMPLEX_UNIT_SP, barTimeTextSizeSp);

                    // Find and map the first adhan time of each primary prayer
                    boolean fajrFound = false, dhuhrFound = false, asrFound = false, maghribFound = false, ishaFound = false;
                    // The schedule may hold the same prayer more than once, for example on several
                    // days; the list is sorted by adhan time, so keeping only the first occurrence
                    // of each id shows its earliest time.
                    for (PrayerItem p : prayers) {
                        if ("fajr2".equals(p.id) && !fajrFound) {
                            views.setTextViewText(R.id.widget_bar_fajr_time, formatNumberString(p.adhanTime, useArabicNumbers));
                            fajrFound = true;
                        } else if ("dhuhr".equals(p.id) && !dhuhrFound) {
                            views.setTextViewText(R.id.widget_bar_dhuhr_time, formatNumberString(p.adhanTime, useArabicNumbers));
                            dhuhrFound = true;
                        } else if ("asr".equals(p.id) && !asrFound) {
                            views.setTextViewText(R.id.widget_bar_asr_time, formatNumberString(p.adhanTime, useArabicNumbers));
                            asrFound = true;
                        } else if ("maghrib".equals(p.id) && !maghribFound) {
                            views.setTextViewText(R.id.widget_bar_maghrib_time, formatNumberString(p.adhanTime, useArabicNumbers));
                            maghribFound = true;
                        } else if ("isha".equals(p.id) && !ishaFound) {
                            views.setTextViewText(R.id.widget_bar_isha_time, formatNumberString(p.adhanTime, useArabicNumbers));
                            ishaFound = true;
                        }
                    }
                    
                    // When fajr2 is the next upcoming entry, its time is written again over the
                    // bar value, so the bar's fajr column matches the countdown above it.
                    if (nextPrayer != null && "fajr2".equals(nextPrayer.id)) {
                        views.setTextViewText(R.id.widget_bar_fajr_time, formatNumberString(nextPrayer.adhanTime, useArabicNumbers));
                    }

                    // Determine active highlighted column id
                    String activePrayerId = "";
                    if (currentPrayer != null) {
                        activePrayerId = currentPrayer.id;
                    } else if (nextPrayer != null) {
                        activePrayerId = nextPrayer.id;
                    }

                    // Sunrise and end-of-prohibition have no column of their own; while either one
                    // is the next entry, the dhuhr column is highlighted instead.
                    if ("shuruq".equals(activePrayerId) || "end_prohibition".equals(activePrayerId)) {
                        activePrayerId = "dhuhr";
                    }
                    
                    // The highlight is green during an iqamah window and the theme accent colour
                    // otherwise.
                    int highlightColor = (currentPrayer != null) ? 0xFF34D399 : palette.accentColor; // Green if active (Iqamah)
                    boolean isFajrActive = "fajr2".equals(activePrayerId);
                    boolean isDhuhrActive = "dhuhr".equals(activePrayerId);
                    boolean isAsrActive = "asr".equals(activePrayerId);
                    boolean isMaghribActive = "maghrib".equals(activePrayerId);
                    boolean isIshaActive = "isha".equals(activePrayerId);
                    
                    views.setTextColor(R.id.widget_bar_fajr_name, isFajrActive ? highlightColor : 0xFF94A3B8);
                    views.setTextColor(R.id.widget_bar_fajr_time, isFajrActive ? highlightColor : palette.textColor);
                    // The column background is set through its setBackgroundResource setter;
                    // resource 0 clears it, so a column highlighted in an earlier update loses its
                    // highlight.
                    views.setInt(R.id.widget_bar_fajr_col, "setBackgroundResource", isFajrActive ? R.drawable.widget_bottom_bar_active_bg : 0);
                    
                    views.setTextColor(R.id.widget_bar_dhuhr_name, isDhuhrActive ? highlightColor : 0xFF94A3B8);
                    views.setTextColor(R.id.widget_bar_dhuhr_time, isDhuhrActive ? highlightColor : palette.textColor);
                    views.setInt(R.id.widget_bar_dhuhr_col, "setBackgroundResource", isDhuhrActive ? R.drawable.widget_bottom_bar_active_bg : 0);

                    views.setTextColor(R.id.widget_bar_asr_name, isAsrActive ? highlightColor : 0xFF94A3B8);
                    views.setTextColor(R.id.widget_bar_asr_time, isAsrActive ? highlightColor : palette.textColor);
                    views.setInt(R.id.widget_bar_asr_col, "setBackgroundResource", isAsrActive ? R.drawable.widget_bottom_bar_active_bg : 0);

                    views.setTextColor(R.id.widget_bar_maghrib_name, isMaghribActive ? highlightColor : 0xFF94A3B8);
                    views.setTextColor(R.id.widget_bar_maghrib_time, isMaghribActive ? highlightColor : palette.textColor);
                    views.setInt(R.id.widget_bar_maghrib_col, "setBackgroundResource", isMaghribActive ? R.drawable.widget_bottom_bar_active_bg : 0);

                    views.setTextColor(R.id.widget_bar_isha_name, isIshaActive ? highlightColor : 0xFF94A3B8);
                    views.setTextColor(R.id.widget_bar_isha_time, isIshaActive ? highlightColor : palette.textColor);
                    views.setInt(R.id.widget_bar_isha_col, "setBackgroundResource", isIshaActive ? R.drawable.widget_bottom_bar_active_bg : 0);
                } else {
                    views.setViewVisibility(R.id.widget_bottom_schedule_bar, View.GONE);
                }

            } else {
                // Empty schedule
                views.setViewVisibility(R.id.widget_normal_layout, View.VISIBLE);
                views.setViewVisibility(R.id.widget_iqamah_layout, View.GONE);
                views.setViewVisibility(R.id.widget_chronometer, View.GONE);
                views.setViewVisibility(R.id.widget_bottom_schedule_bar, View.GONE);
                views.setTextViewText(R.id.widget_status_badge, "مواقيت الصلاة");
                views.setTextViewText(R.id.widget_next_prayer_name, "الشرقاط");
                views.setTextViewText(R.id.widget_next_prayer_times, "افتح التطبيق لمزامنة المواقيت");
                views.setTextViewText(R.id.widget_countdown_label, "المواقيت");
                activeAlarmTimestamp = 0L;
            }

            // Intent to open the App
            Intent launchIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from outside an activity context, and
            // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a second
            // copy.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE gives the explicit mutability that newer Android versions require for
            // PendingIntents.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, flags);
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);

            // Push the widget updates
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // Setup exact alarm to transition or update countdown layout at exact target moment!
            if (activeAlarmTimestamp > now) {
                scheduleTransitionAlarm(context, activeAlarmTimestamp);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error updating app widget ID " + appWidgetId, e);
        }
    }

    /**
     * Arms one exact wake-up alarm that broadcasts ACTION_WIDGET_ALARM back to this provider at
     * the given epoch-millisecond time.
     */
    private static void scheduleTransitionAlarm(Context context, long timestamp) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            Intent alarmIntent = new Intent(context, PrayerWidgetProvider.class);
            alarmIntent.setAction(ACTION_WIDGET_ALARM);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            // The fixed request code and identical intent produce the same PendingIntent on every
            // call, so each new alarm replaces the previous one instead of adding to it; with
            // several widgets the last refresh sets the time.
            PendingIntent pi = PendingIntent.getBroadcast(context, 1002, alarmIntent, flags);
            // RTC_WAKEUP uses wall-clock time, matching the currentTimeMillis-based timestamps.
            // AllowWhileIdle lets the alarm fire during Doze, so the countdown switch happens on
            // time.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp, pi);
        } catch (Exception e) {
            Log.e(TAG, "Error scheduling widget transition alarm", e);
        }
    }

    /**
     * Draws the widget card: a diagonal gradient in a rounded rectangle, an optional translucent
     * white wash for glass themes, then a thin border. Returns null instead of throwing, so the
     * caller can go on without a background.
     */
    private static Bitmap createDynamicBackground(Context context, int w, int h, WidgetPalette palette) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The corner radius is 24 dp converted to pixels, so corners look the same at any
            // screen density.
            float cornerRadius = context.getResources().getDisplayMetrics().density * 24.0f;

            RectF rectF = new RectF(0, 0, w, h);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Draw Gradient
            LinearGradient gradient = new LinearGradient(
                    0, 0, w, h,
                    palette.bgGradientStart,
                    palette.bgGradientEnd,
                    Shader.TileMode.CLAMP
            );
            paint.setShader(gradient);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

            // Draw subtle glass highlight
            if (palette.isGlass) {
                Paint glassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                int topColor = 0x28FFFFFF; // ~16% white
                glassPaint.setColor(topColor);
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, glassPaint);
            }

            // Draw border outline
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(1.5f);
            borderPaint.setColor(palette.borderColor);
            // The border rectangle is inset by half the 1.5 px stroke width, so the whole stroke
            // falls inside the bitmap rather than being clipped at the edges.
            canvas.drawRoundRect(new RectF(0.75f, 0.75f, w - 0.75f, h - 0.75f), cornerRadius, cornerRadius, borderPaint);

            return bitmap;
        } catch (Throwable e) {
            Log.e(TAG, "Error generating dynamic widget bitmap", e);
            return null;
        }
    }

    /**
     * Valid palette JSON takes priority and the theme id is then ignored: each colour key present
     * replaces a WidgetPalette field default. If the JSON is missing or fails to parse, one of the
     * named presets is used instead, and any unknown theme id gets the dark glass preset.
     */
    private static WidgetPalette parsePalette(String paletteJson, String themeId) {
        WidgetPalette p = new WidgetPalette();
        if (paletteJson != null && !paletteJson.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(paletteJson);
                if (obj.has("bgGradientStart")) p.bgGradientStart = parseColor(obj.getString("bgGradientStart"), p.bgGradientStart);
                if (obj.has("bgGradientEnd")) p.bgGradientEnd = parseColor(obj.getString("bgGradientEnd"), p.bgGradientEnd);
                if (obj.has("borderColor")) p.borderColor = parseColor(obj.getString("borderColor"), p.borderColor);
                if (obj.has("textColor")) p.textColor = parseColor(obj.getString("textColor"), p.textColor);
                if (obj.has("mutedTextColor")) p.mutedTextColor = parseColor(obj.getString("mutedTextColor"), p.mutedTextColor);
                if (obj.has("accentColor")) p.accentColor = parseColor(obj.getString("accentColor"), p.accentColor);
                // getBoolean throws when the value is not a boolean. The catch then falls through
                // to the presets, which set all seven fields and so overwrite the colours already
                // parsed.
                if (obj.has("isGlass")) p.isGlass = obj.getBoolean("isGlass");
                return p;
            } catch (Exception ignored) {}
        }

        // Standard fallback presets based on ID name
        if ("dark-glass-2".equals(themeId)) {
            p.bgGradientStart = 0xFF060B24;
            p.bgGradientEnd = 0xFF02040C;
            p.borderColor = 0x5538BDF8;
            p.textColor = 0xFFFFFFFF;
            p.mutedTextColor = 0xFF93C5FD;
            p.accentColor = 0xFF38BDF8;
            p.isGlass = true;
        } else if ("glass-light".equals(themeId)) {
            p.bgGradientStart = 0xFFF8FAFC;
            p.bgGradientEnd = 0xFFE2E8F0;
            p.borderColor = 0x440284C7;
            p.textColor = 0xFF0F172A;
            p.mutedTextColor = 0xFF64748B;
            p.accentColor = 0xFF0284C7;
            p.isGlass = true;
        } else if ("light".equals(themeId)) {
            p.bgGradientStart = 0xFFFFFFFF;
            p.bgGradientEnd = 0xFFF1F5F9;
            p.borderColor = 0x33CBD5E1;
            p.textColor = 0xFF0F172A;
            p.mutedTextColor = 0xFF64748B;
            p.accentColor = 0xFF0284C7;
            p.isGlass = false;
        } else if ("beige".equals(themeId)) {
            p.bgGradientStart = 0xFFFAF5EB;
            p.bgGradientEnd = 0xFFF0E4CF;
            p.borderColor = 0x558B5A2B;
            p.textColor = 0xFF3E2723;
            p.mutedTextColor = 0xFF795548;
            p.accentColor = 0xFF8B5A2B;
            p.isGlass = false;
        } else {
            // Default "glass-dark"
            p.bgGradientStart = 0xFF0B112C;
            p.bgGradientEnd = 0xFF050816;
            p.borderColor = 0x5538BDF8;
            p.textColor = 0xFFFFFFFF;
            p.mutedTextColor = 0xFF94A3B8;
            p.accentColor = 0xFF38BDF8;
            p.isGlass = true;
        }
        return p;
    }

    /**
     * Only strings starting with '#' and 7 or 9 characters long are passed to Color.parseColor, as
     * #RRGGBB or #AARRGGBB. Anything else, or a parse failure, returns the given default.
     */
    private static int parseColor(String colorStr, int defaultColor) {
        try {
            if (colorStr.startsWith("#")) {
                if (colorStr.length() == 7) {
                    return Color.parseColor(colorStr);
                } else if (colorStr.length() == 9) {
                    return Color.parseColor(colorStr);
                }
            }
        } catch (Exception ignored) {}
        return defaultColor;
    }

    /**
     * Parses the stored JSON array into items sorted by adhan time. Missing fields read as empty
     * strings, 0 timestamps or the default below, and a null, empty or unparseable string yields
     * an empty list.
     */
    private static List<PrayerItem> parseSchedule(String scheduleJson) {
        List<PrayerItem> list = new ArrayList<>();
        if (scheduleJson == null || scheduleJson.isEmpty()) return list;
        try {
            JSONArray arr = new JSONArray(scheduleJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                PrayerItem p = new PrayerItem();
                p.id = obj.optString("id");
                p.name = obj.optString("name");
                p.adhanTime = obj.optString("adhanTime");
                p.adhanTimestamp = obj.optLong("adhanTimestamp");
                p.iqamahTime = obj.optString("iqamahTime");
                p.iqamahTimestamp = obj.optLong("iqamahTimestamp");
                // When the JSON has no isPrayer key, an item counts as a prayer only if its id is
                // one of the five ids that have a column in the schedule bar.
                p.isPrayer = obj.optBoolean("isPrayer", 
                        "fajr2".equals(p.id) || "dhuhr".equals(p.id) || 
                        "asr".equals(p.id) || "maghrib".equals(p.id) || "isha".equals(p.id));
                list.add(p);
            }
            // Sort by adhanTimestamp ascending
            Collections.sort(list, new Comparator<PrayerItem>() {
                @Override
                public int compare(PrayerItem o1, PrayerItem o2) {
                    return Long.compare(o1.adhanTimestamp, o2.adhanTimestamp);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error parsing schedule JSON", e);
        }
        return list;
    }

    /**
     * Returns "" for null, the input unchanged when the flag is off, and otherwise swaps each
     * ASCII digit for its Arabic-Indic digit by index, leaving other characters as they are.
     * Example: "04:30" becomes "٠٤:٣٠".
     */
    public static String formatNumberString(String time, boolean useArabicNumbers) {
        if (time == null) return "";
        if (!useArabicNumbers) return time;
        char[] arabicDigits = {'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};
        StringBuilder sb = new StringBuilder();
        for (char c : time.toCharArray()) {
            if (c >= '0' && c <= '9') {
                sb.append(arabicDigits[c - '0']);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * One schedule entry. The timestamps are epoch milliseconds compared with
     * System.currentTimeMillis, and the time strings are display text shown as stored.
     */
    public static class PrayerItem {
        public String id;
        public String name;
        public String adhanTime;
        public long adhanTimestamp;
        public String iqamahTime;
        public long iqamahTimestamp;
        public boolean isPrayer = true;
    }

    /**
     * Colour set used for drawing and text. The field defaults here remain only when palette JSON
     * parses but omits a key; without valid JSON every field is replaced by a preset.
     */
    public static class WidgetPalette {
        public int bgGradientStart = 0xFF070B19;
        public int bgGradientEnd = 0xFF040714;
        public int borderColor = 0x6638BDF8;
        public int textColor = 0xFFFFFFFF;
        public int mutedTextColor = 0xFF94A3B8;
        public int accentColor = 0xFF38BDF8;
        public boolean isGlass = true;
    }
}
