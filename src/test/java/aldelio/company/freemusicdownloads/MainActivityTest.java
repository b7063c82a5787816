/*
 * Checks with Robolectric that a freshly set up MainActivity shows the search fragment, its query
 * box, its results list and the seek bar.
 */
package aldelio.company.freemusicdownloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import aldelio.company.freemusicdownloads.fragments.SearchFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheSearchScreen() {
        // setup() drives the lifecycle up to resumed, so the search fragment added in onCreate is
        // in place before the assertions run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SearchFragment.NAME));
        assertNotNull((SearchView) activity.findViewById(R.id.searchViewText));
        ListView results = (ListView) activity.findViewById(R.id.list_view_search_results);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekBarSongProgress).getVisibility());
    }
}
