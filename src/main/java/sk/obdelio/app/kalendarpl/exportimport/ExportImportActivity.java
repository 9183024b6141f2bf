/*
 * Drives the screen for backing up, restoring and wiping calendar events: three buttons start
 * export to an ICS file shared through a chooser, import of a picked ICS or acld file, and
 * deletion of all events. Each action first passes isCalendarAvailableWithAlertDialog, then does
 * its slow work on a new Thread and posts dialogs and messages back with runOnUiThread. Import has
 * two stages: onActivityResult reads and parses the picked file and filters out events already
 * stored, and a dialog shows the counts. Only after the user confirms do importData or
 * importIcsData write anything. The progressDialog field is the state shared across these steps;
 * showProgressDialog sets it and dismissProgressDialog clears it.
 */
package sk.obdelio.app.kalendarpl.exportimport;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;

import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.ProgressDialog;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.dailytasks.DailyTasksExecutor;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.UdalostImported;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;
import sk.obdelio.app.kalendarpl.widget.CalendarChangedObserverJobService;
import sk.obdelio.app.kalendarpl.widget.ContactsContentObserverJobService;
import sk.obdelio.app.kalendarpl.widget.SimpleCalendarWidgetBig;
import sk.obdelio.app.kalendarpl.widget.SimpleCalendarWidgetSmall;
import sk.obdelio.app.kalendarpl.widget.WidgetConstants;
import sk.obdelio.app.kalendarpl.widget.WidgetUpdater;

public class ExportImportActivity extends AppCompatActivity {

    private static final String TAG = ExportImportActivity.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult in importFile. onActivityResult handles a
     * result only when its requestCode equals this value, so both must keep using this same field.
     */
    int PICK_FILE_REQUEST_CODE = 1;

    /**
     * The progress dialog currently shown, or null when none is shown. Each background action sets
     * it through showProgressDialog before starting its thread and clears it through
     * dismissProgressDialog when done. Showing a new one overwrites the reference without
     * dismissing the previous one.
     */
    Dialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout picks it up; the theme id
        // comes from ProUtils.
        setTheme(ProUtils.getApplicationTheme(getApplicationContext()));

        // The layout is inflated before any findViewById call below. Each description TextView is
        // then formatted with its button's label, and the import text also gets the file names
        // export.ics and export.acld.
        setContentView(R.layout.activity_export_import);

        // export
        ((TextView) findViewById(R.id.export_calendar_events_description)).setText(getResources().getString(R.string.export_calendar_events_description, getResources().getString(R.string.button_export_calendar_events)));

