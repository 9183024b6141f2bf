/*
 * Declares a public class with no fields, constructors or methods.
 */
package sk.obdelio.app.kalendarpl;

public class Logger {
}
