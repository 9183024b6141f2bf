/*
 * Builds and renders the choices for how a monthly repeating event recurs, worked out from the
 * date the user selected. fillInItems clears and refills the list that is shared with the
 * ArrayAdapter base. It always adds a day-of-month option, and adds an Nth-weekday option and a
 * last-weekday option only when the date qualifies. Both spinner views come from getCustomView,
 * which inflates a new TextView on each call and tags it with the item's interval type.
 */
package sk.obdelio.app.kalendarpl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import sk.obdelio.app.kalendarpl.data.SpinnerMonthlyIntervalTypeItem;
import sk.obdelio.app.kalendarpl.data.Udalost;

public class MonthlyIntervalTypeSpinnerAdapter extends ArrayAdapter<SpinnerMonthlyIntervalTypeItem>
{
	private Context context;
    private ArrayList<SpinnerMonthlyIntervalTypeItem> spinnerItems;
    SpinnerMonthlyIntervalTypeItem spinnerItem = null;
    LayoutInflater inflater;
    
    public MonthlyIntervalTypeSpinnerAdapter(Context context, int textViewResourceId, 
    											ArrayList<SpinnerMonthlyIntervalTypeItem> objects)
    {
        super(context, textViewResourceId, objects);
        this.context = context;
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
        // Padding is cleared only for the collapsed spinner view; drop-down rows keep the layout's
        // padding.
        v.setPadding(0, 0, 0, 0);
        return v;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) 
    {
        // Inflating the layout for the custom Spinner
        TextView textView = (TextView) inflater.inflate(R.layout.spinner_item_text, parent, false);
        spinnerItem = spinnerItems.get(position);
        textView.setText(spinnerItem.text);
        // The interval type travels with the rendered row as its tag, apart from the localized
        // text.
        textView.setTag(spinnerItem.intervalType);

        // Returning the created textView
        return textView;
    }
    
    /**
     * Sentinel week number for the last occurrence of a weekday in the month, outside the 1 to 4
     * range that createTextForWeekSerialNumber also handles.
     */
    final static int LAST_WEEK = -1;

    public void fillInItems(Calendar calSelected)
	{
		// Mutates the list the adapter was built with, so the adapter sees the new items through
		// the same reference.
		spinnerItems.clear();
		
        String dayOfMonthText = createTextForDayOfMonth(calSelected.get(Calendar.DAY_OF_MONTH));
        spinnerItems.add(new SpinnerMonthlyIntervalTypeItem(Udalost.MonthlyIntervalType.DAY_OF_MONTH, dayOfMonthText));
        // A fifth occurrence is never offered: the 29th gives DAY_OF_WEEK_IN_MONTH 5 and is
        // skipped, while the 22nd gives 4 and is added.
        if(calSelected.get(Calendar.DAY_OF_WEEK_IN_MONTH)<5)
        {
            String dayOfWeekText = createTextForWeekSerialNumber(this.context,
            													calSelected.get(Calendar.DAY_OF_WEEK_IN_MONTH), 
            													calSelected.get(Calendar.DAY_OF_WEEK), true);
            spinnerItems.add(new SpinnerMonthlyIntervalTypeItem(Udalost.MonthlyIntervalType.WEEK_SERIAL_NUMBER, dayOfWeekText));
        }
        int daysInMonth = calSelected.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Any day in the final seven days of the month is the last occurrence of its weekday. In a
        // 31-day month the threshold is 25, so the 25th adds both the fourth-weekday and
        // last-weekday options, and the 29th adds only the last-weekday one.
        int lastFullWeekFromDay = daysInMonth - 6;
        if(calSelected.get(Calendar.DAY_OF_MONTH)>=lastFullWeekFromDay)
        {
            String lastWeekText = createTextForWeekSerialNumber(this.context, LAST_WEEK, calSelected.get(Calendar.DAY_OF_WEEK), true);
            spinnerItems.add(new SpinnerMonthlyIntervalTypeItem(Udalost.MonthlyIntervalType.LAST_WEEK, lastWeekText));
        }
	}
    
    private String createTextForDayOfMonth(int dayOfMonth)
    {
    	return context.getString(R.string.always_day_of_month, dayOfMonth);
    }
    
	public static String createTextForWeekSerialNumber(final Context context,
														int weekSerialNumber,
														int dayOfWeek,
														boolean includesPrepositionPre)
	{
		// Week numbers other than LAST_WEEK and 1 to 4 leave this text empty, and so does an
		// unknown day constant for the day text. Both are still formatted into the result.
		String weekSerialNumberText = "";
		if(weekSerialNumber == LAST_WEEK)
			weekSerialNumberText = context.getString(R.string.pl_last_plural);
		else
		{
			switch(weekSerialNumber)
			{
				case 1: weekSerialNumberText = context.getString(R.string.pl_first_plural);
						break;
				case 2: weekSerialNumberText = context.getString(R.string.pl_second_plural);
						break;
				case 3: weekSerialNumberText = context.getString(R.string.pl_third_plural);
						break;
				case 4: weekSerialNumberText = context.getString(R.string.pl_fourth_plural);
						break;
			}
		}
		String dayOfWeekText = "";
		switch(dayOfWeek)
		{
			case Calendar.SUNDAY: dayOfWeekText = context.getString(R.string.pl_sunday_plural); 
					break;
			case Calendar.MONDAY: dayOfWeekText = context.getString(R.string.pl_monday_plural); 
					break;
			case Calendar.TUESDAY: dayOfWeekText = context.getString(R.string.pl_tuesday_plural); 
					break;
			case Calendar.WEDNESDAY: dayOfWeekText = context.getString(R.string.pl_wednesday_plural); 
					break;
			case Calendar.THURSDAY: dayOfWeekText = context.getString(R.string.pl_thursday_plural); 
					break;
			case Calendar.FRIDAY: dayOfWeekText = context.getString(R.string.pl_friday_plural); 
					break;
			case Calendar.SATURDAY: dayOfWeekText = context.getString(R.string.pl_saturday_plural); 
					break;
		}
		return context.getString(R.string.always_week_serial_number, weekSerialNumberText, dayOfWeekText);
	}
}
