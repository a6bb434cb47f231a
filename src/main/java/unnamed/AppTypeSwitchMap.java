package unnamed;

// Ordinal lookup tables for switches over AppConfig.AppType.
public final class AppTypeSwitchMap {
    /**
     * Indexed by AppType ordinal. Only duo maps to case 1; every other ordinal stays 0 and takes
     * the default branch.
     */
    public static final int[] $SwitchMap$unnamed$AppConfig$AppType = new int[AppConfig.AppType.values().length];
    public static final int[] $SwitchMap$unnamed$AppConfig$AppType$;

    static {
        $SwitchMap$unnamed$AppConfig$AppType[AppConfig.AppType.duo.ordinal()] = 1;
        $SwitchMap$unnamed$AppConfig$AppType$ = new int[AppConfig.AppType.values().length];
        $SwitchMap$unnamed$AppConfig$AppType$[AppConfig.AppType.duo.ordinal()] = 1;
    }
}
