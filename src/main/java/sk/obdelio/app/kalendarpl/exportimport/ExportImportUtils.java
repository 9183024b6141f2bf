/*
 * Converts calendar events to and from the semicolon-separated format of CsvLine. Export builds
 * one header record and then one 29-column record per event. Import checks the header through
 * parseAndCheckHeader, then reads records through parseNextEvent until one has no columns, and
 * returns them as UdalostImported objects. Months are written as 1 to 12, one more than the
 * Calendar index kept in the event fields. A separate method removes the export.ics file from the
 * app's files directory.
 */
package sk.obdelio.app.kalendarpl.exportimport;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.UdalostImported;

/**
 * This class serves as helper for exporting and importing calendar events.
 * It is able to export them into a CSV file and to import them from it.
 */
public class ExportImportUtils {

    static final String FILE_NAME = "export.acld";
    static final String FILE_PROVIDER = "fileprovider";
    static final String FILE_HEADER_COMPANY = "Obdelio";
    static final String FILE_HEADER_DATA_TYPE = "calendar";
    static final String VERSION_1 = "V1";
    static final String FILE_HEADER_VERSION = VERSION_1;

    /**
     * Produces four quoted columns: the three constants and the export time in the default time
     * zone. Import checks the column count and the first three values.
     */
    static CsvLine createHeaderLine() {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = timeFormat.format(currentTime);
        CsvLine csvLine = new CsvLine();
        csvLine.add(ExportImportUtils.FILE_HEADER_COMPANY);
        csvLine.add(ExportImportUtils.FILE_HEADER_DATA_TYPE);
        csvLine.add(ExportImportUtils.FILE_HEADER_VERSION);
        csvLine.add(time);
        csvLine.newLine();

        return csvLine;
    }

    /**
     * Writes 29 columns in the order that parseNextEvent reads them by index: 0 text, 1 celyDen, 2
     * casOd, 8 casDo, 14 upozornenie, 15 casUpozornenia, 21 to 23 repetition, 24 to 27 repetition
     * limit, 28 poznamka. The hour, minute, day, month and year columns are written but never read
     * back.
     */
    static CsvLine createEventLine(Udalost event) {
        CsvLine csvLine = new CsvLine();
        csvLine.add(event.text);
        csvLine.add(event.celyDen);
        csvLine.add(event.casOd);
        csvLine.add(event.hodinaOd);
        csvLine.add(event.minutaOd);
        csvLine.add(event.denOd);
        csvLine.add(event.mesiacOd+1);
        csvLine.add(event.rokOd);
        csvLine.add(event.casDo);
        // For all-day events the end fields come from casDo in GMT minus one day. A casDo of 00:00
        // GMT on 16 March is written as hour 0, day 15, month 3.
        if(event.celyDen) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTimeInMillis(event.casDo);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            csvLine.add(calendar.get(Calendar.HOUR_OF_DAY));
            csvLine.add(calendar.get(Calendar.MINUTE));
            csvLine.add(calendar.get(Calendar.DAY_OF_MONTH));
            csvLine.add(calendar.get(Calendar.MONTH) + 1);
            csvLine.add(calendar.get(Calendar.YEAR));
        } else {
            csvLine.add(event.hodinaDo);
            csvLine.add(event.minutaDo);
            csvLine.add(event.denDo);
            csvLine.add(event.mesiacDo + 1);
            csvLine.add(event.rokDo);
        }
        csvLine.add(event.upozornenie);
        csvLine.add(event.casUpozornenia);
        csvLine.add(event.hodinaUpozornenia);
        csvLine.add(event.minutaUpozornenia);
        csvLine.add(event.denUpozornenia);
        // The reminder month is shifted to 1 to 12 only when a reminder is set; otherwise the
        // stored value is written unchanged.
        csvLine.add(event.upozornenie ? event.mesiacUpozornenia + 1 : event.mesiacUpozornenia);
        csvLine.add(event.rokUpozornenia);
        csvLine.add(event.opakovanie.getValue());
        csvLine.add(event.trvanieOpakovania.getValue());
        csvLine.add(event.pocetOpakovani);
        // Keeps the time of day of casOd in the default time zone and replaces its date with the
        // repetition limit. With casOd at 10:30, the result is 10:30 on day denMaxOpakovania of
        // the limit month and year.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(event.casOd);
        cal.set(Calendar.DAY_OF_MONTH, event.denMaxOpakovania);
        cal.set(Calendar.MONTH, event.mesiacMaxOpakovania);
        cal.set(Calendar.YEAR, event.rokMaxOpakovania);
        csvLine.add(cal.getTimeInMillis());
        csvLine.add(event.denMaxOpakovania);
        csvLine.add(event.mesiacMaxOpakovania + 1);
        csvLine.add(event.rokMaxOpakovania);
        csvLine.add(event.poznamka);
        csvLine.newLine();

