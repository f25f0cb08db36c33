package com.selsatia.giza;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

import twitter4j.SavedSearch;
import twitter4j.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22: search tweets and people from the menu, suggestions while typing, history and saved searches.
 */
public class SearchJobsTest extends JobTestCase {

    @Test
    public void searchFindsTweetsAndPeopleAndKeepsHistory() throws Exception {
        MainActivity main = startAs("alice");
        // The toolbar's action says what it does.
        assertNotNull(findExact(main.findViewById(R.id.toolbar), main.getString(R.string.action_search)));
        shadowOf(main).clickMenuItem(R.id.action_search);
        idle();
        // An empty query shows the history, here the saved search fetched from the server.
        waitForText(main, "#giza");

        // The box shows open in the action bar.
        assertFalse(searchView(main).isIconified());
        searchView(main).setQuery("", true);
        searchView(main).setQuery("carol", true);
        waitForText(main, "@erin @carol count me in!");
        ((TabLayout) shownFragment(main).getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitForText(main, "Photographer.");
        searchView(main).setQuery("carol", true);
        assertEquals(1, DatabaseUtils.queryNumEntries(userDb(), "search", "query = ?", new String[]{"carol"}));
        assertEquals(2, DatabaseUtils.queryNumEntries(userDb(), "search"));

        // Save, then remove, through the menu.
        Twitter alice = twitterOf("alice");
        shadowOf(main).clickMenuItem(R.id.action_save_search);
        waitFor(savedCarol(alice, 1));
        // The item turns into "remove" once the app has the answer.
        letTasksFinish();
        shadowOf(main).clickMenuItem(R.id.action_save_search);
        waitFor(savedCarol(alice, 0));

        // Removing dropped its history row; a new search stores it again and the history shows it.
        searchView(main).setQuery("carol", true);
        shadowOf(main).clickMenuItem(R.id.action_search);
        idle();
        waitForText(main, "carol");
        // Saving the empty query sends nothing.
        shadowOf(main).clickMenuItem(R.id.action_save_search);
        idle();
        assertEquals(1, alice.getSavedSearches().size());
    }

    @Test
    public void typingSuggestsFromHistoryAndUsersFromTwoLetters() throws Exception {
        MainActivity main = startAs("alice");
        waitForText(main, "Trying out the new giza client");
        shadowOf(main).clickMenuItem(R.id.action_search);
        idle();
        waitForText(main, "#giza");
        final SearchView search = searchView(main);
        search.setQuery("c", false);
        idle();
        assertEquals(0, search.getSuggestionsAdapter().getCount());
        search.setQuery("ca", false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.getSuggestionsAdapter().getCount() > 0;
            }
        });
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        suggestions.moveToFirst();
        assertEquals("Carol Clark", suggestions.getString(suggestions.getColumnIndex("title")));
        // The row under the box is readable: its text stands out from its own background.
        View row = search.getSuggestionsAdapter().getView(0, null, new ListView(main));
        int text = ((TextView) row.findViewById(R.id.search_title)).getCurrentTextColor();
        assertTrue(Math.abs(Color.luminance(text) - Color.luminance(((ColorDrawable) row.getBackground()).getColor())) > 0.5);
        search.setQuery("#gi", false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor c = search.getSuggestionsAdapter().getCursor();
                return c != null && c.moveToFirst() && "#giza".equals(c.getString(c.getColumnIndex("title")));
            }
        });
    }

    private static SearchView searchView(MainActivity main) {
        return (SearchView) main.getSupportActionBar().getCustomView().findViewById(R.id.search);
    }

    private static Callable<Boolean> savedCarol(final Twitter twitter, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int found = 0;
                for (SavedSearch saved : twitter.getSavedSearches()) {
                    found += saved.getQuery().equals("carol") ? 1 : 0;
                }
                return found == count;
            }
        };
    }
}
