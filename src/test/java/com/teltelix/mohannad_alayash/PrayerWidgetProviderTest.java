/*
 * Robolectric tests of PrayerWidgetProvider. Each test stores data with saveWidgetData, places or
 * redraws a widget, and reads the resulting views, alarms and started activities through shadows.
 * They cover how the next item is chosen, the iqamah card and special items, text sizes picked
 * from the widget's reported size, a stored palette overriding a theme, and the triggers that make
 * the widget redraw from stored data. All timestamps are minute offsets from one captured now, so
 * results do not depend on the wall clock.
 */
package com.teltelix.mohannad_alayash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerWidgetProviderTest {
    private static final long MIN = 60_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Captured once per test instance. The provider reads its own clock moments later, and every
     * offset is at least a minute, so past and future items stay on the intended side.
     */
    private final long now = System.currentTimeMillis();

    /** J3: the placed widget shows the next prayer, counts down to it, sets its alarm and opens the app. */
    @Test
    public void placedWidgetShowsNextPrayerAndOpensApp() throws Exception {
        // fajr2's iqamah ended 580 minutes ago and dhuhr's adhan is 30 minutes ahead, so dhuhr is
        // chosen. The true flag asks for Arabic-Indic digits, which is why the times below use
        // them.
        PrayerWidgetProvider.saveWidgetData(app, schedule("fajr2", "الفجر", "04:35", -600, "04:55", -580,
                "dhuhr", "الظهر", "12:10", 30, "12:25", 45), true, null, null);
        int id = widgets.createWidget(PrayerWidgetProvider.class, R.layout.prayer_widget);
        View view = widgets.getViewFor(id);

        assertEquals("الصلاة القادمة", text(view, R.id.widget_status_badge));
        assertEquals("صلاة الظهر", text(view, R.id.widget_next_prayer_name));
        assertEquals("الأذان: ١٢:١٠ | الإقامة: ١٢:٢٥", text(view, R.id.widget_next_prayer_times));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_chronometer).getVisibility());
        assertEquals("٠٤:٣٥", text(view, R.id.widget_bar_fajr_time));
        // In the bottom bar, only the next item's column gets a background, and fajr's stays
        // plain.
        assertNotNull(view.findViewById(R.id.widget_bar_dhuhr_col).getBackground());
        assertNull(view.findViewById(R.id.widget_bar_fajr_col).getBackground());
        // The background is a bitmap the provider draws, 300 pixels wide under this default widget
        // size.
        assertEquals(300, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.widget_background))
                .getDrawable()).getBitmap().getWidth());
        // The alarm is set at dhuhr's adhan, now plus 30 × 60,000 ms, so the widget redraws when
        // that moment passes.
        assertEquals(now + 30 * MIN, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Clicking the root fires its pending intent, which must start MainActivity.
        view.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenItemFollowsIqamahWindowsAndSpecialTimes() throws Exception {
        int id = widgets.createWidget(PrayerWidgetProvider.class, R.layout.prayer_widget);
        View view = widgets.getViewFor(id);
        // Nothing stored yet
        assertEquals("افتح التطبيق لمزامنة المواقيت", text(view, R.id.widget_next_prayer_times));
        // With no schedule stored, the bottom bar is hidden as well as the times.
        assertEquals(View.GONE, view.findViewById(R.id.widget_bottom_schedule_bar).getVisibility());

        // Every item past: no countdown and no alarm
        view = render(id, schedule("dhuhr", "الظهر", "12:10", -60, "12:25", -45));
        assertEquals("افتح التطبيق لتحديث المواقيت", text(view, R.id.widget_next_prayer_times));
        assertEquals(View.GONE, view.findViewById(R.id.widget_chronometer).getVisibility());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Inside fajr's iqamah window the iqamah card shows what comes next, and the alarm is at the iqamah
        view = render(id, schedule("fajr2", "الفجر", "04:35", -5, "04:55", 15,
                "shuruq", "الشروق", "06:02", 80, "", 80));
        // fajr's adhan was 5 minutes ago and its iqamah is 15 minutes ahead, so the normal layout
        // is replaced by the iqamah layout.
        assertEquals(View.GONE, view.findViewById(R.id.widget_normal_layout).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_iqamah_layout).getVisibility());
        assertEquals("إقامة صلاة الفجر", text(view, R.id.widget_iqamah_title));
        // shuruq has an empty iqamah time, so only its adhan time is shown. render stores false,
        // so the digits are Western here.
        assertEquals("الوقت التالي: الشروق (06:02)", text(view, R.id.widget_upcoming_after_iqamah));
        assertEquals(now + 15 * MIN, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Once the iqamah is past the window is closed; shuruq never opens one and comes next
        view = render(id, schedule("fajr2", "الفجر", "04:35", -25, "04:55", -1,
                "shuruq", "الشروق", "06:02", 10, "", 30));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_normal_layout).getVisibility());
        assertEquals("موعد الشروق: 06:02", text(view, R.id.widget_next_prayer_times));
        // Even though shuruq is the next item, the dhuhr column is the one highlighted, and this
        // assertion pins that mapping.
        assertNotNull(view.findViewById(R.id.widget_bar_dhuhr_col).getBackground());

        // end_prohibition has an empty name and gets its own badge and label text instead of the
        // prayer wording.
        view = render(id, schedule("shuruq", "الشروق", "06:02", -1, "", 10,
                "end_prohibition", "", "06:17", 14, "", 14));
        assertEquals("انتهاء وقت النهي", text(view, R.id.widget_status_badge));
        assertEquals("نهاية النهي (شروق + 15د): 06:17", text(view, R.id.widget_next_prayer_times));
    }

    @Test
    public void sizeTiersSetTextSizesAndBottomBar() throws Exception {
        PrayerWidgetProvider.saveWidgetData(app, schedule("asr", "العصر", "15:20", 30, "15:35", 45), false, null, null);
        int id = widgets.createWidget(PrayerWidgetProvider.class, R.layout.prayer_widget);
        // width, height (dp) -> name size, clock size (sp), bar shown
        int[][] tiers = {{300, 80, 16, 20, 0}, {300, 120, 22, 28, 1}, {210, 120, 17, 20, 0}, {300, 200, 26, 34, 1}};
        for (int[] tier : tiers) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, tier[0]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, tier[1]);
            // Changing the options makes the provider redraw at the new size, so the view read
            // next reflects this tier.
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
            View view = widgets.getViewFor(id);
            // Sizes are compared in pixels after sp conversion, with a 0.01 tolerance for float
            // rounding.
            assertEquals(sp(tier[2]), ((TextView) view.findViewById(R.id.widget_next_prayer_name)).getTextSize(), 0.01);
            assertEquals(sp(tier[3]), ((TextView) view.findViewById(R.id.widget_chronometer)).getTextSize(), 0.01);
            assertEquals(tier[4] == 1 ? View.VISIBLE : View.GONE,
                    view.findViewById(R.id.widget_bottom_schedule_bar).getVisibility());
        }
    }

    @Test
    public void storedPaletteOverridesThemeAndBadColourFallsBack() throws Exception {
        String schedule = schedule("asr", "العصر", "15:20", 30, "15:35", 45);
        // With the beige theme and no palette, the title takes one colour, while the name, times
        // and bar text share another.
        PrayerWidgetProvider.saveWidgetData(app, schedule, false, "beige", null);
        int id = widgets.createWidget(PrayerWidgetProvider.class, R.layout.prayer_widget);
        View view = widgets.getViewFor(id);
        assertEquals(0xFF8B5A2B, color(view, R.id.widget_title));
        assertEquals(0xFF3E2723, color(view, R.id.widget_next_prayer_name));
        assertEquals(0xFF3E2723, color(view, R.id.widget_next_prayer_times));
        assertEquals(0xFF3E2723, color(view, R.id.widget_bar_dhuhr_time));

        // The palette's accentColor replaces the theme's title colour. Its textColor "red" counts
        // as a bad value, so text falls back to 0xFFFFFFFF, not to the theme's text colour.
        PrayerWidgetProvider.saveWidgetData(app, schedule, false, "beige", "{\"accentColor\":\"#FF0000\",\"textColor\":\"red\"}");
        // render passes nulls here, and the stored palette still governs the colours below, so
        // those nulls leave it in effect.
        view = render(id, null);
        assertEquals(0xFFFF0000, color(view, R.id.widget_title));
        assertEquals(0xFFFFFFFF, color(view, R.id.widget_next_prayer_name));
    }

    @Test
    public void broadcastsAlarmAndResizeRenderWhatIsStored() throws Exception {
        int id = widgets.createWidget(PrayerWidgetProvider.class, R.layout.prayer_widget);
        // Each pass stores a schedule named after its action, so the rendered name proves the
        // redraw came from that trigger and not from an earlier one.
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, "alarm", "resize"};
        for (String action : actions) {
            PrayerWidgetProvider.saveWidgetData(app, schedule("asr", action, "15:20", 30, "15:35", 45), false, null, null);
            if (action.equals("alarm")) {
                // Fires the alarm set by the previous render for the adhan 30 minutes ahead.
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            } else if (action.equals("resize")) {
                // Even an empty options bundle reaches the provider's options callback and causes
                // a redraw.
                AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, new Bundle());
            } else {
                app.sendBroadcast(new Intent(action));
            }
            // Broadcasts are delivered on the main looper, so it is drained before the view is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("صلاة " + action, text(widgets.getViewFor(id), R.id.widget_next_prayer_name));
        }
    }

    /** Items of six fields each: id, name, adhan time, minutes to adhan, iqamah time, minutes to iqamah. */
    private String schedule(Object... fields) throws Exception {
        JSONArray items = new JSONArray();
        // Fields are read in groups of six, and each item is also marked isPrayer. For example, an
        // offset of 30 becomes now + 1,800,000 ms. A trailing partial group throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 6) {
            items.put(new JSONObject().put("id", fields[i]).put("name", fields[i + 1]).put("isPrayer", true)
                    .put("adhanTime", fields[i + 2]).put("adhanTimestamp", now + (int) fields[i + 3] * MIN)
                    .put("iqamahTime", fields[i + 4]).put("iqamahTimestamp", now + (int) fields[i + 5] * MIN));
        }
        return items.toString();
    }

    /**
     * Stores Western digits with no theme or palette, then redraws every widget directly instead
     * of waiting for a broadcast.
     */
    private View render(int id, String schedule) {
        PrayerWidgetProvider.saveWidgetData(app, schedule, false, null, null);
        PrayerWidgetProvider.updateAllWidgets(app);
        return widgets.getViewFor(id);
    }

    /**
     * Converts sp to pixels with the test device's display metrics, which is the unit getTextSize
     * reports.
     */
    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, app.getResources().getDisplayMetrics());
    }

    private static int color(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
