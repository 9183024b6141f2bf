/*
 * Lists the monthly-interval types offered in a spinner and finds an item's position by its
 * intervalType. As loaded by the static block, the list has a single DAY_OF_MONTH item whose text
 * is "DUMMY".
 */
package sk.obdelio.app.kalendarpl.data;

import java.util.ArrayList;

public class SpinnerMonthlyIntervalTypeItem {
    public Udalost.MonthlyIntervalType intervalType;
    public String text;

    public static ArrayList<SpinnerMonthlyIntervalTypeItem> spinnerItems = new ArrayList<>();

    static {
        spinnerItems.clear();
        spinnerItems.add(new SpinnerMonthlyIntervalTypeItem(Udalost.MonthlyIntervalType.DAY_OF_MONTH, "DUMMY"));
    }

    public SpinnerMonthlyIntervalTypeItem(Udalost.MonthlyIntervalType intervalType, String text) {
        this.intervalType = intervalType;
        this.text = text;
    }

    /**
     * With only the static item present, DAY_OF_MONTH gives 0 and any other type gives -1.
     */
    public static int getPositionInSpinner(Udalost.MonthlyIntervalType _intervalType) {
        int pozicia = 0;
        for(SpinnerMonthlyIntervalTypeItem item : spinnerItems) {
            if( item.intervalType == _intervalType )
                return pozicia;
            pozicia++;
        }
        return -1;
    }

}
