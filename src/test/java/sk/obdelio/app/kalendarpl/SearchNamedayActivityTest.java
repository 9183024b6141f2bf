package sk.obdelio.app.kalendarpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchNamedayActivityTest {

    @Test
    public void typedNameListsTheNamesStartingWithItAndTheirDates() {
        SearchNamedayActivity activity = Robolectric.buildActivity(SearchNamedayActivity.class).setup().get();
        SearchView searchView = activity.findViewById(R.id.search_view);
        ListView listView = activity.findViewById(R.id.list_view);

        // A lowercase prefix matches the capitalized name, and a name with two dates gives two
        // rows in calendar order.
        assertEquals(Arrays.asList("Kazimierz 4 marca", "Kazimierz 22 marca"), search(searchView, listView, "kaz"));

        // with or without diacritics the same names are found
        List<String> withDiacritics = search(searchView, listView, "Bogusław");
        assertFalse(withDiacritics.isEmpty());
        assertTrue(withDiacritics.contains("Bogusław 13 stycznia"));
        for (String row : withDiacritics) {
            assertTrue(row, row.startsWith("Bogusław"));
        }
        // Compares the whole list, so the plain-ASCII spelling must give the same rows in the same
        // order as the spelling with diacritics.
        assertEquals(withDiacritics, search(searchView, listView, "boguslaw"));

        // A prefix that no name starts with leaves the list empty rather than failing.
        assertTrue(search(searchView, listView, "qx").isEmpty());

        // the last day of the year has its main name spelled as elsewhere
        assertTrue(search(searchView, listView, "sylwester").contains("Sylwester 31 grudnia"));
    }

    /** Types the text into the screen's search field and returns the listed rows as "name date". */
    private static List<String> search(SearchView searchView, ListView listView, String text) {
        // The rows are read from the adapter, so the query's filtering has to finish before this
        // returns; `false` only fills the field and does not submit it.
        searchView.setQuery(text, false);
        // the adapter filters on the Filter's own thread and publishes on the main thread
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so no recycled view carries
            // text from an earlier query.
            View row = listView.getAdapter().getView(i, null, listView);
            rows.add(((TextView) row.findViewById(R.id.foundName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.foundDate)).getText());
        }
        return rows;
    }
}
