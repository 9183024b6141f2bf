/*
 * Renders the repeat-type choices of a spinner from a list of SpinnerRepeatingItem. The collapsed
 * view and the drop-down rows both come from getCustomView, which inflates a new TextView on each
 * call, shows the item's string resource and stores its typOpakovania value as the view tag.
 */
package sk.obdelio.app.kalendarpl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sk.obdelio.app.kalendarpl.data.SpinnerRepeatingItem;

public class RepeatingSpinnerAdapter extends ArrayAdapter<SpinnerRepeatingItem>
{
    private ArrayList<SpinnerRepeatingItem> spinnerItems;
    SpinnerRepeatingItem spinnerItem = null;
    LayoutInflater inflater;
    
    public RepeatingSpinnerAdapter(Context context, int textViewResourceId, 
    											ArrayList<SpinnerRepeatingItem> objects)
    {
        super(context, textViewResourceId, objects);
        this.spinnerItems = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View v = getCustomView(position, convertView, parent);
        // Only the collapsed view has its padding cleared; drop-down rows keep the layout's
        // padding.
        v.setPadding(0, 0, 0, 0);
        return v;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) 
    {
        // Inflating the layout for the custom Spinner
        TextView textView = (TextView) inflater.inflate(R.layout.spinner_item_text, parent, false);
        spinnerItem = spinnerItems.get(position);
        // resId is a string resource id, so setText resolves it through the view's resources.
        textView.setText(spinnerItem.resId);
        textView.setTag(spinnerItem.typOpakovania);

        // Returning the created textView
        return textView;
    }
}
