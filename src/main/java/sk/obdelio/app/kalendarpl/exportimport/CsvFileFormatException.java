package sk.obdelio.app.kalendarpl.exportimport;

/**
 * Exception thrown when an attempt to import a badly formatted CSV file is made.
 */

public class CsvFileFormatException extends java.lang.Exception {}
