package com.selsatia.giza;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.support.design.widget.TabLayout;

import com.selsatia.giza.twitter.TwitterRest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23: trends by the place chosen in Discover, and suggested users by category.
 * A tall screen shows every trend row.
 */
@Config(qualifiers = "h1500dp")
public class DiscoverJobsTest extends JobTestCase {

    @Test
    public void trendsFollowTheChosenPlaceAndOpenSearch() throws Exception {
        final MainActivity main = startAs("alice");
        main.findViewById(R.id.drawer_discover).performClick();
        idle();
        waitForText(main, "#FridayFeeling");
        waitForText(main, "Trends / Worldwide");

        // A trend opens its search; Back returns to the trends.
        findExact(main.getWindow().getDecorView(), "Pyramids").performClick();
        idle();
        assertEquals(SearchTabsFragment.class, shownFragment(main).getClass());
        waitForText(main, "Sunset over the pyramids today");
        // The search it opens with is kept in the history, as a typed one is.
        assertEquals(1, DatabaseUtils.queryNumEntries(userDb(), "search", "query = ?", new String[]{"Pyramids"}));
        settle();
        main.onBackPressed();
        idle();
        waitForText(main, "#FridayFeeling");

        shadowOf(main).clickMenuItem(R.id.action_change_location);
        // An empty filter lists the countries only.
        waitForText(main, "Egypt");
        assertNull(findText(main.getWindow().getDecorView(), "Cairo"));
        findExact(main.getWindow().getDecorView(), "Egypt").performClick();
        waitForText(main, "#Cairo");
        waitForText(main, "Trends / Egypt");
        assertNull(findText(main.getWindow().getDecorView(), "#FridayFeeling"));

        // Search fetches trends for its suggestions; Discover still shows the chosen place's.
        final SharedPreferences discover = context.getSharedPreferences(
                "discover_fragment" + TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE);
        final long fetched = discover.getLong("trend_update_time", 0) - TimeUnit.MINUTES.toMillis(6);
        // Six minutes later, search refreshes the trends.
        discover.edit().putLong("trend_update_time", fetched).commit();
        shadowOf(main).clickMenuItem(R.id.action_search);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return discover.getLong("trend_update_time", 0) != fetched;
            }
        });
        settle();
        main.onBackPressed();
        idle();
        waitForText(main, "#Cairo");
        assertNull(findText(main.getWindow().getDecorView(), "#FridayFeeling"));
    }

    @Test
    public void usersTabListsSuggestedUsersByCategory() throws Exception {
        MainActivity main = startAs("alice");
        main.findViewById(R.id.drawer_discover).performClick();
        idle();
        ((TabLayout) shownFragment(main).getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitForText(main, "technology");
        findExact(main.getWindow().getDecorView(), "music").performClick();
        waitForText(main, "Music and lunch.");
        waitForText(main, "Photographer.");
        assertNull(findText(main.getWindow().getDecorView(), "Android developer."));
        tapRow(main, "Music and lunch.");
        waitForText(main, "@erin");
        assertEquals(UserFragment.class, shownFragment(main).getClass());
    }
}
