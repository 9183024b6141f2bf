/*
 * Builds one page of a month calendar and, below it, a list of the StatnySviatok and Prazdniny
 * entries that fall in that month. drawCalendar runs the steps in order: a weekday header row, up
 * to six week rows of day cells from showMonth, then showList. showMonth fills the two fields
 * zobrazeneSviatky and zobrazenePrazdniny while it renders cells, and showList reads them
 * afterwards, so the list depends on the grid being built first. Day cells take their colours from
 * theme attributes, show moon-phase icons and event markers, and open a day dialog on click or the
 * event editor on long click.
 */
package sk.obdelio.app.kalendarpl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarpl.data.MesiacRok;
import sk.obdelio.app.kalendarpl.data.Prazdniny;
import sk.obdelio.app.kalendarpl.data.StatnySviatok;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

/**
 * The page index comes from the "current_page" argument and selects an entry of
 * KalendarData.zobrazitelneMesiace; all pixel sizes are read once in onCreate and reused on every
 * redraw.
 */
public class SviatkyAPrazdninyFragment extends Fragment {

    /**
     * Index into KalendarData.zobrazitelneMesiace; fixed for the life of the fragment.
     */
    int mCurrentPage;
    /**
     * Chooses between the normal and "_big" moon-phase drawables in renderDayOfMonth.
     */
    boolean bigScreen;

    /**
     * Pixel sizes from dimension resources, filled in onCreate; text sizes are later applied with
     * COMPLEX_UNIT_PX so they are not scaled again.
     */
    int datumSize = 0;
    int nameSize = 0;
    int dayLabelSize = 0;
    int sviatkyPrazdninyTextLabelSize = 0;
    int moonPhaseLeftPadding = 0;
    int moonPhaseTopPadding = 0;
    int dayLayoutTextPadding = 0;
    int dayLayoutTopPadding = 0;
    int dayLayoutBottomPadding = 0;
    int dayLayoutMinHeight = 0;
    int dayLayoutTopPaddingPro = 0;
    int dayLayoutBottomPaddingPro = 0;
    int dayLayoutMinHeightPro = 0;
    int headerTopPadding = 0;
    int headerBottomPadding = 0;
    int calendarWeekWidth = 0;
    int weekNumberTextSize = 0;
    int weekNumberHeight = 0;
    int weekNumberPadding = 0;
    int weekNumberPaddingTop = 0;

    /**
     * Filled by showMonth with entries for days inside the shown month and consumed by showList;
     * cleared at the start of each drawCalendar so a redraw does not duplicate them.
     */
    private ArrayList<StatnySviatok> zobrazeneSviatky = new ArrayList<>();
    private ArrayList<Prazdniny> zobrazenePrazdniny = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() must return a bundle here, since it is dereferenced without a null check;
        // a missing "current_page" key falls back to page 0.
        mCurrentPage = args.getInt("current_page", 0);

        datumSize = getResources().getDimensionPixelSize(R.dimen.datumSize);
        nameSize = getResources().getDimensionPixelSize(R.dimen.nameSize);
        dayLabelSize = getResources().getDimensionPixelSize(R.dimen.dayLabelSize);
        sviatkyPrazdninyTextLabelSize = getResources().getDimensionPixelSize(R.dimen.sviatkyPrazdninyTextLabelSize);
        moonPhaseLeftPadding = getResources().getDimensionPixelSize(R.dimen.moonPhaseLeftPadding);
        moonPhaseTopPadding = getResources().getDimensionPixelSize(R.dimen.moonPhaseTopPadding);
        dayLayoutTextPadding = getResources().getDimensionPixelSize(R.dimen.dayLayoutTextPadding);
        dayLayoutTopPadding = getResources().getDimensionPixelSize(R.dimen.dayLayoutTopPadding);
        dayLayoutBottomPadding = getResources().getDimensionPixelSize(R.dimen.dayLayoutBottomPadding);
        dayLayoutMinHeight = getResources().getDimensionPixelSize(R.dimen.dayLayoutMinHeight);
        dayLayoutTopPaddingPro = getResources().getDimensionPixelSize(R.dimen.dayLayoutTopPaddingPro);
        dayLayoutBottomPaddingPro = getResources().getDimensionPixelSize(R.dimen.dayLayoutBottomPaddingPro);
        dayLayoutMinHeightPro = getResources().getDimensionPixelSize(R.dimen.dayLayoutMinHeightPro);
        headerTopPadding = getResources().getDimensionPixelSize(R.dimen.headerTopPadding);
        headerBottomPadding = getResources().getDimensionPixelSize(R.dimen.headerBottomPadding);
        calendarWeekWidth = getResources().getDimensionPixelSize(R.dimen.calendarWeekWidth);
        weekNumberTextSize = getResources().getDimensionPixelSize(R.dimen.weekNumberTextSize);
        weekNumberHeight = getResources().getDimensionPixelSize(R.dimen.weekNumberHeight);
        weekNumberPadding = getResources().getDimensionPixelSize(R.dimen.weekNumberPadding);
        weekNumberPaddingTop = getResources().getDimensionPixelSize(R.dimen.weekNumberPaddingTop);


