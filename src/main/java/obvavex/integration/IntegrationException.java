/*
 * Checked exception for integration failures; each of its four constructors only passes an
 * optional message and cause to Exception.
 */
package obvavex.integration;

public class IntegrationException extends Exception {

    public IntegrationException() {
    }

    public IntegrationException(String message) {
        super(message);
    }

    public IntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public IntegrationException(Throwable cause) {
        super(cause);
    }

}
