/*
 * Supplies the interval choices for a spinner by pairing each Udalost.Interval with a string
 * resource id. The shared static list is the spinner's data, and an item's index in it is its
 * spinner position. fillInItems replaces the list with one of three resource sets chosen by a
 * count, and the static block loads the set for 1. Because the list is static, a refill changes
 * the texts for every caller.
 */
package sk.obdelio.app.kalendarpl.data;

import java.util.ArrayList;

import sk.obdelio.app.kalendarpl.R;

public class SpinnerIntervalItem {
    public Udalost.Interval interval;
    public int resId;

    public static ArrayList<SpinnerIntervalItem> spinnerItems = new ArrayList<SpinnerIntervalItem>();

    static {
        // The list starts out filled with the count-1 texts, so lookups work before any explicit
        // refill.
        fillInItems( 1 );
    }

    SpinnerIntervalItem(Udalost.Interval interval, int resId) {
        this.interval = interval;
        this.resId = resId;
    }

    /**
     * Returns the resource id for the interval from the current list, or -1 if the list lacks it.
     */
    public static int getText(Udalost.Interval _interval) {
        for( SpinnerIntervalItem item : spinnerItems ) {
            if( item.interval == _interval )
                return item.resId;
        }
        return -1;
    }

    /**
     * All three sets use the order DAILY, WEEKLY, MONTHLY, YEARLY, so e.g. MONTHLY is always 2
     * whatever the count; -1 means not found.
     */
    public static int getPositionInSpinner(Udalost.Interval _interval) {
        int pozicia = 0;
        for( SpinnerIntervalItem item : spinnerItems ) {
            if( item.interval == _interval )
                return pozicia;
            pozicia++;
        }
        return -1;
    }

    /**
     * Clears first so a refill never appends a second set of four.
     */
    public static void fillInItems( int i ) {
        spinnerItems.clear();

        if( i==1 ) {
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.DAILY, R.string.intervalDay));
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.WEEKLY, R.string.intervalWeek));
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.MONTHLY, R.string.intervalMonth));
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.YEARLY, R.string.intervalYear));
        } else if( i>1 && i<5 ) {
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.DAILY, R.string.intervalDay2));
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.WEEKLY, R.string.intervalWeek2));
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.MONTHLY, R.string.intervalMonth2));
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.YEARLY, R.string.intervalYear2));
        } else {
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.DAILY, R.string.intervalDay5));
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.WEEKLY, R.string.intervalWeek5));
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.MONTHLY, R.string.intervalMonth5));
            spinnerItems.add(new SpinnerIntervalItem(Udalost.Interval.YEARLY, R.string.intervalYear5));

        }

    }

}
