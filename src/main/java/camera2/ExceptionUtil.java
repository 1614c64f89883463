package camera2;

public class ExceptionUtil {
    /**
     * The message of the exception or, when it has none, of the first cause that has one; null if
     * none has.
     */
    public static String getMessage(Throwable e) {
        while (e.getMessage() == null && e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage();
    }
}