        return csvLine;
    }

    /**
     * Deletes the file, which had been generated for exporting calendar events into external apps.
     * @param context Context
     */
    public static void deleteFileWithExportedCalendarEvents(Context context) {
        // Tries three ways in turn and stops once the file is gone: File.delete, deleting the
        // canonical path, and Context.deleteFile by name. Failures are ignored.
        File file = new File(context.getFilesDir(), "export.ics");
        file.delete();
        if (file.exists()) {
            try {
                file.getCanonicalFile().delete();
            } catch (IOException e) {}
            if (file.exists()) {
                context.deleteFile(file.getName());
            }
        }
    }

    /**
     * Throws CsvFileFormatException when the header or any record is malformed. Records are read
     * until one has no columns, which happens at a blank line or at the end of the stream.
     */
    public static ArrayList<UdalostImported> parseEventsFromCsvFile(InputStream inputStream) throws CsvFileFormatException {
        ArrayList<UdalostImported> importedEvents = new ArrayList<>();

        InputStreamReader is = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(is);

        try {
            try {
                parseAndCheckHeader(CsvLine.readCsvLine(bufferedReader));
                while(true) {
                    UdalostImported udalost = parseNextEvent(CsvLine.readCsvLine(bufferedReader));
                    if(udalost != null)
                        importedEvents.add(udalost);
                    else
                        break;
                }
                // An IOException here is caught below, and the events collected so far are still
                // returned.
                bufferedReader.close();
            }
            catch(CsvFileFormatException formatException) {
                // The reader is closed before the exception is rethrown. If closing fails, the
                // events parsed so far are returned instead of the exception.
                try {
                    bufferedReader.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    return importedEvents;
                }
                throw formatException;
            }
        }
        catch(IOException exception) {
            // the events parsed so far are returned
        }
        finally {
            // Runs on every path, including the rethrow, and also closes the InputStreamReader.
            try {
                is.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        return importedEvents;
    }

    /**
     * Checks only the column count and the first three values, so an unknown version is rejected.
     * The export time in the fourth column is not checked.
     */
    private static void parseAndCheckHeader(CsvLine csvLine) throws CsvFileFormatException {
        // the header is parsed and checked, nothing is returned

        if(csvLine.getNumberOfColumns() != 4)
            throw new CsvFileFormatException();
        String colCompany = csvLine.parseStringFromColumn(0);
        String colDataType = csvLine.parseStringFromColumn(1);
        String colVersion = csvLine.parseStringFromColumn(2);

        if(!(FILE_HEADER_COMPANY.equals(colCompany)) || !(FILE_HEADER_DATA_TYPE.equals(colDataType)) || !(VERSION_1.equals(colVersion)))
            throw new CsvFileFormatException();
    }

    private static UdalostImported parseNextEvent(CsvLine csvLine) throws CsvFileFormatException {

        // At the end of the stream readCsvLine returns an empty record, so end of file also ends
        // the import.
        if(csvLine.getNumberOfColumns() == 0) // an empty line ends the list of events...
            return null;

        if(csvLine.getNumberOfColumns() != 29) // ...otherwise all 29 columns are expected
            throw new CsvFileFormatException();

        String text = csvLine.parseStringFromColumn(0);
        boolean celyDen = csvLine.parseBooleanFromColumn(1);
        long casOd = csvLine.parseLongFromColumn(2);
        long casDo = csvLine.parseLongFromColumn(8);
        boolean upozornenie = csvLine.parseBooleanFromColumn(14);
        long casUpozornenia = csvLine.parseLongFromColumn(15);
        // A null result from valueOf, meaning an unknown repetition code, is treated as a format
        // error.
        Udalost.TypOpakovania opakovanie = Udalost.TypOpakovania.valueOf(csvLine.parseIntFromColumn(21));
        if(opakovanie == null)
            throw new CsvFileFormatException();
        Udalost.TrvanieOpakovania trvanieOpakovania = Udalost.TrvanieOpakovania.valueOf(csvLine.parseIntFromColumn(22));
        if(trvanieOpakovania == null)
            throw new CsvFileFormatException();
        int pocetOpakovani = csvLine.parseIntFromColumn(23);
        // Both the limit in milliseconds and its day, month and year are read. The month is passed
        // on as written, in the range 1 to 12.
        long casMaxOpakovania = csvLine.parseLongFromColumn(24);
        int denMaxOpakovania = csvLine.parseIntFromColumn(25);
        int mesiacMaxOpakovania = csvLine.parseIntFromColumn(26);
        int rokMaxOpakovania = csvLine.parseIntFromColumn(27);
        String poznamka = csvLine.parseStringFromColumn(28);

        return new UdalostImported(text, celyDen, casOd, casDo, upozornenie, casUpozornenia,
                opakovanie, trvanieOpakovania, pocetOpakovani, casMaxOpakovania, denMaxOpakovania, mesiacMaxOpakovania,
                rokMaxOpakovania, null, poznamka);
    }
}
