/*
 * Each of the two arrays is sized to the number of ModeType constants and holds 1 at the duo
 * ordinal and 0 everywhere else, so an ordinal lookup maps duo to case 1.
 */
package unnamed;

// Ordinal lookup tables for switches over TwoStepVerification.ModeType.
public final class AppTypeSwitchMap {
    public static final int[] $SwitchMap$unnamed$AppConfig$AppType = new int[TwoStepVerification.ModeType.values().length];
    public static final int[] $SwitchMap$unnamed$AppConfig$AppType$;

    static {
        $SwitchMap$unnamed$AppConfig$AppType[TwoStepVerification.ModeType.duo.ordinal()] = 1;
        $SwitchMap$unnamed$AppConfig$AppType$ = new int[TwoStepVerification.ModeType.values().length];
        $SwitchMap$unnamed$AppConfig$AppType$[TwoStepVerification.ModeType.duo.ordinal()] = 1;
    }
}
