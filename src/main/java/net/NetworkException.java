package net;

public final class NetworkException extends RuntimeException {

    /** For errors that have a cause. */
    public NetworkException(Throwable cause) {
        super("Network error.", cause);
    }

    /** For errors without an underlying cause. */
    public NetworkException(String message) {
        // An explicit null cause makes any later initCause call throw.
        super(message, null);
    }
}
