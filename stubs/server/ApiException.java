package server;

/**
 * Part of the stand-in app server (see AppServer): a refused call. {@code code} and the message
 * become the envelope's {@code code} and {@code info}: 1 a failure the app shows, 2 the session
 * has ended (the app logs out).
 */
public class ApiException extends Exception {

    public static final int FAILED = 1;
    public static final int SESSION = 2;

    final int code;

    public ApiException(int code, String info) {
        super(info);
        this.code = code;
    }

    /** A plain failure (code 1) with the text the app shows. */
    public ApiException(String info) {
        this(FAILED, info);
    }
}
