// Stand-in for the in-app billing sample's com.android.vending.billing.IabResult: a response code (0 = OK).
package com.android.vending.billing;

public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
