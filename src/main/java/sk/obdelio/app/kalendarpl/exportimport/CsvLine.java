/*
 * Builds and parses one record of semicolon-separated text, the format used for export files.
 * Writers use the no-argument constructor and the add methods, each of which appends one value and
 * a trailing semicolon to line; getBytes then returns the result. Readers get an instance from
 * readCsvLine, whose constructor trims the text and splits it into columns, which the parse
 * methods convert by index. The parse methods need the String constructor, because the other one
 * leaves columns null. Strings are wrapped in double quotes with inner quotes doubled, while
 * numbers and booleans are written bare.
 */
package sk.obdelio.app.kalendarpl.exportimport;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a CSV line whose columns are separated by semicolons.
 */
public class CsvLine {

    final char QUOTATION_MARK = '"';
    final char SEMICOLON = ';';
    final String TRUE = "true";
    final String FALSE = "false";

    /**
     * Filled only by the String constructor, and stays null for records that are being built.
     */
    private ArrayList<String> columns = null;
    private String line = "";

    public CsvLine() {
    }

    public CsvLine(String line) {
        this.line = line.trim();
        columns = splitLine();
    }

    public void add(String s) {
        // Doubling inner quotes lets splitLine and parseStringFromColumn tell them apart from the
        // closing quote, so the text a"b is written as "a""b";.
        String cell = s.replaceAll("\"", "\"\"");
        line += QUOTATION_MARK + cell + QUOTATION_MARK + SEMICOLON;
    }

    public void add(int value) {
        line += value + ";";
    }

    public void add(long value) {
        line += value + ";";
    }

    public void add(boolean value) {
        line += (value ? TRUE : FALSE) + SEMICOLON;
    }

    public void newLine() {
        line += "\n";
    }

    public byte[] getBytes() {
        // Uses the platform default charset, which is also the charset the import reader in
        // ExportImportUtils uses.
        return line.getBytes();
    }

    /**
     * Splits line at semicolons outside quotes, and each column keeps its surrounding quotes until
     * parseStringFromColumn strips them. Because every writer appends a trailing semicolon, no
     * empty column follows the last value: "a";true;5; gives the three columns "a" (still quoted),
     * true and 5. An empty line gives no columns at all.
     */
    private ArrayList<String> splitLine() {

        ArrayList<String> parsedColumns = new ArrayList<>();
        // True while inside a quoted column, where a semicolon belongs to the text.
        boolean columnWithSemicolon = false;
        String nextColumn = "";

        for(int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            if(columnWithSemicolon) {
                if (c == QUOTATION_MARK) {
                    // add quotation mark, it may either end the column or be inside column
                    nextColumn += c;
                    i++; // to the next char
                    if (i >= line.length()) {
                        parsedColumns.add(nextColumn);
                        break;
                    }
                    c = line.charAt(i);
                    // For "x""y"; the first inner quote has just been added and the second is
                    // added at the end of the loop body. The column stays "x""y" until the final
                    // quote meets the semicolon.
                    if (c == QUOTATION_MARK) {
                        // double quotation mark is quotation mark and we do nothing, just add it to nextColumn
                    } else if (c == SEMICOLON) {
                        // end the column
                        parsedColumns.add(nextColumn);
                        nextColumn = "";
                        columnWithSemicolon = false;
                        continue;
                    } else {
                        // wrong INPUT!!!
                        columnWithSemicolon = false;
                    }
                }
            }
            else {
                if(c == QUOTATION_MARK)
                    columnWithSemicolon = true;
                if(c == SEMICOLON) {
                    parsedColumns.add(nextColumn);
                    nextColumn = "";
                    continue; // this way we don't add semicolon to a column, otherwise not
                }
            }

            nextColumn += c;
            // Adds the last column when the line does not end with a semicolon.
            if(i == line.length()-1)
                parsedColumns.add(nextColumn);
        }

        return parsedColumns;
    }

    public String parseStringFromColumn(int i) throws CsvFileFormatException {
        String colStr = columns.get(i);
        // Any column that is not wrapped in quotes, including an empty one, is rejected.
        if(colStr.length() < 2 || !(colStr.startsWith(String.valueOf(QUOTATION_MARK))) || !(colStr.endsWith(String.valueOf(QUOTATION_MARK))))
            throw new CsvFileFormatException();
        return colStr.substring(1, colStr.length()-1).replaceAll("\"\"", "\"");
    }

    public boolean parseBooleanFromColumn(int i) throws CsvFileFormatException {
        String colStr = columns.get(i);
        // Only the exact lowercase words written by add(boolean) are accepted.
        if(TRUE.equals(colStr))
            return true;
        else if (FALSE.equals(colStr))
            return false;
        else
            throw new CsvFileFormatException();
    }

    public int getNumberOfColumns() {
        return columns.size();
    }

    public long parseLongFromColumn(int i) throws CsvFileFormatException {
        String colStr = columns.get(i);
        try {
            // The column is not trimmed, so surrounding spaces make the value fail to parse and
            // raise CsvFileFormatException.
            return Long.valueOf(colStr);
        }
        catch(NumberFormatException e) {
            throw new CsvFileFormatException();
        }
    }

    public int parseIntFromColumn(int i) throws CsvFileFormatException {
        String colStr = columns.get(i);
        try {
            return Integer.valueOf(colStr);
        }
        catch(NumberFormatException e) {
            throw new CsvFileFormatException();
        }
    }

    /**
     * Reads one record character by character and stops at a newline outside quotes or at the end
     * of the stream, so quoted text may span several lines. The newline itself is not kept. At the
     * end of the stream it returns an empty record with no columns.
     */
    static CsvLine readCsvLine(BufferedReader bufferedReader) throws CsvFileFormatException {
        StringBuilder csvLine = new StringBuilder();
        try {
            int c;
            Character newLine = Character.valueOf('\n');
            Character quotationMark = Character.valueOf('"');
            // True between an opening quote and its closing quote.
            boolean escaped = false;
            while ((c = bufferedReader.read()) != -1) {

                if (!escaped) {
                    if(c == newLine) {
                        break;
                    }
                    else if (c == quotationMark) {
                        escaped = true;
                    }
                }
                else {
                    // Inside quotes, a quote is appended and the next character is read. A second
                    // quote keeps the state quoted and is appended below; any other character
                    // closes the quotes and is handled as unquoted.
                    if (c == quotationMark) {
                        csvLine.append((char)c);
                        c = bufferedReader.read();
                        if(c == -1)
                            break;
                        if(c != quotationMark) {
                            escaped = false;
                            if(c == newLine)
                                break;
                        }
                    }
                }

                csvLine.append((char)c);
            }
        } catch (IOException e) {
            // Read failures are reported as format errors.
            throw new CsvFileFormatException();
        }

        return new CsvLine(csvLine.toString());
    }
}
