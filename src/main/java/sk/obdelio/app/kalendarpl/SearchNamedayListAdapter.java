/*
 * Lists nameday entries, each a display name, a normalized name and a date string, and narrows
 * them by prefix as the user types. The full list stays in mStringFilterList and the shown entries
 * in mData. ValueFilter builds a subset on a worker thread and publishes it by replacing mData and
 * calling notifyDataSetChanged. getCount, getItem and getView all read mData, so the list given to
 * the ArrayAdapter superclass does not drive the display.
 */
package sk.obdelio.app.kalendarpl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;

public class SearchNamedayListAdapter extends ArrayAdapter {
    private Context mContext;

    private LayoutInflater inflater;
    /**
     * Starts as the same list object as mStringFilterList and is replaced after each filter pass.
     */
    List<NamedayDate> mData;
    List<NamedayDate> mStringFilterList;
    ValueFilter valueFilter;

    private class ValueFilter extends Filter {

        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query restores the full list instead of filtering it.
            if(constraint != null && constraint.length()>0){
                // The query is lowercased and normalized so it can be compared with
                // nameNormalized, which must already be stored in that same form for anything to
                // match.
                constraint= KalendarDataLanguageSpecific.normalize(constraint.toString().toLowerCase());
                ArrayList<NamedayDate> filterList=new ArrayList<NamedayDate>();
                for(int i=0;i<mStringFilterList.size();i++){
                    // This is a plain prefix match, so "an" matches "anna" but not "hanna".
                    if(mStringFilterList.get(i).nameNormalized
                            .startsWith(constraint.toString())){
                        filterList.add(mStringFilterList.get(i));
                    }
                }
                results.count=filterList.size();
                results.values=filterList;
            }else{
                results.count=mStringFilterList.size();
                results.values=mStringFilterList;
            }
            return results;
        }


        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            mData=(List<NamedayDate>)results.values;
            notifyDataSetChanged();
        }
    }


    public static class NamedayDate {

        /**
         * Only nameNormalized is used for matching; name and date are just shown.
         */
        NamedayDate( String name, String nameNormalized,String date) {
            this.name = name;
            this.nameNormalized = nameNormalized;
            this.date = date;
        }

        String name;
        String nameNormalized;
        String date;
    }

    public SearchNamedayListAdapter(Context context, int resource, List<NamedayDate> objects) {
        super(context, resource, objects);
        this.mContext = context;
        mData = objects;
        mStringFilterList=objects;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public NamedayDate getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current filtered list, so it changes whenever the filter
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is offered, and search_nameday_list_item is inflated
        // only otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.search_nameday_list_item, parent, false);
        }

        // Get the current record.
        NamedayDate currentItem = mData.get(position);

        ((TextView) convertView.findViewById(R.id.foundName)).setText(currentItem.name);
        ((TextView) convertView.findViewById(R.id.foundDate)).setText(currentItem.date);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // The filter is created once, on first use, and reused for every later query.
        if(valueFilter==null) {

            valueFilter=new ValueFilter();
        }
        return valueFilter;
    }
}
