/*
 * Declares an empty final class in the data package, with no members.
 */
package sk.obdelio.app.kalendarpl.data;

public final class Udalost$$ExternalSyntheticBackport0 {
}
