package com.selsatia.giza.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A support Fragment that hosts a framework preference screen, the way the framework
 * PreferenceFragment does for framework fragments. The screen is bound to the ListView with id
 * android.R.id.list in the subclass's view, and its values are the default shared preferences.
 * <p>
 * The PreferenceManager calls needed here are hidden in the SDK, so they are made through
 * reflection. The manager is built with the Activity, which nested PreferenceScreens need to open
 * their dialogs.
 */
public class PreferenceFragmentV4 extends Fragment {

    private static final String PREFERENCES_TAG = "android:preferences";
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;

    /**
     * Inflates the preferences in the XML resource into the screen, adding to any already there.
     * Works from onCreate on, before the view exists.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = (PreferenceScreen) callManager("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, mPreferenceScreen);
        callManager("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        mPreferenceScreen = screen;
        // Added after the view exists, the list is bound again at once.
        bindPreferences();
    }

    /**
     * The preference with this key, or null when there is none or no screen yet.
     */
    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    /**
     * The root screen; its getSharedPreferences() are the default shared preferences.
     */
    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
        // Restores nested screens and dialogs that were open, as the framework fragment does.
        if (savedInstanceState != null && mPreferenceScreen != null) {
            Bundle container = savedInstanceState.getBundle(PREFERENCES_TAG);
            if (container != null) {
                mPreferenceScreen.restoreHierarchyState(container);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPreferenceScreen != null) {
            Bundle container = new Bundle();
            mPreferenceScreen.saveHierarchyState(container);
            outState.putBundle(PREFERENCES_TAG, container);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPreferenceManager != null) {
            callManager("dispatchActivityStop", new Class<?>[0]);
        }
    }

    @Override
    public void onDestroyView() {
        // Lets go of the old list, whose adapter observer would otherwise keep it alive.
        ListView list = getListView();
        if (list != null) {
            list.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses nested screens and preference dialogs that are still showing.
        if (mPreferenceManager != null) {
            callManager("dispatchActivityDestroy", new Class<?>[0]);
        }
    }

    private ListView getListView() {
        View root = getView();
        View list = root == null ? null : root.findViewById(android.R.id.list);
        return list instanceof ListView ? (ListView) list : null;
    }

    private void bindPreferences() {
        ListView list = getListView();
        if (list != null && mPreferenceScreen != null) {
            mPreferenceScreen.bind(list);
        }
    }

    /**
     * Calls a PreferenceManager method by reflection, building the manager first if needed.
     * Runtime exceptions thrown by the method, such as inflation errors, pass through unchanged.
     */
    private Object callManager(String name, Class<?>[] types, Object... args) {
        try {
            if (mPreferenceManager == null) {
                Constructor<PreferenceManager> constructor =
                        PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
                constructor.setAccessible(true);
                mPreferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
            }
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(mPreferenceManager, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException("PreferenceManager." + name, e.getCause());
        } catch (NoSuchMethodException | IllegalAccessException
                | java.lang.InstantiationException e) {
            // Listed one by one, since ReflectiveOperationException only exists from API 19. The
            // last is named in full because Fragment has an InstantiationException of its own.
            throw new IllegalStateException("PreferenceManager." + name, e);
        }
    }
}
