/*
 * Checks MainActivity's start, menu and theme choice under Robolectric. Expectations are worked
 * out at run time from the clock, through isNight and the day of the week, and from the
 * "ManualTheme" preference, so the same assertions hold at any hour. Each test resets library
 * statics afterwards because they outlive the Application.
 */
package com.torralor.memelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static boolean isNight() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 0–5 and 21–23 count as night: 5:59 is night, 6:00 and 20:59 are day, and 21:00 is
        // night again.
        return hour < 6 || hour > 20;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        AppHost.clearLibraryStatics();
    }

    @Test
    public void startShowsTheTabsWithTGIFFirstOnFridays() {
        MainActivity activity = AppHost.launch().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MemeApplication);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        List<String> expected = new ArrayList<>(Arrays.asList("Meme", "Animated"));
        // Only on a Friday does a TGIF tab come first, ahead of Meme and Animated.
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) expected.add(0, "TGIF");
        assertEquals(expected, titles);
        assertEquals("Meme Lite", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void aboutItemOpensTheAboutScreen() {
        MainActivity activity = AppHost.launch().get();

        shadowOf(activity).clickMenuItem(R.id.action_about);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void darkItemStepsTheOverrideAndRecreates() {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity first = controller.get();

        shadowOf(first).clickMenuItem(R.id.action_dark);
        AppHost.idle();
        // The first tap stores the theme opposite to the clock's, Light at night and Dark by day,
        // and recreates, so the controller now holds a new instance.
        assertEquals(isNight() ? "Light" : "Dark", prefs().getString("ManualTheme", null));
        assertNotSame(first, controller.get());

        shadowOf(controller.get()).clickMenuItem(R.id.action_dark);
        AppHost.idle();
        // A second tap drops the override, so the theme follows the clock again.
        assertFalse(prefs().contains("ManualTheme"));
    }

    @Test
    public void themeIsDarkAtNightOrWhenOverriddenDark() {
        for (String override : new String[] {null, "Dark", "Light"}) {
            // Putting null is the same as removing the key; commit writes at once, so the activity
            // launched next reads the value.
            prefs().edit().putString("ManualTheme", override).commit();
            MainActivity activity = AppHost.launch().get();

            TypedValue light = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
            // With no override the theme follows isNight; otherwise "Dark" gives dark and anything
            // else gives light.
            boolean dark = override == null ? isNight() : override.equals("Dark");
            assertEquals("override " + override, !dark, light.data != 0);
        }
    }
}
