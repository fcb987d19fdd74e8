// Stand-in for Google Play services' com.google.android.gms.common.api.OptionalPendingResult: a result that is
// already there. A callback gets it posted on the client's main-thread queue, dropped if the client disconnects first.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> {
    private final GoogleApiClient client;
    private final R result;

    public OptionalPendingResult(GoogleApiClient client, R result) {
        this.client = client;
        this.result = result;
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        client.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
