/*
 * Spinner adapter that shows each SpinnerIntervalItem as a text view built from spinner_item_text.
 * The text comes from the item's string resource, and the item's interval becomes the view's tag,
 * so a selected view carries its interval value. The closed spinner and its dropdown both go
 * through getCustomView; the closed view additionally has its padding zeroed.
 */
package sk.obdelio.app.kalendarpl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sk.obdelio.app.kalendarpl.data.SpinnerIntervalItem;

public class IntervalSpinnerAdapter extends ArrayAdapter<SpinnerIntervalItem>
{
	private ArrayList<SpinnerIntervalItem> spinnerItems;
    SpinnerIntervalItem spinnerItem = null;
    LayoutInflater inflater;
	
	public IntervalSpinnerAdapter(Context context, int textViewResourceId, ArrayList<SpinnerIntervalItem> spinnerItems) 
	{
		super(context, textViewResourceId, spinnerItems);
		this.spinnerItems = spinnerItems;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	@Override 
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
    	return getCustomView(position, convertView, parent);
    }
	
	@Override
    public View getView(int pos, View convertView, ViewGroup parent) 
	{
		View v = getCustomView(pos, convertView, parent);
		v.setPadding(0, 0, 0, 0);
        return v;
    }
	
	public View getCustomView(int position, View convertView, ViewGroup parent) 
	{
		// Inflates a new view on every call instead of reusing convertView; spinnerItem holds only
		// the item bound last.
		TextView v = (TextView) inflater.inflate(R.layout.spinner_item_text, parent, false);	
		spinnerItem = spinnerItems.get(position);
		v.setText(spinnerItem.resId);
		v.setTag(spinnerItem.interval);
	    return v;	
	}
}
