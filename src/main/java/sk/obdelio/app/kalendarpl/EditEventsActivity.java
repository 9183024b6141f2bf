/*
 * Lists one day's event instances and deletes the ones ticked in the list. The day read from the
 * extras is reused by dayIntent for every NewEventActivity start, so new or opened events belong
 * to the same date. onResume reloads the list from KalendarDBHelper each time, and deletion
 * reloads it too. After deleting, MainActivity.eventDataChanged is set so MainActivity rebuilds
 * its month pages on resume.
 */
package sk.obdelio.app.kalendarpl;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;

import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

/**
 * The events of one day, given by the extras day, month (0-based) and year. A row opens the event
 * in NewEventActivity; the menu adds an event to the day or deletes the ticked ones.
 */
public class EditEventsActivity extends AppCompatActivity {

    private DenMesiacRok dmr;
    private KalendarDBHelper dbHelper;
    private EditEventsActivityAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views take it.
        setTheme(ProUtils.getApplicationTheme(getApplicationContext()));
        setContentView(R.layout.activity_edit_events);

        Bundle extras = getIntent().getExtras();
        // The extras are required; month is 0-based, matching the GregorianCalendar built for the
        // subtitle.
        dmr = new DenMesiacRok(extras.getInt("day"), extras.getInt("month"), extras.getInt("year"));
        dbHelper = new KalendarDBHelper(this);
        getSupportActionBar().setSubtitle(Udalost.getDatum(new GregorianCalendar(dmr.rok, dmr.mesiac, dmr.den)));

        listView = findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The listener reads the adapter field at click time, so the position indexes the list
        // loaded last.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent i = dayIntent(NewEventActivity.class);
            // The instance id together with the day extras makes NewEventActivity open this
            // occurrence rather than a blank form.
            i.putExtra(NewEventActivity.EXTRA_INSTANCE_ID, adapter.data.get(position).instanceId);
            startActivity(i);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, as NewEventActivity may have changed the day.
        nacitajUdalosti();
    }

    private void nacitajUdalosti() {
        // A new adapter is built from a fresh read on each call, replacing the previous one.
        adapter = new EditEventsActivityAdapter(this, R.layout.edit_events_list_item, dbHelper.readInstance(dmr), dmr);
        listView.setAdapter(adapter);
    }

    private Intent dayIntent(Class<?> cls) {
        Intent i = new Intent(this, cls);
        i.putExtra("day", dmr.den);
        i.putExtra("month", dmr.mesiac);
        i.putExtra("year", dmr.rok);
        return i;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_events_activity_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_event) {
            startActivity(dayIntent(NewEventActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_delete_event) {
            zmazOznacene();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Asks before deleting the ticked events; for a repeating one, whether all or this and future. */
    private void zmazOznacene() {
        final ArrayList<Udalost> oznacene = new ArrayList<>();
        boolean opakovana = false;
        // Ticked rows are found by instanceId in list order; opakovana becomes true if any ticked
        // event repeats.
        for (Udalost u : adapter.data) {
            if (adapter.markedEvents.contains(u.instanceId)) {
                oznacene.add(u);
                opakovana |= u.opakovanie != Udalost.TypOpakovania.REPEAT_NEVER;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With nothing ticked only an error is shown and nothing is deleted.
        if (oznacene.isEmpty()) {
            builder.setTitle(R.string.error)
                    .setMessage(R.string.errorMarkAtLeastOneEvent)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        builder.setMessage(R.string.questionEventDelete)
                .setNegativeButton(android.R.string.cancel, null);
        // The choice applies to all ticked events: ticking one single and one weekly event offers
        // both buttons, and for the single event zmaz ignores tentoABuduce, as it checks the
        // repeat type.
        if (opakovana) {
            builder.setPositiveButton(R.string.allEvents, (dialog, which) -> zmaz(oznacene, false))
                    .setNeutralButton(R.string.thisAndFutureEvents, (dialog, which) -> zmaz(oznacene, true));
        } else {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> zmaz(oznacene, false));
        }
        builder.show();
    }

    /**
     * Deletes each series once. With tentoABuduce a repeating series keeps its occurrences before
     * the ticked one: createNewFirstEvent gives that earlier part, which is created again.
     */
    private void zmaz(ArrayList<Udalost> oznacene, boolean tentoABuduce) {
        HashSet<Long> zmazane = new HashSet<>();
        for (Udalost u : oznacene) {
            // Two ticked rows with the same eventId belong to one series, so the second is skipped
            // once the series is deleted.
            if (!zmazane.add(u.eventId)) {
                continue;
            }
            // The earlier part is built from u before the series is deleted, then created as a new
            // event afterwards.
            Udalost prvaCast = tentoABuduce && u.opakovanie != Udalost.TypOpakovania.REPEAT_NEVER
                    ? dbHelper.createNewFirstEvent(u) : null;
            dbHelper.deleteEvent(u);
            if (prvaCast != null) {
                dbHelper.createEvent(prvaCast);
            }
        }
        // MainActivity's onResume sees this flag and rebuilds all month pages.
        MainActivity.eventDataChanged = true;
        nacitajUdalosti();
    }
}
