/*
 * Shows a searchable list of names together with their name-day dates. onCreate builds the whole
 * list once with prepareNamedayDateList and hands it to SearchNamedayListAdapter, then filters
 * that adapter on every change of the query text.
 */
package sk.obdelio.app.kalendarpl;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.data.KalendarDataMenaPL;
import sk.obdelio.app.kalendarpl.data.KalendarDataMenaPLNormalized;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

public class SearchNamedayActivity extends AppCompatActivity 
{
	ListView listView; 
	SearchView searchView;
	SearchNamedayListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView, so the inflated views and the attribute
		// resolved below use it.
		setTheme(ProUtils.getApplicationTheme(getApplicationContext()));
		setContentView(R.layout.activity_search_nameday);
		
		searchView = findViewById(R.id.search_view);
		TypedValue outValue = new TypedValue();
		// The background is replaced only when the theme defines drawableSearchViewLine.
		if(getTheme().resolveAttribute(R.attr.drawableSearchViewLine, outValue, true)) 
			searchView.setBackground(getResources().getDrawable(outValue.resourceId, getTheme()));
		searchView.setActivated(true);
	    
	    searchView.setQueryHint(getResources().getString(R.string.search_nameday_hint));
	    searchView.onActionViewExpanded();
	    searchView.setIconified(false);
	    searchView.clearFocus();
	    
	    listView = findViewById(R.id.list_view);
	    
	    adapter = new SearchNamedayListAdapter(this, R.layout.search_nameday_list_item, prepareNamedayDateList());
	    listView.setAdapter(adapter);
	    
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	    	
            @Override
            public boolean onQueryTextChange(String newText) 
            {
            	adapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) 
            {
                return false;
            }
        });
	}
	
	List<SearchNamedayListAdapter.NamedayDate> prepareNamedayDateList()
	{
		List<SearchNamedayListAdapter.NamedayDate> namedays = new ArrayList<SearchNamedayListAdapter.NamedayDate>();
		
		String[] KalendarDataMenaPL_mena_nesklonovane = KalendarDataMenaPL.mena_nesklonovane;
		String[] KalendarDataMenaPLNormalized_mena_nesklonovane_normalized = KalendarDataMenaPLNormalized.mena_nesklonovane_normalized;
		
		// month is zero-based and day one-based. Each array index stands for one consecutive day,
		// starting at the first day of month 0.
		int month = 0,
			day = 1;
		for(int i = 0; i<KalendarDataMenaPL_mena_nesklonovane.length; i++)
		{
			String meno = KalendarDataMenaPL_mena_nesklonovane[i];
			String menoNormalized = KalendarDataMenaPLNormalized_mena_nesklonovane_normalized[i];
			// Blank entries add no names but still advance the date below, which keeps the index
			// and the day aligned.
			if(meno.trim().length()!=0)
			{
				String[] menaSplit = meno.split(",");
				// The normalized array runs parallel to the plain one, so each name at position j
				// is paired with the normalized name at the same position.
				String[] menoNormalizedSplit = menoNormalized.split(",");
				for(int j = 0; j<menaSplit.length; j++)
					namedays.add(new SearchNamedayListAdapter.NamedayDate(menaSplit[j].trim(), menoNormalizedSplit[j].trim(), KalendarDataLanguageSpecific.getDateTextWithoutYear(day, month)));
			}
			day++;
			// After day daysOfMonths[0], the date rolls over to day 1 of month 1.
			if(day>KalendarData.daysOfMonths[month])
			{
				month++;
				day = 1;
			}
		}
		return namedays;
	}
}
