/*
 * Holds one calendar reminder: PROJECTION lists the Reminders columns to query, the int constants
 * are their indices in that array, and the fields keep one row's values.
 */
package sk.obdelio.app.kalendarpl.db;

import android.provider.CalendarContract.Reminders;

public class ReminderModel {
    // Projection array.
    public static final String[] PROJECTION = new String[] {
        Reminders._ID,                      // 0
        Reminders.EVENT_ID,                 // 1
        Reminders.METHOD,                   // 2
        Reminders.MINUTES,                  // 3
    };

    // The indices for the projection array above.
    public static final int _ID = 0;
    public static final int EVENT_ID = 1;
    public static final int METHOD = 2;
    public static final int MINUTES = 3;

    /**
     * These fields are filled only through the constructor, in the same order as PROJECTION's
     * columns.
     */
    public long id;
    public long eventId;
    public int method;
    public int minutes;

	public ReminderModel(long id, long eventId, int method, int minutes) {
		this.id=id;
		this.eventId=eventId;
		this.method=method;
		this.minutes=minutes;
	}
}
