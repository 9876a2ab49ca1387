/*
 * Stand-in for the platform's billing service, which can't be had here.
 * No purchase goes through it: every payment answers unpaid.
 */
package billing;

import android.util.Log;

public final class Billing {
    private Billing() {
    }

    public static boolean pay(String product, String gamerole) {
        Log.i("Billing", "pay " + product + " for " + gamerole + ": unpaid (stand-in)");
        return false;
    }
}
