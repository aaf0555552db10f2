/*
 * Checked exception that carries only a message. Callers here catch it around the device ID lookup
 * and header signing.
 */
package ir.melnolor.sdk.exception;

/**
 * SDK exception
 */
@SuppressWarnings("WeakerAccess")
public final class SdkException extends Exception {

    public SdkException(String message) {
        super(message);
    }

}
