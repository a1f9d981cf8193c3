// Stand-in for the host platform's base exception (kd.bos API); not the real platform.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        String msg = code.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        return msg.contains("{0}") ? MessageFormat.format(msg.replace("'", "''"), args) : msg + " " + args[0];
    }
}
