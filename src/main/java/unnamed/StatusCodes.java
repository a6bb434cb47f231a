/*
 * Named integer constants, each equal to the number in its name; this code does not reference any
 * of them.
 */
package unnamed;

public class StatusCodes {

    public static final int CODE_100 = 100;

    public static final int CODE_101 = 101;

    public static final int CODE_200 = 200;

    public static final int CODE_201 = 201;

    public static final int CODE_213 = 213;

    public static final int CODE_217 = 217;

    public static final int CODE_232 = 232;

    public static final int CODE_234 = 234;

    public static final int CODE_235 = 235;

    public static final int CODE_239 = 239;

    public static final int CODE_241 = 241;

    public static final int CODE_242 = 242;

    public static final int CODE_243 = 243;

    public static final int CODE_244 = 244;

    /**
     * CODE_237 and CODE_238 are declared after CODE_244, so the constants are not in numeric
     * order.
     */
    public static final int CODE_237 = 237;

    public static final int CODE_238 = 238;

}