        //potrebujeme vediet ci sme na telefone alebo tablete - podla toho zobrazime velke alebo male ikony fazy mesiaca
        DisplayMetrics metrics = new DisplayMetrics();
        // Needs an attached activity; the metrics give pixel counts and the physical dpi per axis,
        // which are used to estimate the screen size in inches.
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        //calculate physical dimensions
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        // Example: 1080 x 1920 px at 420 dpi on both axes gives 2.57 x 4.57 inches and a diagonal
        // of about 5.24, so bigScreen stays false.
        double diagonalInches = Math.sqrt(
                (widthInches * widthInches) + (heightInches * heightInches));
        if (diagonalInches >= 6)
            bigScreen = true;
        else
            bigScreen = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.calendar_fragment, container, false);
        drawCalendar(rootView);
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        //ak sa zmenil datum alebo udalosti, prekreslime kalendar
        if (MainActivity.isNewDate()) {
            // getView() is non-null here because onCreateView returned the inflated root;
            // drawCalendar empties and rebuilds both containers in place.
            drawCalendar(getView());
            // Clears the event-change flag after this page has been redrawn.
            MainActivity.eventDataChanged = false;
        }
    }


    /**
     * Rebuilds the whole page: header and week rows go into calendarTableLayout, and the summary
     * list goes into sviatkyAprazdninyLayout.
     */
    private void drawCalendar(View rootView) {


        Context c = getActivity().getApplicationContext();

        // The stored month is passed below as mesiac - 1, the zero-based month that
        // MonthDisplayHelper and Calendar use.
        MesiacRok mesiacA = KalendarData.zobrazitelneMesiace.get(mCurrentPage);

        // Must happen before showMonth, which appends to these lists for every in-month day it
        // renders.
        zobrazeneSviatky.clear();
        zobrazenePrazdniny.clear();

        LinearLayout ll = rootView.findViewById(R.id.calendarTableLayout);
        // Removing the old views lets the same root be redrawn from onResume without stacking a
        // second grid.
        ll.removeAllViews();

        showHeader(c, ll);

        showMonth(c, ll, mesiacA.mesiac - 1, mesiacA.rok, zobrazeneSviatky, zobrazenePrazdniny);

        LinearLayout llZoznam = rootView.findViewById(R.id.sviatkyAprazdninyLayout);

        // Cleared separately because the list lives in its own container outside the grid.
        llZoznam.removeAllViews();


        // Runs last so it sees the lists as showMonth left them.
        showList(c, llZoznam, zobrazeneSviatky, zobrazenePrazdniny);
    }


    /**
     * Adds one header row: an optional week-number spacer followed by one label per weekday name,
     * wrapped in a RelativeLayout so a wooden image can sit behind it in the retro style.
     */
    private void showHeader(Context c, LinearLayout ll) {
        LinearLayout w = new LinearLayout(c);
        w.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams wI = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        w.setLayoutParams(wI);
        // The generated id is required so the background ImageView can align its four edges to
        // this row.
        w.setId(View.generateViewId());

        // The RelativeLayout only exists to stack the optional background image under the header
        // row; it is what gets added to ll.
        final RelativeLayout rl = new RelativeLayout(c);
        RelativeLayout.LayoutParams rlLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(rlLayout);

        //pridavame ak mame drevo
        if (ProUtils.getCalendarStyle(c) == ProUtils.CALENDAR_STYLE_RETRO) {
            ImageView ivI = new ImageView(c);

            //sirka je 0, rozmery sa zarovnaju podla hlavicky w
            RelativeLayout.LayoutParams pI = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT);
            // With zero width and all four ALIGN rules, the image is sized to exactly the header
            // row's bounds rather than to its drawable.
            pI.addRule(RelativeLayout.ALIGN_LEFT, w.getId());
            pI.addRule(RelativeLayout.ALIGN_RIGHT, w.getId());
            pI.addRule(RelativeLayout.ALIGN_TOP, w.getId());
            pI.addRule(RelativeLayout.ALIGN_BOTTOM, w.getId());

            ivI.setScaleType(ImageView.ScaleType.FIT_XY);
            ivI.setLayoutParams(pI);
            ivI.setBackgroundResource(R.drawable.wooden_structure);
            // Added before w, so it is drawn beneath the header labels.
            rl.addView(ivI);
        }

        // The header row is always added, whether or not the image was.
        rl.addView(w);
        TypedValue tv = new TypedValue();

        //je povolene cislo tyzdna?
        if (ProUtils.isWeekNumberingEnabled(getContext(), MainActivity.isProActive)) {


            // Empty spacer of calendarWeekWidth so the weekday labels line up with the day columns
            // when each week row starts with a week-number cell of the same width.
            LinearLayout wT = new LinearLayout(c);
            wT.setOrientation(LinearLayout.HORIZONTAL);


            //farba pozadia, ak nie je drevo
            if (ProUtils.getCalendarStyle(c) != ProUtils.CALENDAR_STYLE_RETRO) {
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarHeaderBackground, tv, true))
                    wT.setBackgroundColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
            }


            // Uses the same text padding as the day labels to its right.
            wT.setPadding(dayLayoutTextPadding, 0, 0, 0);


            LinearLayout.LayoutParams wTI = new LinearLayout.LayoutParams(calendarWeekWidth, LinearLayout.LayoutParams.MATCH_PARENT);

            // A 1 px top margin, matching the top margin of the day labels in this row.
            wTI.setMargins(0, 1, 0, 0);

            wTI.weight = 0.0f;
            wT.setLayoutParams(wTI);
            w.addView(wT);
        }


        TypedValue textColorTV = new TypedValue();

        //iteruj po dnoch a daj to do hlavicky
        String[] dniPomenovaniaKratko = KalendarDataDniMesiace.getDaysOfWeekShortCapitalLetter();
        // One label per entry of the weekday-name array, each with weight 1 so all columns get
        // equal shares of the remaining width.
        for (int j = 0; j < dniPomenovaniaKratko.length; j++) {
            TextView dm = new TextView(c);
            dm.setText(dniPomenovaniaKratko[j]);
            dm.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

            //farba pozadia, ak nie je drevo
            if (ProUtils.getCalendarStyle(c) != ProUtils.CALENDAR_STYLE_RETRO) {
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarHeaderBackground, tv, true))
                    dm.setBackgroundColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
            }


            // One pixel more left padding than the day-number text, which offsets the label's own
            // 1 px left margin.
            dm.setPadding(dayLayoutTextPadding + 1, headerTopPadding, 0, headerBottomPadding);

            //farba textu
            if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarHeaderText, textColorTV, true))
                dm.setTextColor(getResources().getColor(textColorTV.resourceId, getActivity().getTheme()));
            else //default je cierna
                dm.setTextColor(getResources().getColor(R.color.common_black_text, null));


            //absolutne px hodnoty
            dm.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabelSize);

            // Width 0 with weight 1 gives each column an equal split of the width left after the
            // optional week-number spacer.
            LinearLayout.LayoutParams sI = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            int right = 0;
            // Only the last column (index 6) gets a right margin, so every column has a 1 px gap
            // on its left and the row also ends with one.
            if (j == 6)
                right = 1;
            sI.setMargins(1, 1, right, 0);

            //vsetky dni rovnako siroke
            sI.weight = 1.0f;

            dm.setLayoutParams(sI);

            w.addView(dm);
        }


        // Adds the RelativeLayout wrapper, not w itself, so the optional background stays
        // attached.
        ll.addView(rl);


    }


    /**
     * m is zero-based and r is the full year; the week starts on Monday, so column 5 is Saturday
     * and column 6 is Sunday. Reads events once for the whole visible date range, then renders at
     * most six week rows, each optionally starting with a week number.
     */
    private void showMonth(Context c, LinearLayout ll, int m, int r, ArrayList<StatnySviatok> zobrazeneSviatky, ArrayList<Prazdniny> zobrazenePrazdniny) {


        // MonthDisplayHelper lays the month out as a 6 x 7 grid whose first row may begin in the
        // previous month and whose later rows may run into the next one.
        MonthDisplayHelper helper = new MonthDisplayHelper(r, m, Calendar.MONDAY);

        //aktualny datum
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int den = cal.get(Calendar.DAY_OF_MONTH);
        int mesiac = cal.get(Calendar.MONTH);
        int rok = cal.get(Calendar.YEAR);


        //udalosti nacitame naraz pre cely zobrazeny rozsah (vratane dni z predosleho a dalsieho mesiaca)

        //horny rozsah DEN a MESIAC
        int denOdHornyRozsah = helper.getDayAt(0, 0);
        // The range start is the first grid cell; if that cell is outside the month it belongs to
        // the previous month, and January wraps to December of r - 1.
        int mesiacOdHornyRozsah;
        int rokOdHornyRozsah;
        if (!helper.isWithinCurrentMonth(0, 0)) {
            //zoberme datum o mesiac mensi
            mesiacOdHornyRozsah = m - 1;
            if (mesiacOdHornyRozsah < 0) {
                rokOdHornyRozsah = r - 1;
                mesiacOdHornyRozsah = 11;
            } else
                rokOdHornyRozsah = r;
        } else {
            mesiacOdHornyRozsah = m;
            rokOdHornyRozsah = r;
        }


        //hladame posledny zobrazeny riadok: od riadku 3 pokracujeme, kym riadok zacina v tomto mesiaci;
        //riadok, ktory konci mimo tohto mesiaca, je posledny
        int dolnyRozsahRiadok = 3;
        // Row 3 is always drawn and always starts inside the month, because the month's first day
        // is in row 0 and the month has at least 28 days, so the search begins there.
        int poslednyRiadok = 3;
        // Example for a month whose last day falls in row 4 before Sunday: row 3 starts and ends
        // in the month, so it becomes the candidate; row 4 starts in the month but its Sunday does
        // not, so the loop stops on row 4. If row 4 does not start in the month, the loop falls
        // back to row 3.
        while (true) {
            // Either past the grid or a row that would not be drawn, so the last row that ended
            // inside the month is used.
            if (dolnyRozsahRiadok >= 6 || !helper.isWithinCurrentMonth(dolnyRozsahRiadok, 0)) {
                dolnyRozsahRiadok = poslednyRiadok;
                break;
            }
            // A row that starts inside the month but ends in the next one is the last drawn row.
            if (!helper.isWithinCurrentMonth(dolnyRozsahRiadok, 6))
                break;
            // Row ended inside the month; remember it and try the next row.
            poslednyRiadok = dolnyRozsahRiadok;
            dolnyRozsahRiadok++;
        }

        //posledny stlpec riadku
        int dolnyRozsahStlpec = 6;


        //dolny rozsah DEN a MESIAC
        int denDoDolnyRozsah = helper.getDayAt(dolnyRozsahRiadok, dolnyRozsahStlpec);
        // The range end is column 6 of the last drawn row; if that cell is outside the month it
        // belongs to the next month, and December wraps to January of r + 1.
        int mesiacDoDolnyRozsah;
        int rokDoDolnyRozsah;
        // When the month ends exactly on a Sunday, the last cell is in the month and no next-month
        // days are included.
        if (!helper.isWithinCurrentMonth(dolnyRozsahRiadok, dolnyRozsahStlpec)) {
            //zoberme datum o mesiac vacsi
            mesiacDoDolnyRozsah = m + 1;
            if (mesiacDoDolnyRozsah > 11) {
                rokDoDolnyRozsah = r + 1;
                mesiacDoDolnyRozsah = 0;
            } else
                rokDoDolnyRozsah = r;
        } else {
            mesiacDoDolnyRozsah = m;
            rokDoDolnyRozsah = r;
        }


        // Events are loaded once for the whole visible span, including days of the neighbouring
        // months, and are then split per day from this list instead of querying for every cell.
        KalendarDBHelper dbh = new KalendarDBHelper(getActivity().getApplicationContext());
        // Months passed here are zero-based, matching the values computed above.
        ArrayList<Udalost> vsetkyPotrebneUdalosti = dbh.readInstance(denOdHornyRozsah, mesiacOdHornyRozsah, rokOdHornyRozsah, denDoDolnyRozsah, mesiacDoDolnyRozsah, rokDoDolnyRozsah);


        //na vypocet cisla tyzdna
        Calendar calByWeeks = Calendar.getInstance();
        // Monday as the first day and at least four days in the first week give ISO 8601 week
        // numbers; the instance is reused for every row.
        calByWeeks.setMinimalDaysInFirstWeek(4);
        calByWeeks.setFirstDayOfWeek(Calendar.MONDAY);

        // Row 0 is always drawn; a later row stops the loop as soon as it starts outside the
        // month, so four to six rows appear.
        for (int x = 0; x < 6; x++) {

            //kresli najviac 6 riadkov, ale iba tie, ktore zacinaju v tomto mesiaci
            if (x > 0 && !helper.isWithinCurrentMonth(x, 0))
                break;


            // One horizontal row per week that holds the optional week-number cell and seven day
            // cells.
            LinearLayout llTyzden = new LinearLayout(c);
            llTyzden.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams weekLoutLayParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llTyzden.setLayoutParams(weekLoutLayParam);


            // Day-of-month numbers for the seven cells; neighbour-month cells hold that month's
            // day numbers.
            int[] dnyTohtoTyzdna = helper.getDigitsForRow(x);

            //ak v nastaveniach je povolene cislo tyzdna
            if (ProUtils.isWeekNumberingEnabled(getContext(), MainActivity.isProActive)) {

                // Week-number column of calendarWeekWidth with weight 0, so it keeps a fixed width
                // while the day cells share the rest.
                LinearLayout wT = new LinearLayout(c);
                wT.setOrientation(LinearLayout.HORIZONTAL);
                TypedValue tvZdroj = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarNormalBackground, tvZdroj, true))
                    wT.setBackgroundColor(getResources().getColor(tvZdroj.resourceId, getActivity().getTheme()));


                LinearLayout.LayoutParams wTI = new LinearLayout.LayoutParams(calendarWeekWidth, LinearLayout.LayoutParams.MATCH_PARENT);

                // Only the first row gets a 1 px top margin, matching the top margin of the day
                // cells in that row.
                wTI.setMargins(0, (x == 0 ? 1 : 0), 0, 0);

                wTI.weight = 0.0f;
                wT.setLayoutParams(wTI);

                wT.setPadding(0, weekNumberPaddingTop, 0, 0);

                llTyzden.addView(wT);

                // The week number is taken from the row's Monday, which may be a day of the
                // previous month in row 0.
                int prvyDenTyzdna = dnyTohtoTyzdna[0];

                //mesiac a rok prveho dna v riadku
                int mesiacPreTyzden, rokPreTyzden;

                // Only row 0 can start outside the month because later rows are skipped when they
                // do, so the previous month is the only case here.
                if (!helper.isWithinCurrentMonth(x, 0)) {
                    //zoberme datum o mesiac mensi
                    mesiacPreTyzden = m - 1;
                    if (mesiacPreTyzden < 0) {
                        rokPreTyzden = r - 1;
                        mesiacPreTyzden = 11;
                    } else
                        rokPreTyzden = r;
                } else {
                    mesiacPreTyzden = m;
                    rokPreTyzden = r;
                }

                // All three fields are set before the get, so the week is computed for the row's
                // own Monday rather than the current date.
                calByWeeks.set(Calendar.DAY_OF_MONTH, prvyDenTyzdna);
                calByWeeks.set(Calendar.MONTH, mesiacPreTyzden);
                calByWeeks.set(Calendar.YEAR, rokPreTyzden);

                // Example: for January 2021 row 0 starts on Monday 28 December 2020, set as month
                // 11 of 2020, and with these settings yields week 53.
                int cisloTyzdna = calByWeeks.get(Calendar.WEEK_OF_YEAR);


                // The number is turned into text by string concatenation.
                TextView tT = new TextView(c);
                tT.setText(cisloTyzdna + "");
                tT.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekNumberTextSize);
                tT.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);


                // Plain colour used only when the theme does not supply
                // drawableWeekNumberBackground, since setBackground below replaces it.
                tT.setBackgroundColor(getResources().getColor(R.color.common_black_text, null));


                //drawable is background with border
                TypedValue tvDraw = new TypedValue();

                // When resolved, the themed drawable becomes the cell background.
                if (getActivity().getTheme().resolveAttribute(R.attr.drawableWeekNumberBackground, tvDraw, true)) {
                    tT.setBackground(getResources().getDrawable(tvDraw.resourceId, getActivity().getTheme()));
                }


                tT.setGravity(Gravity.CENTER);


                TypedValue tvc = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarWeekNumberText, tvc, true))
                    tT.setTextColor(getResources().getColor(tvc.resourceId, getActivity().getTheme()));


                // Fixed height of weekNumberHeight rather than the full row height.
                LinearLayout.LayoutParams wTIt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, weekNumberHeight);
                tT.setLayoutParams(wTIt);

                wT.addView(tT);
            }


            //cyklus pre 7 stlpcov
            for (int j = 0; j < 7; j++) {

                // Works out the real month and year of each cell so lookups, the click bundle and
                // the "today" test use the correct date.
                int cisloDna = dnyTohtoTyzdna[j];
                int mesiacDna, rokDna;

                // In later rows every cell starts as this month and is moved forward below if it
                // lies outside; in row 0 an outside cell belongs to the previous month.
                if (x > 0) {
                    mesiacDna = m;
                    rokDna = r;
                } else {
                    //v prvom riadku mozu byt dni z predosleho mesiaca
                    if (helper.isWithinCurrentMonth(x, j)) {
                        mesiacDna = m;
                        rokDna = r;
                    } else { //predosly mesiac, pripadne aj predosly rok
                        mesiacDna = m - 1;
                        if (mesiacDna < 0) {
                            rokDna = r - 1;
                            mesiacDna = 11;
                        } else
                            rokDna = r;
                    }
                }

                //v dalsich riadkoch su dni mimo tohto mesiaca z dalsieho mesiaca
                if (x > 0 && !helper.isWithinCurrentMonth(x, j)) {
                    // Example: a cell in row 4 outside December 2024 becomes month 0 of 2025.
                    mesiacDna++;
                    if (mesiacDna > 11) {
                        rokDna++;
                        mesiacDna = 0;
                    }
                }


                // Key for every per-day lookup below; its month is zero-based.
                DenMesiacRok dmr = new DenMesiacRok(cisloDna, mesiacDna, rokDna);


                boolean je_den_dnes = false;
                // Compares against the grid month m only for in-month cells, so a neighbour-month
                // cell carrying today's day number is never marked.
                if (helper.isWithinCurrentMonth(x, j) && (cisloDna == den) && (m == mesiac) && (rokDna == rok))
                    je_den_dnes = true;


                // Text shown under the day number.
                String nazov_dna = KalendarData.getMeniny(dmr);
                //a k tomu zistime info o tom ci dany den je sviatok
                StatnySviatok sviatok = KalendarData.findStatnySviatok(dmr);
                // A day counts as StatnySviatok when a match is found; jeDnomPracovnehoPokoja on
                // it also gives the cell the weekend background.
                boolean je_sviatok = (sviatok != null);
                boolean je_nedel = (sviatok != null) ? sviatok.jeDnomPracovnehoPokoja : false;



                //prazdniny iba ak je to povolene v nastaveniach
                ArrayList<Prazdniny> praznidnyList = null;
                // Stays false with a null list when the setting is off, and then no Prazdniny are
                // collected for the summary list either.
                boolean je_prazdniny = false;
                if (ProUtils.isShowingOfVacationEnabled(c, MainActivity.isProActive)) {
                    praznidnyList = KalendarData.findPrazdniny(dmr);
                    // findPrazdniny is expected to return a list, possibly empty, since size() is
                    // called on it directly.
                    je_prazdniny = (praznidnyList.size() != 0);
                }


                //faza mesiaca
                int phasesOfMoon = KalendarData.findMoonPhase(dmr);

                //udalosti dna z nacitaneho rozsahu
                ArrayList<Udalost> vypocitaneUdalostiPreDanyDenList = dbh.readInstanceFromCache(vsetkyPotrebneUdalosti, dmr);

                //pocet celodennych a neceledennych udalosti
                int pocetCelyDen = 0;
                // Events are split into all-day and timed ones; TodayLinearLayout only receives
                // whether each count is above zero.
                int pocetNieCelyDen = 0;

                // Filters the preloaded range for this one day instead of going back to the
                // database.
                for (Udalost u1 : vypocitaneUdalostiPreDanyDenList) {

                    if (u1.celyDen)
                        pocetCelyDen++;
                    else
                        pocetNieCelyDen++;
                }

                boolean existujuOznameniaOUdalostiH = (pocetNieCelyDen > 0);
                boolean existujuOznameniaOUdalostiD = (pocetCelyDen > 0);


                // Column index j is passed so the cell can pick weekend colours and the right-hand
                // margin.
                LinearLayout daLin = renderDayOfMonth(c, cisloDna, helper.isWithinCurrentMonth(x, j), je_den_dnes, j, nazov_dna, je_sviatok, je_nedel, je_prazdniny, phasesOfMoon, existujuOznameniaOUdalostiH, existujuOznameniaOUdalostiD);
                // Both flags are needed so the cell reacts to the listeners set below.
                daLin.setClickable(true);
                daLin.setLongClickable(true);

                // The cell's own date travels in its tag, so each listener reads the right day
                // from the view it was invoked on.
                Bundle daD = new Bundle();
                daD.putInt("day", cisloDna);
                // Zero-based, as Calendar uses; EditEventsActivity and DayDialogFragment receive
                // the same bundle.
                daD.putInt("month", mesiacDna); //mesiac indexovany od 0
                daD.putInt("year", rokDna);
                daLin.setTag(daD);  //datum dna si precitame po kliku
                // Shows one DayDialogFragment for the tapped day, guarded by a shared MainActivity
                // flag so repeated taps do not open several dialogs.
                daLin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //dialog dna zobrazime len ak uz nie je otvoreny
                        if (!MainActivity.showingDayDialog) {
                            MainActivity.showingDayDialog = true;

                            // The bundle set as this cell's tag.
                            Bundle bG = (Bundle) v.getTag();

                            DayDialogFragment dayDialogFragment = new DayDialogFragment();
                            dayDialogFragment.setArguments(bG);

                            // show() can throw IllegalStateException; the flag is reset so later
                            // taps can open the dialog again.
                            try {
                                dayDialogFragment.show(getFragmentManager(), "dayFragment");
                            } catch (IllegalStateException e) {
                                //stav fragmentu uz mohol byt ulozeny
                                MainActivity.showingDayDialog = false;
                            }
                        }
                    }
                });

                //dlhy klik otvori upravu udalosti dna
                daLin.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // The date is stored on MainActivity before the checks, so it is set even
                        // when a check stops here and shows its own dialog.
                        Bundle bG = (Bundle) view.getTag();
                        MainActivity.requestPermissionDay = bG.getInt("day");
                        MainActivity.requestPermissionMonth = bG.getInt("month");
                        MainActivity.requestPermissionYear = bG.getInt("year");

                        //ak zrovna nemam povolenie
                        if (!((MainActivity) getActivity()).isCalendarAccessGrantedWithAlertDialog(getContext(), MainActivity.REQUEST_CODE_EDIT_EVENTS)) {
                            return true;
                        }
                        else if (!((MainActivity) getActivity()).isCalendarStorageEnabledWithAlertDialog(getContext())) {
                            return true;
                        }

                        // Reached only when both checks pass; the editor gets the same day, month
                        // and year keys.
                        Intent i = new Intent(getActivity(), EditEventsActivity.class);
                        i.putExtras(bG);
                        startActivity(i);

                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                });
                //do zoznamu sviatkov a prazdnin ukladame iba dni tohto mesiaca
                if (helper.isWithinCurrentMonth(x, j)) {
                    // One entry per in-month day that matches, added in grid order.
                    if (je_sviatok)
                        zobrazeneSviatky.add(sviatok);
                    // A Prazdniny entry usually spans many days, so contains() keeps only its
                    // first appearance and the list keeps the order in which periods first show
                    // up.
                    if (je_prazdniny)
                        for (Prazdniny p : praznidnyList) {
                            if (!zobrazenePrazdniny.contains(p))
                                zobrazenePrazdniny.add(p);
                        }
                }

                // Cells are added left to right, Monday to Sunday, after the optional week-number
                // cell.
                llTyzden.addView(daLin);
            }

            // Each finished week is appended below the header and the earlier weeks.
            ll.addView(llTyzden);
        }
    }


    /**
     * Builds one day cell: background by month, weekday and day type, day-number colour, optional
     * moon icon and the name text. stlpec is the column index 0..6 where 5 and 6 are Saturday and
     * Sunday.
     */
    private LinearLayout renderDayOfMonth(Context c, int den, boolean jeDenMesiac, boolean jeDenDnes, int stlpec, String nazovDna, boolean jeSviatok, boolean jeNedel, boolean jeDenPrazdniny, int mesiacove_fazy, boolean udalostiBezCeluDeni, boolean udalostiVceluDeni) {



        // TodayLinearLayout receives the today and event flags, so those markers come from it
        // rather than from the views added here.
        LinearLayout denLayout;
        //TodayLinearLayout vykresli oznacenie dnesneho dna a udalosti
        denLayout = new TodayLinearLayout(c, getActivity(), jeDenDnes, udalostiBezCeluDeni, udalostiVceluDeni, jeDenMesiac);


        // Vertical: the number-and-moon row on top, the name text below.
        denLayout.setOrientation(LinearLayout.VERTICAL);

        // Width 0 with weight 1 splits the row evenly among the seven cells; TableRow.LayoutParams
        // is a subclass of LinearLayout.LayoutParams, so the weight works in the week row's
        // LinearLayout.
        TableRow.LayoutParams trLLp = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        int right = 0;
        if (stlpec == 6)
            right = 1;
        // Same margin scheme as the header labels, so cells line up with their column headers.
        trLLp.setMargins(1, 1, right, 0);

        //vsetky dni rovnako siroke
        trLLp.weight = 1.0f;


        // The non-pro and pro variants each use their own padding and minimum height.
        if (!MainActivity.isProActive) {
            denLayout.setPadding(0, dayLayoutTopPadding, 0, dayLayoutBottomPadding);
            //vyska dna
            denLayout.setMinimumHeight(dayLayoutMinHeight);

        } else {
            denLayout.setPadding(0, dayLayoutTopPaddingPro, 0, dayLayoutBottomPaddingPro);
            //vyska dna
            denLayout.setMinimumHeight(dayLayoutMinHeightPro);
        }

        denLayout.setLayoutParams(trLLp);


        //text view pre cislo dna
        TextView denCislo = new TextView(c);
        // Only the left side is padded, so the number sits at the top left of the cell.
        denCislo.setPadding(dayLayoutTextPadding, 0, 0, 0);

        String cisloDnaS = Integer.toString(den);
        denCislo.setText(cisloDnaS);


        // The retro style uses a bundled serif font; other styles use monospace.
        if (ProUtils.getCalendarStyle(c) == ProUtils.CALENDAR_STYLE_RETRO)
            denCislo.setTypeface(ResourcesCompat.getFont(c, R.font.pt_serif_regular));
        else
            denCislo.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);


        //1) ak NIE je tento mesiac

        if (!jeDenMesiac) //tj. je predosly alebo dalsi mesiac
        {
            // Neighbour-month days get one background whatever their weekday or day type.
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarNotThisMonthBackground, tv, true))
                denLayout.setBackgroundColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
        }

        //2) je tento mesiac
        else {

            //2.1 sobota, nedela alebo den pracovneho pokoja
            if (stlpec == 5 || stlpec == 6 || (jeSviatok && jeNedel)) {
                // Weekend columns and days whose StatnySviatok has jeDnomPracovnehoPokoja share a
                // background, and this case wins over Prazdniny.
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarWeekendBackground, tv, true))
                    denLayout.setBackgroundColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
            }
            //2.2 je tento mesiac a su prazdniny
            else if (jeDenPrazdniny) {
                // Used only on weekdays that are not covered by the case above.
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarVacationBackground, tv, true))
                    denLayout.setBackgroundColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
            }

            //2.3) je tento mesiac = pozadie je default
            else {
                // When an attribute does not resolve, the cell keeps the background
                // TodayLinearLayout had.
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarNormalBackground, tv, true))
                    denLayout.setBackgroundColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
            }
        }


        //farba cisla dna
        if (!jeSviatok) {
            // Day numbers in neighbour months always use colorCalendarNotThisMonthTextOrEventMark;
            // only in-month days that match a StatnySviatok get colorCalendarSviatokText.
            if (!jeDenMesiac) {
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarNotThisMonthTextOrEventMark, tv, true))
                    denCislo.setTextColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
            }
            //je tento mesiac
            else {
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarDatumText, tv, true))
                    denCislo.setTextColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
            }
        } else {
            //neaktualny mesiac
            if (!jeDenMesiac) {
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarNotThisMonthTextOrEventMark, tv, true))
                    denCislo.setTextColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
            }
            //je tento mesiac
            else {
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarSviatokText, tv, true))
                    denCislo.setTextColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
            }
        }


        // Pixel size read in onCreate, applied without further scaling.
        denCislo.setTextSize(TypedValue.COMPLEX_UNIT_PX, datumSize);


        //riadok s cislom dna a fazou mesiaca
        LinearLayout llhorizontal = new LinearLayout(c);
        // The moon icon, if any, sits to the right of the day number on the same line.
        llhorizontal.setOrientation(LinearLayout.HORIZONTAL);
        llhorizontal.addView(denCislo);

        // Zero means no moon icon for this day.
        if (mesiacove_fazy != 0) {
            ImageView iv = new ImageView(c);
            // Values 1 to 4 each pick a drawable, and bigScreen selects the larger variant.
            switch (mesiacove_fazy) {
                case 1:
                    if (!bigScreen)
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.moon_new, null));
                    else
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.moon_new_big, null));
                    break;
                case 2:
                    if (!bigScreen)
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.moon_first_quarter, null));
                    else
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.moon_first_quarter_big, null));
                    break;
                case 3:
                    if (!bigScreen)
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.moon_full, null));
                    else
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.moon_full_big, null));
                    break;
                case 4:
                    if (!bigScreen)
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.moon_last_quarter, null));
                    else
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.moon_last_quarter_big, null));
                    break;
            }


            // Wrap-content keeps the icon at its drawable's own size; the padding offsets it from
            // the number.
            ViewGroup.LayoutParams ivp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iv.setLayoutParams(ivp);
            iv.setPadding(moonPhaseLeftPadding, moonPhaseTopPadding, 0, 0);
            llhorizontal.addView(iv);
        }

        // The number row is added first so it sits above the name text.
        denLayout.addView(llhorizontal);


        //nazov dna
        TextView menoDna = new TextView(c);
        // Padded on both sides so long text does not touch the cell edges.
        menoDna.setText(nazovDna);
        menoDna.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
        menoDna.setPadding(dayLayoutTextPadding, 0, dayLayoutTextPadding, 0);

        //farba podla toho, ci je to tento mesiac
        if (jeDenMesiac) {
            // In-month days use colorCalendarMenoText; neighbour-month days reuse the muted colour
            // of their day number.
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarMenoText, tv, true))
                menoDna.setTextColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
        }
        //ak nie je tento mesiac
        else {
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarNotThisMonthTextOrEventMark, tv, true))
                menoDna.setTextColor(getResources().getColor(tv.resourceId, getActivity().getTheme()));
        }

        // Added last, under the number row.
        denLayout.addView(menoDna);


        // The caller adds click handling and the date tag before placing the cell in the week row.
        return denLayout;
    }


    /**
     * Writes a heading and one line per entry for each non-empty list; an empty list adds neither
     * its heading nor any lines.
     */
    private void showList(Context c, LinearLayout ll, ArrayList<StatnySviatok> zobrazeneSviatky, ArrayList<Prazdniny> zobrazenePrazdniny) {

        // One TypedValue is reused for every theme lookup in this method.
        TypedValue tvc = new TypedValue();

        //SVIATKY
        if (zobrazeneSviatky.size() != 0) {

            // Heading text comes from a string resource, styled bold at the shared label size.
            TextView sviatkyNadpis = new TextView(c);
            sviatkyNadpis.setText(c.getResources().getString(R.string.sviatky));
            if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarSviatkyAPrazdninyText, tvc, true))
                sviatkyNadpis.setTextColor(getResources().getColor(tvc.resourceId, getActivity().getTheme()));
            sviatkyNadpis.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            sviatkyNadpis.setTextSize(TypedValue.COMPLEX_UNIT_PX, sviatkyPrazdninyTextLabelSize);

            LinearLayout.LayoutParams wBpars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sviatkyNadpis.setLayoutParams(wBpars);

            ll.addView(sviatkyNadpis);

            // Entries appear in the order showMonth added them, which is day order within the
            // month.
            for (StatnySviatok s : zobrazeneSviatky) {

                // When jeDnomPracovnehoPokoja is false, doplnujuceInfo is appended after a space
                // to the text from toString().
                TextView sviatokMeno = new TextView(c);

                //pri dnoch, ktore nie su dnom pracovneho pokoja, pridame doplnujuce info
                if (s.jeDnomPracovnehoPokoja)
                    sviatokMeno.setText(s.toString());
                else
                    sviatokMeno.setText(s.toString() + " " + s.doplnujuceInfo);

                // Without this attribute the line keeps the TextView's default colour.
                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarSviatkyAPrazdninyText, tvc, true))
                    sviatokMeno.setTextColor(getResources().getColor(tvc.resourceId, getActivity().getTheme()));
                sviatokMeno.setTextSize(TypedValue.COMPLEX_UNIT_PX, sviatkyPrazdninyTextLabelSize);

                ll.addView(sviatokMeno);

            }

        }

        //PRAZDNINY
        if (zobrazenePrazdniny.size() != 0) {

            // Built the same way as the heading of the first list.
            TextView prazdninyNadpis = new TextView(c);

            prazdninyNadpis.setText(c.getResources().getString(R.string.prazdniny));
            if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarSviatkyAPrazdninyText, tvc, true))
                prazdninyNadpis.setTextColor(getResources().getColor(tvc.resourceId, getActivity().getTheme()));
            prazdninyNadpis.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            prazdninyNadpis.setTextSize(TypedValue.COMPLEX_UNIT_PX, sviatkyPrazdninyTextLabelSize);

            LinearLayout.LayoutParams wBpars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            prazdninyNadpis.setLayoutParams(wBpars);

            ll.addView(prazdninyNadpis);

            // Each period appears once, as deduplicated in showMonth, showing the text from its
            // toString().
            for (Prazdniny p : zobrazenePrazdniny) {

                TextView prazdnodnyMeno = new TextView(c);
                prazdnodnyMeno.setText(p.toString());

                if (getActivity().getTheme().resolveAttribute(R.attr.colorCalendarSviatkyAPrazdninyText, tvc, true))
                    prazdnodnyMeno.setTextColor(getResources().getColor(tvc.resourceId, getActivity().getTheme()));
                prazdnodnyMeno.setTextSize(TypedValue.COMPLEX_UNIT_PX, sviatkyPrazdninyTextLabelSize);

                ll.addView(prazdnodnyMeno);
            }

        }

    }

}
