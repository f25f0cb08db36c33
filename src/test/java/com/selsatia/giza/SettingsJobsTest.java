/*
 * Drives the word filter and the settings screen through MainActivity and checks each setting
 * where it takes effect. A filtered word hides tweets from the mentions page, compact mode and
 * font size change the message list after Back, a theme restarts the activity, and the sync switch
 * and interval decide whether an alarm is scheduled. The private click and choose helpers copy a
 * user's tap on a preference. Each asks the preference's change listener through accepts, stores
 * the value only if the listener agrees, then idles so posted work runs.
 */
package com.selsatia.giza;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J26, J27: the word filter and the settings, each read where it takes effect.
 */
public class SettingsJobsTest extends JobTestCase {

    @Test
    public void filteredWordsKeepTweetsOutOfNewPages() throws Exception {
        MainActivity main = startAs("alice");
        main.findViewById(R.id.drawer_filter).performClick();
        idle();
        View filter = main.getSupportFragmentManager().findFragmentByTag("filter").getView();
        TextView word = (TextView) filter.findViewById(R.id.filter_editor);
        // An empty word is not added.
        filter.findViewById(R.id.filter_add).performClick();
        // "cat" stays in the filter, while "Hello" is added only so that its delete button can be
        // tested.
        word.setText("cat");
        filter.findViewById(R.id.filter_add).performClick();
        word.setText("Hello");
        filter.findViewById(R.id.filter_add).performClick();
        idle();
        ((View) findExact(filter, "Hello").getParent()).findViewById(R.id.filter_delete).performClick();
        assertEquals(new HashSet<>(Arrays.asList("cat")), context.getSharedPreferences("filterfragment", 0)
                .getStringSet("filter_words", null));
        filter.findViewById(R.id.filter_close).performClick();
        idle();

        settle();
        main.findViewById(R.id.drawer_mention).performClick();
        // The mention holding "Hello @alice" still shows because that word was deleted, while the
        // one holding the kept word "cat" must be absent.
        waitForText(main, "Hello @alice");
        assertNull(findText(main.getWindow().getDecorView(), "My cat says hi"));
    }

    @Test
    public void displaySettingsTakeEffectWhenLeavingAndThemeRestarts() throws Exception {
        MainActivity main = startAs("alice");
        main.findViewById(R.id.drawer_message).performClick();
        waitForText(main, "Can you send me the slides?");
        // With the default settings the message list carries one header view, and after compact is
        // turned on the same check expects none.
        assertEquals(1, ((ListView) shownFragment(main).getView().findViewById(R.id.message_list)).getHeaderViewsCount());

        settle();
        main.findViewById(R.id.drawer_setting).performClick();
        idle();
        SettingFragment settings = (SettingFragment) shownFragment(main);
        click(settings.findPreference("compact"));
        choose(settings.findPreference("font_size"), "4");
        // Back leaves the settings for the section they were opened from, reloaded with them.
        main.onBackPressed();
        idle();
        assertEquals(MessageFragment.class, shownFragment(main).getClass());
        waitForText(main, "Can you send me the slides?");
        assertEquals(0, ((ListView) shownFragment(main).getView().findViewById(R.id.message_list)).getHeaderViewsCount());
        // getTextSize is in pixels, so dividing by scaledDensity turns it back into scaled pixels.
        // The chosen font_size entry must give 19sp, with 0.01 of tolerance.
        assertEquals(19, findText(main.getWindow().getDecorView(), "Can you send me the slides?").getTextSize()
                / main.getResources().getDisplayMetrics().scaledDensity, 0.01);

        // A theme is set at once and restarts the app dark.
        settle();
        main.findViewById(R.id.drawer_setting).performClick();
        idle();
        choose(((SettingFragment) shownFragment(main)).findPreference("theme"), "2");
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false));
        // A restart shows as MainActivity being the next started activity while the current one is
        // finishing.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void syncAlarmIsSetOnlyWhileSyncIsOn() throws Exception {
        MainActivity main = startAs("alice");
        main.findViewById(R.id.drawer_setting).performClick();
        idle();
        SettingFragment settings = (SettingFragment) shownFragment(main);
        // The shadow records alarms set through the system AlarmManager, and getNextScheduledAlarm
        // returns null when none is pending.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // With sync off, choosing an interval schedules nothing.
        choose(settings.findPreference("sync_interval"), "2");
        assertNull(alarms.getNextScheduledAlarm());
        // Turning sync on while interval "2" is stored schedules an alarm at once.
        click(settings.findPreference("sync_in_background"));
        assertNotNull(alarms.getNextScheduledAlarm());
        // Choosing "9" leaves no alarm although sync stays on, and choosing "3" afterwards
        // schedules one again.
        choose(settings.findPreference("sync_interval"), "9");
        assertNull(alarms.getNextScheduledAlarm());
        choose(settings.findPreference("sync_interval"), "3");
        assertNotNull(alarms.getNextScheduledAlarm());
        // A second click turns sync off, which cancels the alarm and stores false, so the default
        // of true in the read below cannot pass the check.
        click(settings.findPreference("sync_in_background"));
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sync_in_background", true));
    }

    /**
     * Returns true when the preference has no change listener, otherwise the listener's verdict.
     * This is the same check Preference makes before it stores a change made by the user.
     */
    private static boolean accepts(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        return listener == null || listener.onPreferenceChange(preference, value);
    }

    /**
     * What a tap on a check box does.
     */
    private static void click(Preference preference) throws Exception {
        TwoStatePreference box = (TwoStatePreference) preference;
        // The tapped box's new state is the opposite of its current one.
        boolean checked = !box.isChecked();
        if (accepts(box, checked)) {
            // setChecked does not call the change listener itself, which is why accepts runs
            // first.
            box.setChecked(checked);
        }
        idle();
    }

    /**
     * What choosing an entry of a list's dialog does.
     */
    private static void choose(Preference preference, String value) throws Exception {
        android.preference.ListPreference list = (android.preference.ListPreference) preference;
        if (accepts(list, value)) {
            // setValue stores the entry without asking the change listener, so a rejected value
            // leaves the old one in place.
            list.setValue(value);
        }
        idle();
    }
}
