/*
 * Shows the app's settings from the preferences XML and acts on changes. In onCreate,
 * per-preference listeners keep list summaries showing the chosen entry and reschedule or cancel
 * the background sync alarm. The theme listener stores a derived dark-theme flag and broadcasts a
 * restart. Appearance changes only set needReload, which onStop turns into a reload broadcast.
 * While resumed, the fragment also watches the shared preferences to set or cancel the sync alarm
 * and to start or stop the stream service through the static streamSetting. The navigation drawer
 * stays locked from onResume until onStop.
 */
package com.selsatia.giza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsatia.giza.background.BackgroundSyncReceiver;
import com.selsatia.giza.background.StreamService;
import com.selsatia.giza.tasks.StartStreamTask;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.PreferenceFragmentV4;

import java.util.Calendar;

public class SettingFragment extends PreferenceFragmentV4
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These keys name stored preferences. Those passed to findPreference must match keys in the
     * preferences XML, or the casts that follow fail on null. KEY_COMPACT is also read by
     * RetweeterFragment.
     */
    public static final String KEY_DARK_THEME = "dark_theme";
    public static final String KEY_IMAGE_PREVIEW = "image_preview";
    public static final String KEY_STREAM = "stream";
    public static final String KEY_STREAM_ACTIVITY = "stream_activity";
    public static final String KEY_STREAM_ONLY_WIFI = "stream_only_wifi";
    public static final String KEY_SYNC_IN_BACKGROUND = "sync_in_background";
    public static final String KEY_SYNC_MENTION = "sync_mention";
    public static final String KEY_SYNC_DM = "sync_dm";
    public static final String KEY_SYNC_CONVERSATION = "sync_conversation";
    public static final String KEY_SYNC_FOLLOWER = "sync_follower";
    public static final String KEY_SYNC_RETWEETER = "sync_retweeter";
    public static final String KEY_SYNC_WIFI = "sync_only_wifi";
    public static final String KEY_SYSTEM_NOTIFICATION = "system_notification";
    public static final String KEY_IN_APP_BROWSER = "in_app_browser";
    public static final String KEY_SYNC_INTERVAL = "sync_interval";
    public static final String KEY_BACK_TO_TOP = "back_to_top";
    public static final String KEY_START_REFRESH = "start_refresh";
    public static final String KEY_ALWAYS_VISIBLE = "always_visible";
    public static final String KEY_VIBRATION = "vibration";
    public static final String KEY_FONT_SIZE = "font_size";
    public static final String KEY_LIGHT_FONT = "light_font";
    public static final String KEY_COMPACT = "compact";
    public static final String KEY_HIDE_TAB = "hide_tab";
    public static final String KEY_CIRCULAR_IMAGE = "circular_image";
    public static final String KEY_THEME = "theme";

    /**
     * Used only to find the sync sub-screen, so it stays private.
     */
    private static final String KEY_SCREEN_SYNC = "screen_sync";

    private ActionBar mActionBar;

    /**
     * Set by any change that needs other screens rebuilt; it is read once the fragment stops.
     */
    private boolean needReload = false;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        setHasOptionsMenu(true);

        //screen sync
        PreferenceScreen screenSync = (PreferenceScreen) findPreference(KEY_SCREEN_SYNC);
        screenSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                boolean isDarkTheme = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean(KEY_DARK_THEME, false);

                PreferenceScreen screen = (PreferenceScreen) preference;
                // The nested screen opens as a dialog, whose window background is set here to
                // match the dark or light setting.
                screen.getDialog().getWindow().setBackgroundDrawableResource(
                        isDarkTheme ? R.color.bg_background : R.color.bg_tab);

                // Returning false leaves the click unhandled, so the framework goes on with its
                // default handling.
                return false;
            }
        });

        //sync interval
        final ListPreference syncPreference
                = (ListPreference) findPreference(KEY_SYNC_INTERVAL);
        // The summary shows the label of the stored value, not the raw value.
        syncPreference.setSummary(syncPreference.getEntry());
        syncPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {

                // The value is set by hand first, so getEntry already returns the new label when
                // the summary is updated.
                syncPreference.setValue(value.toString());
                preference.setSummary(syncPreference.getEntry());
                // Interval values are stored as numeric strings; a non-numeric value would throw
                // NumberFormatException here.
                int option = Integer.valueOf(value.toString());
                BackgroundSyncReceiver backgroundSync = new BackgroundSyncReceiver();
                // Interval values below 9 schedule the background sync alarm while background
                // sync is on, as onSharedPreferenceChanged does; otherwise it is cancelled.
                if (option < 9 && PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean(KEY_SYNC_IN_BACKGROUND, false)) {
                    backgroundSync.setAlarm(getActivity());
                } else {
                    backgroundSync.cancelAlarm(getActivity());
                }
                // Returning true accepts the change.
                return true;
            }
        });

        //font size
        final ListPreference fontPreference = (ListPreference) findPreference(KEY_FONT_SIZE);
        fontPreference.setSummary(fontPreference.getEntry());
        fontPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {

                fontPreference.setValue(value.toString());
                preference.setSummary(fontPreference.getEntry());
                // A font size change only marks the screens for reload; nothing is redrawn here.
                needReload = true;
                return true;
            }
        });

        //always visible
        CheckBoxPreference alwaysVisiblePreference = (CheckBoxPreference) findPreference(KEY_ALWAYS_VISIBLE);
        alwaysVisiblePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {

                // Like the other appearance options below, this only marks the screens for reload
                // when settings close.
                needReload = true;
                return true;
            }
        });

        //image preview
        CheckBoxPreference imagePreviewPreference = (CheckBoxPreference) findPreference(KEY_IMAGE_PREVIEW);
        imagePreviewPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                needReload = true;
                return true;
            }
        });

        //theme
        final ListPreference themePreference = (ListPreference) findPreference(KEY_THEME);
        themePreference.setSummary(themePreference.getEntry());
        themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {

                // Setting the value before reading the preferences makes prefs.getString return
                // the newly chosen theme and not the old one.
                themePreference.setValue(value.toString());
                preference.setSummary(themePreference.getEntry());

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The theme is stored as a string, with "1" (light) used when it is missing;
                // values outside 1 to 3 fall to the light default.
                int theme = Integer.valueOf(prefs.getString(KEY_THEME, "1"));
                SharedPreferences.Editor editor = prefs.edit();
                boolean darkTheme;
                switch (theme) {
                    case 1: //light theme
                        darkTheme = false;
                        break;
                    case 2: //dark theme
                        darkTheme = true;
                        break;
                    case 3: //auto - according to current time
                        Calendar calendar = Calendar.getInstance();
                        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                        // 7am - 7pm
                        darkTheme = currentHour < 7 || currentHour > 19;
                        break;
                    default:
                        darkTheme = false;
                }

                editor.putBoolean(KEY_DARK_THEME, darkTheme);
                // apply writes in the background, but the in-memory preferences hold the new flag
                // at once, before the restart broadcast goes out.
                editor.apply();

                // Changing the theme restarts the activity right away instead of waiting for the
                // reload in onStop.
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent("com.selsatia.giza.broadcast.restart"));

                return true;
            }
        });

        //compact timeline
        CheckBoxPreference compactPreference = (CheckBoxPreference) findPreference(KEY_COMPACT);
        compactPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                // Compact mode changes which layout screens inflate, as RetweeterFragment does, so
                // they need to be rebuilt.
                needReload = true;
                return true;
            }
        });

        //light font
        CheckBoxPreference fontFamilyPreference = (CheckBoxPreference) findPreference(KEY_LIGHT_FONT);
        fontFamilyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                needReload = true;
                return true;
            }
        });

        //hide tab bar
        CheckBoxPreference topTabPreference = (CheckBoxPreference) findPreference(KEY_HIDE_TAB);
        topTabPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                needReload = true;
                return true;
            }
        });

        //circular image
        CheckBoxPreference circularPreference = (CheckBoxPreference) findPreference(KEY_CIRCULAR_IMAGE);
        circularPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                needReload = true;
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The settings list layout is inflated without a parent.
        return inflater.inflate(R.layout.settings_list, null);
    }

    @Override
    public void onResume() {

        super.onResume();

        if (mActionBar != null) {
            mActionBar.setTitle(getString(R.string.title_setting));
            mActionBar.setSubtitle("");
            mActionBar.setDisplayShowCustomEnabled(false);
        }

        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockNaviDrawer(true);
        }

        // The listener is registered only while resumed, so changes made elsewhere while paused do
        // not trigger alarms or the stream.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {

        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {

        super.onStop();

        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockNaviDrawer(false);
        }

        if (needReload) {
            // One reload broadcast covers every appearance change made during the visit.
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(new Intent("com.selsatia.giza.broadcast.reload"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Items from the shared options menu that do not apply to settings are hidden.
        GizaHelper.hideMenuItem(menu, R.id.action_search);
        GizaHelper.hideMenuItem(menu, R.id.action_delete_account);
        GizaHelper.hideMenuItem(menu, R.id.action_save);
        GizaHelper.hideMenuItem(menu, R.id.action_change_location);
        GizaHelper.hideMenuItem(menu, R.id.action_list_create);
        GizaHelper.hideMenuItem(menu, R.id.action_list_edit);
        GizaHelper.hideMenuItem(menu, R.id.action_list_reorder);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        //set or cancel the background sync alarm
        if (KEY_SYNC_IN_BACKGROUND.equals(key)) {
            boolean backgroundSync = prefs.getBoolean(key, false);
            // The interval defaults to "4" when it has never been set; the alarm is set only when
            // background sync is on and the interval is below 9, as in the interval listener.
            int option =
                    Integer.valueOf(prefs.getString(KEY_SYNC_INTERVAL, "4"));
            BackgroundSyncReceiver receiver = new BackgroundSyncReceiver();
            if (backgroundSync && option < 9) {
                receiver.setAlarm(getActivity());
            } else {
                receiver.cancelAlarm(getActivity());
            }
        //stream pref change
        } else if (KEY_STREAM.equals(key) || KEY_STREAM_ONLY_WIFI.equals(key)) {
            // The stream defaults to off and wifi-only defaults to on when the keys are missing.
            // Both values are read again, whichever of the two keys changed.
            boolean streamTimeline = prefs.getBoolean(KEY_STREAM, false);
            boolean streamWifi = prefs.getBoolean(KEY_STREAM_ONLY_WIFI, true);
            streamSetting(streamTimeline, streamWifi, getActivity());
        }
    }

    //start or stop the stream service depending on the settings and network state
    public static void streamSetting(boolean streamTimeline, boolean streamWifi, Context context) {
        // With stream on and wifi-only on, only a wifi connection starts the stream. With
        // wifi-only off, wifi or mobile data will do. When no suitable network is connected, a
        // toast is shown and the service is stopped; with stream off, the service is always
        // stopped.
        if (streamTimeline) {
            if (streamWifi) {
                //check network connection
                if (GizaHelper.isNetworkConnected(context, ConnectivityManager.TYPE_WIFI)) {
                    startStream(context);
                } else {
                    GizaHelper.makeToast(R.string.toast_wifi_off, context, R.color.bg_red);
                    GizaHelper.stopStreamService(context);
                }
            } else {
                if (GizaHelper.isNetworkConnected(context, ConnectivityManager.TYPE_WIFI)
                        || GizaHelper.isNetworkConnected(context, ConnectivityManager.TYPE_MOBILE)) {
                    startStream(context);
                } else {
                    GizaHelper.makeToast(R.string.toast_network_off, context, R.color.bg_red);
                    GizaHelper.stopStreamService(context);
                }
            }
        } else {
            GizaHelper.stopStreamService(context);
        }
    }

    private static void startStream(Context context) {
        // The start task runs only when StreamService reports the stream off, so calling this
        // while streaming does not start a second one.
        if (StreamService.isStreamOff()) {
            new StartStreamTask(context).execute();
        }
    }
}
