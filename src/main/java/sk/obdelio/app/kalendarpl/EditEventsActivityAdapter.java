/*
 * Binds a list of Udalost events to editable rows, each showing the event text, alarm time, note,
 * repeat label and a checkbox that marks the event instance for deletion. getView reuses rows
 * through ViewHolder. Checked instance ids live in the adapter's markedEvents set, not in the row
 * views. The checkbox listener adds or removes the id kept in the checkbox tag, and every bind
 * restores the checked state from the set, so marks survive row recycling. Two private helpers
 * build repeat descriptions from the repeat type and the user-defined interval. Counts of 2–4 and
 * of 5 or more pick different word forms.
 */
package sk.obdelio.app.kalendarpl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.SpinnerRepeatingItem;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.Udalost.MonthlyIntervalType;
import sk.obdelio.app.kalendarpl.data.VlastneOpakovanie;

public class EditEventsActivityAdapter extends ArrayAdapter
{
	private static final String TAG = "EditEventsActivityAdapter";
    /**
     * Must be an Activity, because getView casts it to obtain the layout inflater.
     */
    Context context; 
    int layoutResourceId;    
    /**
     * The same list handed to super, cast to ArrayList; passing a List of another class fails this
     * cast.
     */
    ArrayList<Udalost> data = null;
    /**
     * Shared field that getView overwrites on every bind, so it holds the event of the row bound
     * last; the repeat helpers read it too.
     */
    Udalost udalost = null;
    /**
     * The day the list is shown for; it gives the alarm time and the date from which the monthly
     * weekday wording is derived.
     */
    DenMesiacRok dmr = null;
    /**
     * Instance ids the user has checked; being a set, checking the same instance twice keeps one
     * entry.
     */
    HashSet<Long> markedEvents = new HashSet<Long>();
        
