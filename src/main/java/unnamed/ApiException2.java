/*
 * Checked exception that carries an integer error code, a message string, or both, depending on
 * the constructor. The message is kept in its own field and never passed to Exception, so
 * getMessage returns null and callers must read getErrorMessage.
 */
package unnamed;

public class ApiException2 extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int ERROR_CODE_1 = 1;
    public static final int ERROR_CODE_2 = 2;
    public static final int ERROR_CODE_3 = 3;
    public static final int ERROR_CODE_4 = 4;
    public static final int ERROR_CODE_5 = 5;
    public static final int ERROR_CODE_6 = 6;
    public static final int ERROR_CODE_7 = 7;

    public static final int ERROR_CODE_100 = 100;
    public static final int ERROR_CODE_101 = 101;
    public static final int ERROR_CODE_102 = 102;
    public static final int ERROR_CODE_104 = 104;
    public static final int ERROR_CODE_105 = 105;
    public static final int ERROR_CODE_106 = 106;
    public static final int ERROR_CODE_107 = 107;
    public static final int ERROR_CODE_108 = 108;

    /**
     * Stays 0 when built from a message only; the message stays null when built from a code only.
     */
    private int errorCode;
    private String errorMessage;

    public ApiException2(int errorCode) {
        this.errorCode = errorCode;
    }

    public ApiException2(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ApiException2(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
