package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;

/**
 * Reads the result of a status check (the anti-addiction heartbeat asked again).
 */
public class ResultCodes {

    /**
     * The check did not get through: a transport or server failure.
     */
    public static boolean isAuthFailure(AlResult<?> result) {
        return !result.success();
    }

    /**
     * Code 0, or an answer of the anti-addiction service: 1xx (nothing to watch) or 2xx (the watch
     * goes on, with or without popups). 4xx answers (bad parameters, token cleared) are not.
     */
    public static boolean isSuccessOrPending(AlResult<?> result) {
        return result.code() == 0 || result.code() >= 100 && result.code() < 300;
    }

    /**
     * Forgets the state StateChecker keeps between checks.
     */
    public static void clearAccountState() {
        StateChecker.reset();
    }
}
