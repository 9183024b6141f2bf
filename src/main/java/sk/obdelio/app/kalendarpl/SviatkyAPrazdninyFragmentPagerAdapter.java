/*
 * Supplies one fragment page for each entry of KalendarData.zobrazitelneMesiace. Each fragment
 * gets its index through the "current_page" argument, and each page is titled with the capitalized
 * month name and the year.
 */
package sk.obdelio.app.kalendarpl;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarpl.data.MesiacRok;

public class SviatkyAPrazdninyFragmentPagerAdapter extends FragmentStatePagerAdapter {

    public SviatkyAPrazdninyFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {

        SviatkyAPrazdninyFragment sviatkyAPrazdninyFragment = new SviatkyAPrazdninyFragment();
        Bundle args = new Bundle();
        args.putInt("current_page", position);
        sviatkyAPrazdninyFragment.setArguments(args);

        return sviatkyAPrazdninyFragment;
    }

    @Override
    public int getCount() {
        return KalendarData.zobrazitelneMesiace.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        MesiacRok mm = KalendarData.zobrazitelneMesiace.get(position);

        // mesiac is decremented before the lookup, so a MesiacRok with mesiac 3 asks for month
        // index 2; the year is appended after a space.
        return KalendarDataDniMesiace
                .getMonthOfYearCapitalLetter(mm.mesiac-1)
                + " " + mm.rok;
    }

    /**
     * Zabezpeci ze sa pri reloade viewpager nacitaju vsetky fragmenty odznova.
     */
    @Override
    public int getItemPosition(Object object) {
        // Because no fragment keeps its position, notifyDataSetChanged drops and rebuilds every
        // page, which picks up changes to the month list.
        return POSITION_NONE;
    }
}