    public EditEventsActivityAdapter(Context context, int layoutResourceId, List objects, DenMesiacRok newDmr) 
    {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = (ArrayList) objects;
        this.dmr = newDmr;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View row = convertView;
        ViewHolder holder = null;
        
        // Only a freshly inflated row looks up its child views and gets a listener. The listener
        // reads the instance id from the checkbox tag at click time, so one listener stays correct
        // for whatever event a recycled row currently shows.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ViewHolder();
            holder.textEvent = row.findViewById(R.id.textEvent);
            holder.textAlarm = row.findViewById(R.id.textAlarm);
            holder.textRepeating = row.findViewById(R.id.textRepeating);
            holder.imageViewNote = row.findViewById(R.id.imageViewNote);
            holder.textNote = row.findViewById(R.id.textNote);
            
            holder.checkBox = row.findViewById(R.id.checkBoxDeleteEvent);
            //Set the listener that will look for a change in checkbox state.
    		holder.checkBox.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {

    	        	CheckBox cb = (CheckBox) v;
    	        	// getView stores udalost.instanceId as the tag, a long autoboxed to Long, so
    	        	// this unboxing cast holds.
    	        	long instanceId = (Long) v.getTag();

    	        	if(cb.isChecked())
    	        	{
    	        		markedEvents.add(instanceId);
    	        	}
    	        	else
    	        	{
    	        		markedEvents.remove(instanceId);
    	        	}
    	        }
    		});
    		        
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }
        
        udalost = data.get(position);
        holder.eventId = udalost.eventId;
        holder.instanceId = udalost.instanceId;
        holder.textEvent.setText(udalost.getFormatedString(context));
        // Events without an alarm show the placeholder "--:--" instead of a time.
        holder.textAlarm.setText((udalost.upozornenie ? udalost.getCasUpozornenia(dmr) : "--:--") );
        holder.textNote.setText((udalost.poznamka == null ? "" : udalost.poznamka) );
        
        // The note icon shows only for a non-null, non-empty note. Both branches set visibility,
        // because a recycled row would otherwise keep the previous event's icon state.
        if( udalost.poznamka != null && udalost.poznamka.length() > 0 )
        { 
        	holder.imageViewNote.setVisibility(View.VISIBLE);
        }
        else
        {
        	holder.imageViewNote.setVisibility(View.GONE);
        }
        
    	//Set the tag so we can get the instance id that this checkbox represents 
    	holder.checkBox.setTag(udalost.instanceId);
    	// The checked state is set on every bind, since a recycled checkbox keeps its old state.
    	// setChecked does not fire the click listener, so markedEvents is not changed here. The
    	// loop amounts to markedEvents.contains(udalost.instanceId).
    	boolean found = false;
		for(long instanceId : markedEvents)
		{
			if(instanceId == udalost.instanceId)
			{
				found = true;
				break;
			}
		}
    	holder.checkBox.setChecked(found);
        
        holder.textRepeating.setText(SpinnerRepeatingItem.getText(udalost.opakovanie));
        
        return row;
    }
    
    /**
     * Caches one row's child views so they are looked up once per inflation; eventId and
     * instanceId record the event currently bound to the row.
     */
    public static class ViewHolder
    {
        public TextView textAlarm;
        public TextView textEvent;
        public ImageView imageViewNote;
        public TextView textNote;
        public TextView textRepeating;
        public long eventId;
        public long instanceId;
        public CheckBox checkBox;
    }
    
    /**
     * Maps each fixed repeat type to its localized label and delegates the user-defined type to
     * the helper below; a type without a case yields null.
     */
    private String generateRepeatingString(Udalost udalost)
    {
    	String repeatingString;
    	
    	
        Resources res = context.getResources();
        
        switch(this.udalost.opakovanie)
        {
            case REPEAT_NEVER:
                repeatingString = res.getString(R.string.repeatNever);
                break;
            case REPEAT_DAILY:
                repeatingString = res.getString(R.string.repeatEveryDay);
                break;
            case REPEAT_WEEKLY:
                repeatingString = res.getString(R.string.repeatEveryWeek);
                break;
            case REPEAT_EVERY_2_WEEKS:
                repeatingString = res.getString(R.string.repeatEvery2Weeks);
                break;
			case REPEAT_MONTHLY:
            	repeatingString = context.getResources().getString(R.string.repeatEveryMonth);
                break;
			case REPEAT_YEARLY:
				repeatingString = context.getResources().getString(R.string.repeatEveryYear);
				break;
			case REPEAT_USER_DEFINED:
				repeatingString = generateUserDefinedRepeatingString(udalost);
				break;
            default:
                repeatingString = null;
        }
        
        return repeatingString;
    }
    
    /**
     * Returns null unless the repeat type is user-defined. Each interval picks its form by count:
     * 1 gives the single phrase, 2–4 the accusative plural with the "2" unit form, and any other
     * count the local plural with the "5" unit form. For example, a daily count of 3 gives
     * accusative text + " 3 " + intervalDay2, and a count of 7 uses intervalDay5.
     */
    private String generateUserDefinedRepeatingString(Udalost udalost)
    {
    	if(this.udalost.opakovanie != Udalost.TypOpakovania.REPEAT_USER_DEFINED)
		{
			return null;
		}
		
		switch (udalost.vlastneOpakovanie.interval) 
		{
		    case DAILY:
		    	if(udalost.vlastneOpakovanie.intervalCount == 1)
		    	{
		    		return context.getResources().getString(R.string.repeatEveryDay);
		    	}
		    	else if(udalost.vlastneOpakovanie.intervalCount > 1 && udalost.vlastneOpakovanie.intervalCount < 5)
		    	{
		    		return context.getResources().getString(R.string.sk_every_masculine_plural_accusative) + " " +
		    				udalost.vlastneOpakovanie.intervalCount + " " +
		    				context.getResources().getString(R.string.intervalDay2);
		    	}
		    	else
		    	{
		    		return context.getResources().getString(R.string.sk_every_masculine_plural_local) + " " +
	    				udalost.vlastneOpakovanie.intervalCount + " " +
	    				context.getResources().getString(R.string.intervalDay5);
		    	}
		    case WEEKLY:
		    	String eventDisplayText = null;
		    	
		    	if(udalost.vlastneOpakovanie.intervalCount == 1)
		    	{
		    		eventDisplayText = context.getResources().getString(R.string.repeatEveryWeek);
		    	}
		    	else if(udalost.vlastneOpakovanie.intervalCount > 1 && udalost.vlastneOpakovanie.intervalCount < 5)
		    	{
		    		eventDisplayText = context.getResources().getString(R.string.sk_every_masculine_plural_accusative) + " " +
		    				udalost.vlastneOpakovanie.intervalCount + " " +
		    				context.getResources().getString(R.string.intervalWeek2);
		    	}
		    	else
		    	{
		    		eventDisplayText = context.getResources().getString(R.string.sk_every_masculine_plural_local) + " " +
	    				udalost.vlastneOpakovanie.intervalCount + " " +
	    				context.getResources().getString(R.string.intervalWeek5);
		    	}
		    	
		    	// The weekday list is appended only when more than one day is selected. For
		    	// example, days 0 and 2 add " (" + in + " " + name0 + ", " + name2 + ")". The loop
		    	// reads indices 0–6, so selectedDaysOfWeek needs at least seven entries.
		    	if(VlastneOpakovanie.calculateNumberOfDaysSelectedInWeek(udalost) > 1)
		    	{
		    		boolean[] selectedDaysOfWeek = udalost.vlastneOpakovanie.selectedDaysOfWeek;
		    		
		    		eventDisplayText += " (" + context.getResources().getString(R.string.in) + " ";
		    		
		    		// Puts a comma before every day name except the first one added.
		    		boolean listFirstDayAdded = false;
		    		
		    		for( int i = 0; i < 7; i++ )
		    		{
		    			if( selectedDaysOfWeek[i] )
		    			{
		    				if(listFirstDayAdded)
		    				{
		    					eventDisplayText += ", ";
		    				}
		    				
		    				eventDisplayText += VlastneOpakovanie.getDayName(context.getResources(), i);
		    				
		    				// set the flag that at least one item has been already added
		    				listFirstDayAdded = true;
		    			}
		    		}
		    		
		    		eventDisplayText += ")";
		    	}
		    	
		    	return eventDisplayText;
		    case MONTHLY:
		    	String monthlyDisplayText = null;
		    	
		    	if(udalost.vlastneOpakovanie.intervalCount == 1)
		    	{
		    		monthlyDisplayText = context.getResources().getString(R.string.repeatEveryMonth);
		    	}
		    	else if(udalost.vlastneOpakovanie.intervalCount > 1 && udalost.vlastneOpakovanie.intervalCount < 5)
		    	{
		    		monthlyDisplayText = context.getResources().getString(R.string.sk_every_masculine_plural_accusative) + " " +
		    				udalost.vlastneOpakovanie.intervalCount + " " +
		    				context.getResources().getString(R.string.intervalMonth2);
		    	}
		    	else
		    	{
		    		monthlyDisplayText = context.getResources().getString(R.string.sk_every_masculine_plural_local) + " " +
	    				udalost.vlastneOpakovanie.intervalCount + " " +
	    				context.getResources().getString(R.string.intervalMonth5);
		    	}
		    	
		    	// Monthly repeats not tied to a day of the month describe the weekday of the shown
		    	// date dmr. For example, a date on the 15th that falls on a Tuesday gives
		    	// DAY_OF_WEEK_IN_MONTH 3 (days 15–21) with Tuesday, so the text names the third
		    	// Tuesday.
		    	if( udalost.vlastneOpakovanie.monthlyIntervalType != MonthlyIntervalType.DAY_OF_MONTH )
		    	{
		    		Calendar c = new GregorianCalendar();
		    		c.set(Calendar.DATE, dmr.den);
		    		c.set(Calendar.MONTH, dmr.mesiac);
		    		c.set(Calendar.YEAR, dmr.rok);

		    		c.set(Calendar.HOUR, 0);
		    		c.set(Calendar.MINUTE, 0);
		    		c.set(Calendar.SECOND, 0);
		    		c.set(Calendar.MILLISECOND, 0);
		    		
		    		String textForMonthType = null;
		    		
		    		if( udalost.vlastneOpakovanie.monthlyIntervalType == MonthlyIntervalType.WEEK_SERIAL_NUMBER )
		    		{
		    			textForMonthType = MonthlyIntervalTypeSpinnerAdapter.createTextForWeekSerialNumber(context, c.get(Calendar.DAY_OF_WEEK_IN_MONTH), c.get(Calendar.DAY_OF_WEEK), false);
		    		}
		    		else if( udalost.vlastneOpakovanie.monthlyIntervalType == MonthlyIntervalType.LAST_WEEK )
		    		{
		    			// LAST_WEEK as the week number selects the "last <weekday> of the month" wording.
		    			textForMonthType = MonthlyIntervalTypeSpinnerAdapter.createTextForWeekSerialNumber(context, MonthlyIntervalTypeSpinnerAdapter.LAST_WEEK, c.get(Calendar.DAY_OF_WEEK), false);
		    		}
		    		
		    		return monthlyDisplayText + " (" + textForMonthType + ")";
		    	}
		    	
		    	return monthlyDisplayText;
		    case YEARLY:
		    	if(udalost.vlastneOpakovanie.intervalCount == 1)
		    	{
		    		return context.getResources().getString(R.string.repeatEveryYear);
		    	}
		    	else if(udalost.vlastneOpakovanie.intervalCount > 1 && udalost.vlastneOpakovanie.intervalCount < 5)
		    	{
		    		return context.getResources().getString(R.string.sk_every_masculine_plural_accusative) + " " +
		    				udalost.vlastneOpakovanie.intervalCount + " " +
		    				context.getResources().getString(R.string.intervalYear2);
		    	}
		    	else
		    	{
		    		return context.getResources().getString(R.string.sk_every_masculine_plural_local) + " " +
	    				udalost.vlastneOpakovanie.intervalCount + " " +
	    				context.getResources().getString(R.string.intervalYear5);
		    	}
		}
		// Reached only for interval values that have no case above.
		return null;
    }
}
