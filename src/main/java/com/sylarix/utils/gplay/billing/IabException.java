package com.sylarix.utils.gplay.billing;

/**
 * Thrown by the synchronous IabHelper calls; carries the failed result.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult result) {
        super(result.toString());
        mResult = result;
    }
}
