package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;

/**
 * The anti-addiction state kept between checks: whether the current user is known to be cleared
 * (verified adult), so that a failed or empty check does not stop the game. The last heartbeat
 * answer sets it.
 */
public class StateChecker {

    public static boolean cleared;

    public static boolean isBusy() {
        return cleared;
    }

    public static boolean shouldReset() {
        return cleared;
    }

    public static void reset() {
        cleared = false;
    }

    public static void checkState(AlResultCallback<Boolean> callback) {
        callback.onResult(new AlResult<>(AlResult.OK, cleared));
    }
}
