/*
 * Maps each Udalost.TypOpakovania repeat option to its string resource id for a spinner. The
 * static list fixes the order of the seven items, and that order is the spinner's order. The two
 * lookups scan the list by enum identity and return -1 when nothing matches.
 */
package sk.obdelio.app.kalendarpl.data;

import java.util.ArrayList;

import sk.obdelio.app.kalendarpl.R;

public class SpinnerRepeatingItem {
    public Udalost.TypOpakovania typOpakovania;
    public int resId;

    public static ArrayList<SpinnerRepeatingItem> spinnerItems = new ArrayList<SpinnerRepeatingItem>();
    static {
        spinnerItems.clear();
        // Spinner positions follow this order, 0 for REPEAT_NEVER through 6 for
        // REPEAT_USER_DEFINED. Reordering these lines changes the position every stored choice
        // maps to.
        spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_NEVER, R.string.repeatNever));
        spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_DAILY, R.string.repeatEveryDay));
        spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_WEEKLY, R.string.repeatEveryWeek));
        spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_EVERY_2_WEEKS, R.string.repeatEvery2Weeks));
        spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_MONTHLY, R.string.repeatEveryMonth));
        spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_YEARLY, R.string.repeatEveryYear));
        spinnerItems.add(new SpinnerRepeatingItem(Udalost.TypOpakovania.REPEAT_USER_DEFINED, R.string.repeatOwn));
    }

    SpinnerRepeatingItem(Udalost.TypOpakovania typOpakovania, int resId) {
        this.typOpakovania = typOpakovania;
        this.resId = resId;
    }

    /**
     * Returns the matching resource id, e.g. R.string.repeatEveryWeek for REPEAT_WEEKLY.
     */
    public static int getText(Udalost.TypOpakovania typOpakovania) {
        for( SpinnerRepeatingItem item : spinnerItems ) {
            if( item.typOpakovania == typOpakovania )
                return item.resId;
        }
        return -1;
    }

    /**
     * Counts list items until the match, e.g. REPEAT_MONTHLY is the fifth item and gives 4.
     */
    public static int getPositionInSpinner(Udalost.TypOpakovania typOpakovania) {
        int pozicia = 0;
        for( SpinnerRepeatingItem item : spinnerItems ) {
            if( item.typOpakovania == typOpakovania )
                return pozicia;
            pozicia++;
        }
        return -1;
    }

}
