package sk.obdelio.app.kalendarpl.utils;

/**
 * Has no members and is not used by the code shown.
 */
public class Logger {
}