        Button buttonExportCalendarEvents = findViewById(R.id.button_export_calendar_events);
        // Export starts straight from the click; the availability check and the background work
        // happen in createFileWithExportedCalendarEventsAndSendIt.
        buttonExportCalendarEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFileWithExportedCalendarEventsAndSendIt();
            }
        });

        // import
        ((TextView) findViewById(R.id.import_calendar_events_description)).setText(getResources().getString(R.string.import_calendar_events_description, getResources().getString(R.string.button_import_calendar_events), "export.ics", "export.acld"));

        Button buttonImportCalendarEvents = findViewById(R.id.button_import_calendar_events);
        // Import opens the system document picker; the chosen file comes back later through
        // onActivityResult.
        buttonImportCalendarEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importFile();
            }
        });

        // delete
        ((TextView) findViewById(R.id.delete_all_calendar_events_description)).setText(getResources().getString(R.string.delete_all_calendar_events_description, getResources().getString(R.string.button_delete_all_calendar_events)));

        Button buttonDeleteAllCalendarEvents = findViewById(R.id.button_delete_all_calendar_events);
        // Delete only asks for confirmation here; the actual wipe starts from that dialog's
        // positive button.
        buttonDeleteAllCalendarEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteData();
            }
        });
    }

    /**
     * Create a file with exported calendar events in ics format and call share intent
     */
    private void createFileWithExportedCalendarEventsAndSendIt() {

        // check if calendar is available
        if (!isCalendarAvailableWithAlertDialog()) {
            // Stops here if calendar permissions are missing or calendar storage is disabled; the
            // check has already shown a dialog explaining why.
            return;
        }

        // The application context is captured for the worker thread, so the export is not tied to
        // this activity's lifetime.
        Context context = getApplicationContext();

        // Shown on the UI thread before the thread starts, so it stays visible for the whole
        // export; both the success path and the failure path dismiss it.
        showProgressDialog(R.string.progress_dialog_export);

        final Activity activity = this;

        // Writing the ICS file can be slow, so it runs off the UI thread. Any exception, from the
        // export or from building the share intent, lands in the catch below.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    CalendarICSImportExport calendarICSImportExport = new CalendarICSImportExport(context);

                    File file = calendarICSImportExport.exportCalendarToICS();

                    // The dismiss is posted to the UI thread because dialogs belong to it; sending
                    // then continues on this worker thread right after posting.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                        }
                    });

                    sendExportCalendarEvents(file);

                } catch (final Exception e) {
                    // Every failure in the block above is logged and reported with the same error
                    // message.
                    Log.e(TAG, "Error during export to ics file", e);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            AppUtils.showToastOrSnackbar(activity, R.string.export_error_cannot_create_csv_file);
                        }
                    });
                }

            }
        });

        thread.start();
    }

    /**
     * Shares the exported file through a chooser. The file is exposed as a content URI from the
     * FileProvider and attached as EXTRA_STREAM with a prefilled subject and text. Read access is
     * granted through the intent flag and also explicitly to each app the chooser intent resolves
     * to.
     */
    private void sendExportCalendarEvents(File file) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        // Get URI of file
        Uri uri = FileProvider.getUriForFile(
                getApplicationContext(),
                "sk.obdelio.app.kalendarpl.fileprovider",
                file);

        // Lets the receiving app read the content URI without holding its own storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A generic binary type is used instead of text/calendar, so the chooser offers any app
        // that accepts arbitrary files.
        String mime = "application/octet-stream";  // generic mime type
        intent.setType(mime);

        // Add attachment to message:
        intent.putExtra(Intent.EXTRA_SUBJECT, "export.ics");
        // setFlags replaces the flags added above, so the intent still carries only
        // FLAG_GRANT_READ_URI_PERMISSION.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The body text is a resource formatted with four arguments: the file name, the app name,
        // the export/import action label and the import button label.
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.export_mail_text,
                "export.ics",
                getResources().getString(R.string.app_name),
                getResources().getString(R.string.action_export_import),
                getResources().getString(R.string.button_import_calendar_events)));

        // Open chooser
        Intent sendIntent = Intent.createChooser(intent, getResources().getString(R.string.export_mail_chooser_text));
        // Each activity that the chooser intent resolves to gets read and write permission on the
        // URI directly, on top of the read flag carried by the intent.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(sendIntent);
    }

    /**
     * Call file import intent which calls onActivityResult()
     */
    private void importFile() {

        // check if calendar is available
        if (!isCalendarAvailableWithAlertDialog()) {
            // Same availability gate as for export; no picker opens if it fails.
            return;
        }

        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as a stream, which onActivityResult relies on when it calls openInputStream.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The wildcard type combined with EXTRA_MIME_TYPES lets the picker offer files of either
        // listed type. Which parser runs is decided later from the file name extension, not from
        // the MIME type.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/octet-stream",
                "text/calendar"
        });
        // The cast selects the Parcelable overload of putExtra for a null value, so no initial
        // folder is suggested to the picker.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, (Parcelable) null);
        // The picked document comes back in onActivityResult tagged with this request code.
        startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
    }

    /**
     * Reads the picked file on a worker thread and routes it by extension. acld files go through
     * the CSV parser and a database duplicate check, and ics files go through
     * CalendarICSImportExport. In both cases the counts are then shown in a confirmation dialog on
     * the UI thread. Nothing is written to the calendar here; writing happens only after the user
     * confirms.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Only handle the result of the ACTION_OPEN_DOCUMENT intent sent with PICK_FILE_REQUEST_CODE

        if (requestCode == PICK_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // Shown while the file is read, parsed and checked for duplicates.
            showProgressDialog(R.string.progress_dialog_import_check);

            final Activity activity = this;

            // File reading, parsing and the duplicate queries all run on this thread; result
            // dialogs and error messages are posted back through runOnUiThread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // The result data contains a URI for the document that the user selected.
                    if (resultData != null) {
                        // getData holds the URI of the chosen document; a null URI is treated like
                        // a missing file.
                        Uri uri = resultData.getData();
                        InputStream inputStream = null;

                        try {
                            // Read uri using the InputStream
                            if (uri != null) {
                                // openInputStream can return null. That case and a null URI both
                                // throw FileNotFoundException, so all three share one error path.
                                inputStream = getContentResolver().openInputStream(uri);
                                if (inputStream == null) {
                                    throw new FileNotFoundException();
                                }
                            } else {
                                throw new FileNotFoundException();
                            }

                        } catch (FileNotFoundException e) {
                            // The error message is shown on the UI thread and the thread returns,
                            // so parsing never starts without a stream.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    AppUtils.showToastOrSnackbar(activity, R.string.import_error_cannot_find_csv_file);
                                }
                            });
                            return;
                        }

                        // The extension is taken from the display name, not the MIME type:
                        // everything after the last dot, lowercased. For example "Export.ICS"
                        // gives "ics". A name without a dot gives the whole name lowercased,
                        // because lastIndexOf returns -1 and substring(0) keeps everything. A null
                        // name leaves the extension empty, which falls to the unknown-extension
                        // branch.
                        String fileName = getFileName(uri);
                        String fileNameExtension = "";
                        if (fileName != null) {
                            fileNameExtension = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
                        }

                        // startsWith rather than equals means any extension beginning with acld,
                        // such as "acld2", also takes this branch.
                        if (fileNameExtension.startsWith("acld")) {

                            try {
                                // The parser reads from the stream; the stream is closed only in
                                // the finally block below.
                                final ArrayList<UdalostImported> parsedEvents = ExportImportUtils.parseEventsFromCsvFile(inputStream);

                                // Duplicates are found by querying the local database once per
                                // parsed event; existsEvent decides which fields must match.
                                final ArrayList<UdalostImported> parsedEventsWithoutDuplicates = getParsedEventsWithoutDuplicates(parsedEvents, activity);

                                // show information to a user
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Both lists are passed so the dialog can show the total
                                        // and duplicate counts and import either list.
                                        showResultsAfterReadingTheFile(parsedEvents, parsedEventsWithoutDuplicates);
                                    }
                                });

                            } catch (CsvFileFormatException e) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A format error only shows a message here; dismissing the
                                        // progress dialog is left to the finally block.
                                        AppUtils.showToastOrSnackbar(activity, R.string.import_error_wrong_csv_file_format);
                                    }
                                });
                            }
                            finally {
                                try {
                                    // Closing the stream and dismissing the progress dialog run
                                    // whether parsing succeeded or threw a format error.
                                    inputStream.close();
                                    dismissProgressDialog();
                                } catch (IOException e) {
                                    // do nothing
                                }
                            }
                        }
                        else if (fileNameExtension.startsWith("ics")) {
                            // import from ICS file
                            CalendarICSImportExport calendarICSImportExport = new CalendarICSImportExport(activity.getApplicationContext());

                            try {
                                // The first list holds every event read from the file. The second
                                // is used by showResultsAfterReadingIcsFile as the events not yet
                                // present, and the difference in size between the two gives the
                                // duplicate count.
                                final List<VEvent> parsedEvents = calendarICSImportExport.parseEventsFromIcsFile(inputStream);

                                List<VEvent> parsedEventsWithoutDuplicates = calendarICSImportExport.eventsWithoutDuplicates(parsedEvents);

                                // show information to a user
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showResultsAfterReadingIcsFile(parsedEvents, parsedEventsWithoutDuplicates);
                                    }
                                });

                            } catch (Exception e) {
                                // Any exception from ICS parsing or the duplicate check ends in
                                // the same wrong-format message used for acld files; the progress
                                // dialog is dismissed in finally.
                                Log.e(TAG, "Error occured: " + e);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.showToastOrSnackbar(activity, R.string.import_error_wrong_csv_file_format);
                                    }
                                });
                            }
                            finally {
                                try {
                                    inputStream.close();
                                    dismissProgressDialog();
                                } catch (IOException e) {
                                    // do nothing
                                }
                            }
                        }
                        else {
                            // An extension that starts with neither acld nor ics is rejected with
                            // the wrong-format message, and the stream is never read.
                            Log.e(TAG, "Unknown extension: " + fileNameExtension);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    AppUtils.showToastOrSnackbar(activity, R.string.import_error_wrong_csv_file_format);
                                }
                            });
                        }
                    }
                }
            });
            thread.start();
        }

        // super is called for every result, right after the worker thread has been started rather
        // than after it finishes.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Returns a file name for the URI. For content URIs it is the provider's DISPLAY_NAME column;
     * otherwise, or when that lookup yields nothing, it is the last segment of the URI path. For
     * example, a file URI with path /sdcard/Download/export.acld gives export.acld. It is called
     * from the import worker thread after the stream has been opened.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            // A query with no projection returns all columns; only DISPLAY_NAME from the first row
            // is read.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // The cursor is closed even when reading the column throws.
                if (cursor != null)
                    cursor.close();
            }
        }
        // Fallback for non-content URIs or providers that give no name; if the path has no slash,
        // the whole path is returned.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Chooses one of three dialogs from the two list sizes. No events gives an information dialog
     * with only OK. Equal sizes offer to import every parsed event. Otherwise the message adds the
     * duplicate count and Import inserts only the filtered events. For example, 10 parsed and 7
     * new events show 10 events and 3 duplicates, and Import passes the 7 to importIcsData.
     */
    private void showResultsAfterReadingIcsFile(final List<VEvent> parsedEvents, List<VEvent> parsedEventsWithoutDuplicates) {
        if (parsedEvents.size() == 0) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.import_no_data_title)
                    .setMessage(getResources().getString(R.string.import_no_data_message))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel
                        }
                    }).create();
            // An outside touch is ignored, so the dialog closes only through its button or the
            // back key.
            alertDialog.setCanceledOnTouchOutside(false); //disallow cancel of AlertDialog on outside touch
            alertDialog.show();
        }
        else {
            // Equal sizes are taken to mean no duplicates were found, so the full parsed list is
            // the one imported.
            if (parsedEvents.size() == parsedEventsWithoutDuplicates.size()) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.import_existing_data_title)
                        .setMessage(getResources().getString(R.string.import_number_of_imported_events, parsedEvents.size()))
                        .setPositiveButton(getResources().getString(R.string.import_button_import), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK
                                importIcsData(parsedEvents);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.import_button_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel
                            }
                        }).create();
                alertDialog.setCanceledOnTouchOutside(false); //disallow cancel of AlertDialog on outside touch
                alertDialog.show();
            }
            else {
                String message;

                // The message joins three resource strings: the total count, the duplicate count
                // (the size difference) and an explanatory note, the last one after a blank line.
                message = getResources().getString(R.string.import_number_of_imported_events, parsedEvents.size()) + "\n" + getResources().getString(R.string.import_number_of_duplicated_events, parsedEvents.size() - parsedEventsWithoutDuplicates.size());
                message += "\n\n" + getResources().getString(R.string.import_duplicated_events_found_message);
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.import_existing_data_title)
                        .setMessage(message)
                        .setPositiveButton(getResources().getString(R.string.import_button_import), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK
                                importIcsData(parsedEventsWithoutDuplicates);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.import_button_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel
                            }
                        }).create();
                alertDialog.setCanceledOnTouchOutside(false); //disallow cancel of AlertDialog on outside touch
                alertDialog.show();
            }
        }
    }

    /**
     * Writes the confirmed VEvents to the calendar on a worker thread. It then prepares instances
     * of the recurring ones, rebuilds event notifications and refreshes widgets. Finally it tells
     * MainActivity to reload and shows a success message. An empty list only shows the
     * not-necessary message and starts no thread.
     */
    private void importIcsData(final List<VEvent> events) {
        if (!events.isEmpty()) {

            showProgressDialog(R.string.progress_dialog_import);

            final Activity activity = this;
            // insert events in a background thread
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    CalendarICSImportExport calendarICSImportExport = new CalendarICSImportExport(activity.getApplicationContext());

                    // Collects the ids of inserted recurring events. date starts at now and ends
                    // as the earliest of now and every collected recurring event's start.
                    List<Long> instancesFromDate = new ArrayList<>();
                    Date date = Date.from(Instant.now());

                    for (VEvent event: events) {
                        Long calendarEventId = calendarICSImportExport.addEventToCalendar(event);

                        // Only events that carry an RRULE property are collected, and events whose
                        // insert returned a null id are left out.
                        Property prop = event.getProperty("RRULE");

                        if (prop != null) {
                            if (calendarEventId != null) {

                                // For example, a recurring event that started two months ago moves
                                // date back to that start, while one starting next week leaves
                                // date at now.
                                if (date.after(event.getStartDate().getDate())) {
                                    date = event.getStartDate().getDate();
                                }
                                instancesFromDate.add(calendarEventId);
                            }
                        }
                    }

                    // prepare instances of recurring events from the earliest start date
                    calendarICSImportExport.warmupRecurringInstances(instancesFromDate, date);

                    // Event notifications are rebuilt only after all inserts and the
                    // recurring-instance warmup have finished.
                    DailyTasksExecutor.creteEventNotifications(activity.getApplicationContext(), false);

                    // update widgets
                    WidgetUpdater.updateWidgets(activity.getApplicationContext(), WidgetConstants.WIDGET_UPDATE_TYPE_EVENT_REMINDER_UPDATE, null, 5000L);

                    // After the import the dialog is dismissed, MainActivity is told to reload its
                    // data, and success is confirmed.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();

                            MainActivity.notifyCalendarDataSetChanged();

                            AppUtils.showToastOrSnackbar(activity, R.string.import_successful);
                        }
                    });
                }
            });
            thread.start();
        } else {
            AppUtils.showToastOrSnackbar(this, R.string.import_not_necessary);
        }
    }

    /**
     * The same three-way dialog as showResultsAfterReadingIcsFile, but for events parsed from an
     * acld file, and confirmation goes to importData. With 4 parsed and 4 new events the plain
     * count dialog appears. With 4 parsed and 1 new the message reports 3 duplicates, and Import
     * writes only that 1.
     */
    private void showResultsAfterReadingTheFile(ArrayList<UdalostImported> parsedEvents, final ArrayList<UdalostImported> parsedEventsWithoutDuplicates) {
        if (parsedEvents.size() == 0) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.import_no_data_title)
                    .setMessage(getResources().getString(R.string.import_no_data_message))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel
                        }
                    }).create();
            alertDialog.setCanceledOnTouchOutside(false); //disallow cancel of AlertDialog on outside touch
            alertDialog.show();
        }
        else {
            if (parsedEvents.size() == parsedEventsWithoutDuplicates.size()) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.import_existing_data_title)
                        .setMessage(getResources().getString(R.string.import_number_of_imported_events, parsedEvents.size()))
                        .setPositiveButton(getResources().getString(R.string.import_button_import), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK
                                importData(parsedEvents);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.import_button_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel
                            }
                        }).create();
                alertDialog.setCanceledOnTouchOutside(false); //disallow cancel of AlertDialog on outside touch
                alertDialog.show();
            }
            else {
                String message;

                message = getResources().getString(R.string.import_number_of_imported_events, parsedEvents.size()) + "\n" + getResources().getString(R.string.import_number_of_duplicated_events, parsedEvents.size() - parsedEventsWithoutDuplicates.size());
                message += "\n\n" + getResources().getString(R.string.import_duplicated_events_found_message);
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.import_existing_data_title)
                        .setMessage(message)
                        .setPositiveButton(getResources().getString(R.string.import_button_import), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK
                                importData(parsedEventsWithoutDuplicates);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.import_button_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel
                            }
                        }).create();
                alertDialog.setCanceledOnTouchOutside(false); //disallow cancel of AlertDialog on outside touch
                alertDialog.show();
            }
        }
    }

    /**
     * Keeps, in their original order, the parsed events for which existsEvent finds no matching
     * stored event, with one database lookup per event. An empty input gives an empty list. Events
     * are compared only with the database, never with each other, so two identical rows in one
     * file both stay.
     */
    private ArrayList<UdalostImported> getParsedEventsWithoutDuplicates(ArrayList<UdalostImported> parsedEvents, Activity activity) {
        ArrayList<UdalostImported> parsedEventsWithoutDuplicates = new ArrayList<UdalostImported>();

        KalendarDBHelper kalendarDBHelper = new KalendarDBHelper(activity.getApplicationContext());

        for (UdalostImported udalostImported: parsedEvents) {
            if (!existsEvent(kalendarDBHelper, udalostImported)) {
                parsedEventsWithoutDuplicates.add(udalostImported);
            }
        }

        return parsedEventsWithoutDuplicates;
    }

    /**
     * An imported event counts as existing when the database holds a matching event. Candidates
     * are read by the same text, whole-day flag (passed as 1 or 0) and casOd. A candidate must
     * also match on end time, alert flag and alert time, repeat type, repeat duration and count,
     * the day, month and year of casMaxOpakovania, and poznamka.
     */
    private boolean existsEvent(KalendarDBHelper kalendarDBHelper, UdalostImported udalostImported) {
        // from import
        String text = udalostImported.text;
        String note = udalostImported.poznamka;

        List<Udalost> udalostList = kalendarDBHelper.readEvent(text, udalostImported.celyDen ? 1 : 0, udalostImported.casOd);

        // from DB
        for (Udalost udalost: udalostList) {

            // prepare imported data for comparison

            // max day
            Calendar cal = Calendar.getInstance();
            // casMaxOpakovania is split into day, month and year in the default time zone, because
            // the stored event keeps these as separate fields. Calendar.MONTH is zero-based, the
            // same convention importData stores.
            cal.setTimeInMillis(udalostImported.casMaxOpakovania);

            int udalostImportedMaxDay = cal.get(Calendar.DAY_OF_MONTH);
            int udalostImportedMaxMonth = cal.get(Calendar.MONTH);
            int udalostImportedMaxYear = cal.get(Calendar.YEAR);

            // ending date for whole day
            long udalostImportedEndDate = udalostImported.casDo;

            // For a whole-day event that repeats, the end is moved one day back in GMT before
            // comparing, so an end at midnight GMT of day N+1 is compared as midnight GMT of day
            // N. Timed or non-repeating events are compared with casDo unchanged.
            if (udalostImported.celyDen && (udalostImported.opakovanie != Udalost.TypOpakovania.REPEAT_NEVER)) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.setTimeInMillis(udalostImportedEndDate);
                calendar.add(Calendar.DATE, -1);
                udalostImportedEndDate = calendar.getTimeInMillis();
            }

            // Every listed field must be equal; the first stored row that matches all of them ends
            // the search with true.
            if ((udalost.casDo == udalostImportedEndDate) && (udalost.celyDen == udalostImported.celyDen) && (udalost.upozornenie == udalostImported.upozornenie) &&
                    (udalost.casUpozornenia == udalostImported.casUpozornenia) &&
                    (udalost.opakovanie == (udalostImported.opakovanie)) && (udalost.trvanieOpakovania == udalostImported.trvanieOpakovania) &&
                    (udalost.pocetOpakovani == udalostImported.pocetOpakovani) &&
                    (udalost.denMaxOpakovania == udalostImportedMaxDay) && (udalost.mesiacMaxOpakovania == udalostImportedMaxMonth) &&
                    (udalost.rokMaxOpakovania == udalostImportedMaxYear) && (note.equals(udalost.poznamka))) {

                return true;
            }
        }

        return false;
    }

    /**
     * Inserts the confirmed acld events into the app database on a worker thread. Each millisecond
     * timestamp is converted into the separate hour, minute, day, month and year fields the
     * Udalost constructor takes. An empty list only shows the not-necessary message.
     */
    private void importData(final ArrayList<UdalostImported> parsedEvents) {
        if (parsedEvents.size() > 0) {

            showProgressDialog(R.string.progress_dialog_import);

            // insert calendar events in a background thread
            final Activity activity = this;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Get the Shared Preferences values related to import
                    int timeoutBetweenInsertMs = 250;   // default 250ms
                    // The pause between inserts is 250 ms by default and 10 ms when the preference
                    // is_main_calendar is true. With 100 events that adds about 25 s of sleeping
                    // instead of about 1 s.
                    boolean isMainCalendar = PreferenceManager.getDefaultSharedPreferences(ExportImportActivity.this.getApplication().getApplicationContext()).getBoolean("is_main_calendar", false);

                    if (isMainCalendar) {
                        // shorter timeout between inserts for the main calendar
                        timeoutBetweenInsertMs = 10;
                    }

                    // One helper instance is reused for all inserts.
                    KalendarDBHelper kalendarDBHelper = new KalendarDBHelper(activity.getApplicationContext());

                    for (UdalostImported udalostImport : parsedEvents) {

                        // time
                        Calendar calendar;

                        // whole day events
                        if (udalostImport.celyDen) {
                            // get begin time - must be in GMT
                            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        }
                        // not whole day events
                        else {
                            // get begin time
                            calendar = Calendar.getInstance();
                        }
                        // Whole-day starts are read in GMT and timed starts in the default zone,
                        // so the same millisecond value can give a different day and hour for the
                        // two kinds.
                        calendar.setTimeInMillis(udalostImport.casOd);
                        int odHodina = calendar.get(Calendar.HOUR_OF_DAY);
                        int odMinuta = calendar.get(Calendar.MINUTE);
                        int odDen = calendar.get(Calendar.DAY_OF_MONTH);
                        int odMesiac = calendar.get(Calendar.MONTH);
                        int odRok = calendar.get(Calendar.YEAR);

                        // whole day events
                        if (udalostImport.celyDen) {
                            // get end time (saved in DB one day earlier)
                            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            // Whole-day ends are stored one day earlier: a casDo at midnight GMT
                            // of day N+1 becomes day N at 00:00. This is the same shift
                            // existsEvent applies when comparing.
                            calendar.setTimeInMillis(udalostImport.casDo);
                            calendar.add(Calendar.DATE, -1);
                        }
                        // not whole day events
                        else {
                            calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(udalostImport.casDo);
                        }

                        int doHodina = calendar.get(Calendar.HOUR_OF_DAY);
                        int doMinuta = calendar.get(Calendar.MINUTE);
                        int doDen = calendar.get(Calendar.DAY_OF_MONTH);
                        int doMesiac = calendar.get(Calendar.MONTH);
                        int doRok = calendar.get(Calendar.YEAR);

                        // upozornenie time
                        calendar = Calendar.getInstance();
                        // Alert times and max-repeat times are always split in the default zone,
                        // even for whole-day events.
                        calendar.setTimeInMillis(udalostImport.casUpozornenia);
                        int upozorenieHodina = calendar.get(Calendar.HOUR_OF_DAY);
                        int upozorenieMinuta = calendar.get(Calendar.MINUTE);
                        int upozorenieDen = calendar.get(Calendar.DAY_OF_MONTH);
                        int upozorenieMesiac = calendar.get(Calendar.MONTH);
                        int upozorenieRok = calendar.get(Calendar.YEAR);

                        // upozornenie repeat time
                        calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(udalostImport.casMaxOpakovania);
                        int denMaxOpakovania = calendar.get(Calendar.DAY_OF_MONTH);
                        int mesiacMaxOpakovania = calendar.get(Calendar.MONTH);
                        int rokMaxOpakovania = calendar.get(Calendar.YEAR);

                        // insert data into calendar
                        kalendarDBHelper.createEvent(new Udalost(0L, 0L, udalostImport.text, udalostImport.celyDen, odHodina, odMinuta, odDen, odMesiac, odRok, doHodina, doMinuta, doDen, doMesiac, doRok,
                                udalostImport.upozornenie, upozorenieHodina, upozorenieMinuta, upozorenieDen, upozorenieMesiac, upozorenieRok, udalostImport.opakovanie,
                                udalostImport.trvanieOpakovania, udalostImport.pocetOpakovani, denMaxOpakovania, mesiacMaxOpakovania, rokMaxOpakovania, null,
                                udalostImport.poznamka));

                        // sleep current thread
                        try {
                            // The sleep spaces the inserts apart; an interrupt only prints the
                            // stack trace, and the loop goes on with the next event.
                            Thread.sleep(timeoutBetweenInsertMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // update widgets
                    WidgetUpdater.updateWidgets(activity.getApplicationContext(), WidgetConstants.WIDGET_UPDATE_TYPE_EVENT_REMINDER_UPDATE, null, 5000L);

                    // After the inserts the dialog is dismissed, MainActivity reloads its data,
                    // and success is shown.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();

                            MainActivity.notifyCalendarDataSetChanged();

                            AppUtils.showToastOrSnackbar(activity, R.string.import_successful);
                        }
                    });
                }
            });
            thread.start();
        } else {
            AppUtils.showToastOrSnackbar(this, R.string.import_not_necessary);
        }
    }

    /**
     * Returns true only when READ_CALENDAR and WRITE_CALENDAR are both granted and
     * MainActivity.calendarStorageDisabled is false. Otherwise it shows an information dialog for
     * the failed condition and returns false. It never requests the permissions itself.
     * Permissions are checked first, so a missing permission is reported even when storage is also
     * disabled.
     */
    private boolean isCalendarAvailableWithAlertDialog() {
        // check permission for reading calendar
        if ((AppUtils.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) ||
                (AppUtils.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {

            // info dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.insufficientPrivileges));
            builder.setMessage(getResources().getString(R.string.importExportAccessToCalendarNotGranted))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });
            final AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);  //disallow cancel of AlertDialog on outside touch
            alertDialog.show();

            // false makes every caller return before showing a progress dialog or starting work.
            return false;
        }
        else if (MainActivity.calendarStorageDisabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.calendarStorageDisabledTitle));
            builder.setMessage(getResources().getString(R.string.importExportCalendarStorageDisabledInfo))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });
            final AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);  //disallow cancel of AlertDialog on outside touch
            alertDialog.show();

            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Ask the user to confirm deleting all calendar events
     */
    private void deleteData() {

        // check if calendar is available
        if (!isCalendarAvailableWithAlertDialog()) {
            // Without calendar access nothing is offered for deletion.
            return;
        }

        // Nothing is deleted until the positive button runs deleteCalendarFromDatabase; cancel
        // only closes the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_all_calendar_events_title)
                .setMessage(getResources().getString(R.string.delete_data_confirm_message))
                .setPositiveButton(getResources().getString(R.string.delete_data_delete_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCalendarFromDatabase();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.delete_data_cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);  //disallow cancel of AlertDialog on outside touch
        alertDialog.show();
    }

    /**
     * Wipes the stored events through KalendarDBHelper.deleteCalendar on a worker thread and
     * refreshes widgets. It then hands over to confirmDelete on the UI thread, which also
     * dismisses the progress dialog shown here.
     */
    private void deleteCalendarFromDatabase() {
        showProgressDialog(R.string.progress_dialog_delete_data);

        final Activity activity = this;
        // delete events in a background thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                KalendarDBHelper kalendarDBHelper = new KalendarDBHelper(activity.getApplicationContext());
                kalendarDBHelper.deleteCalendar();

                // update widgets
                WidgetUpdater.updateWidgets(activity.getApplicationContext(), WidgetConstants.WIDGET_UPDATE_TYPE_EVENT_REMINDER_UPDATE, null, 5000L);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        confirmDelete();
                    }
                });
            }
        });
        thread.start();
    }

    private void confirmDelete() {
        // The application context is captured before the dialog so it stays usable in the OK
        // handler after finishAffinity has closed the activities.
        final Context context = this.getApplicationContext();

        dismissProgressDialog();

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_data_successful_title)
                .setMessage(getResources().getString(R.string.delete_data_successful_message))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity closes this activity and the ones below it in the task.
                        // The job services and the daily task plan that follow are set up only if
                        // at least one small or big widget exists.
                        finishAffinity();

                        if (SimpleCalendarWidgetSmall.getWidgetIds(context).length > 0 || SimpleCalendarWidgetBig.getWidgetIds(context).length > 0) {
                            ContactsContentObserverJobService.createContactsContentObserverJobService(context);
                            CalendarChangedObserverJobService.createCalendarChangedObserverJobService(context);
                            DailyTasksExecutor.planNextExecution(context, false);
                        }
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);  //disallow cancel of AlertDialog on outside touch
        alertDialog.show();
    }

    /**
     * Show progress dialog
     */
    private void showProgressDialog(int messageId) {
        // show progress dialog
        progressDialog = ProgressDialog.create(this, messageId);
        // Runs on the UI thread; every caller calls it before starting its worker thread.
        progressDialog.show();
    }

    /**
     * Hide progress dialog
     */
    private void dismissProgressDialog() {
        // A call with no dialog shown, or a repeated call, does nothing, because the field is
        // reset to null after each dismiss.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
