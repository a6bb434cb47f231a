/*
 * Builds on RootBeer's root checks with two entry points. isRooted collapses eight library checks
 * into one boolean, and getRootCheckResults reports which of those checks fired as a list of
 * numeric codes. Both methods rerun every check on each call, so nothing is cached and each call
 * pays the full cost of all checks.
 */
package unnamed;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

import java.util.ArrayList;

public class RootDetector extends RootBeer {
    /**
     * Codes returned by getRootCheckResults, which adds one code for each check that returns true.
     */
    public static final int RESULT_CODE_100 = 100;
    public static final int RESULT_CODE_101 = 101;
    public static final int RESULT_CODE_102 = 102;
    public static final int RESULT_CODE_103 = 103;
    public static final int RESULT_CODE_104 = 104;
    public static final int RESULT_CODE_105 = 105;
    public static final int RESULT_CODE_106 = 106;
    public static final int RESULT_CODE_107 = 107;
    public static final int RESULT_CODE_108 = 108;
    public static final int RESULT_CODE_109 = 109;

    public RootDetector(Context context) {
        super(context);
    }

    public boolean isRooted() {
        // All eight checks run before the results are combined; evaluation does not stop at the
        // first positive.
        boolean result = false;
        boolean detectRootManagementApps = detectRootManagementApps();
        boolean detectPotentiallyDangerousApps = detectPotentiallyDangerousApps();
        // Searches for a binary named su; getRootCheckResults reports the same check as code 103.
        boolean checkForSuBinary = checkForBinary("su");
        boolean checkForBusyBoxBinary = checkForBusyBoxBinary();
        boolean checkSuExists = checkSuExists();
        boolean checkForRWPaths = checkForRWPaths();
        boolean checkForMagiskBinary = checkForMagiskBinary();
        boolean checkForRootNative = checkForRootNative();
        if (detectRootManagementApps || detectPotentiallyDangerousApps ||
            checkForSuBinary ||
            checkForBusyBoxBinary || checkSuExists ||
            checkForRWPaths || checkForMagiskBinary ||
            checkForRootNative)
            result = true;
        return result;
    }

    public ArrayList<Integer> getRootCheckResults() {
        // Codes are added in a fixed order. If only the su-binary and Magisk checks return true,
        // the list is [103, 108]; an empty list means no check fired.
        ArrayList<Integer> resultCodes = new ArrayList<Integer>();
        boolean detectRootManagementApps = detectRootManagementApps();
        if (detectRootManagementApps)
            resultCodes.add(RESULT_CODE_101);
        boolean detectPotentiallyDangerousApps = detectPotentiallyDangerousApps();
        if (detectPotentiallyDangerousApps)
            resultCodes.add(RESULT_CODE_102);
        boolean checkForSuBinary = checkForBinary("su");
        if (checkForSuBinary)
            resultCodes.add(RESULT_CODE_103);
        boolean checkForBusyBoxBinary = checkForBusyBoxBinary();
        if (checkForBusyBoxBinary)
            resultCodes.add(RESULT_CODE_105);
        boolean checkSuExists = checkSuExists();
        if (checkSuExists)
            resultCodes.add(RESULT_CODE_106);
        boolean checkForRWPaths = checkForRWPaths();
        if (checkForRWPaths)
            resultCodes.add(RESULT_CODE_107);
        if (checkForMagiskBinary())
            resultCodes.add(RESULT_CODE_108);
        if (checkForRootNative())
            resultCodes.add(RESULT_CODE_109);
        return resultCodes;
    }
}
