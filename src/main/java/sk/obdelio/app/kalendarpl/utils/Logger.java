/*
 * Declares an empty class with no fields or methods.
 */
package sk.obdelio.app.kalendarpl.utils;

public class Logger {
}
