/*
 * Checked exception that RemoteServer throws for failed trial requests, carrying a message, a
 * cause or both.
 */
package sk.obdelio.app.kalendarpl.versionpro.trial;

public class RemoteServerException extends Exception{

    public RemoteServerException(String message) {
        super(message);
    }

    public RemoteServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteServerException(Throwable cause) {
        super(cause);
    }
}
