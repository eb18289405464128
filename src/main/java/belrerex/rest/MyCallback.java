package belrerex.rest;

import android.util.Log;

import retrofit.RetrofitError;

/**
 * Base of the app's Retrofit callbacks. The default failure only logs. cancel() only sets the flag
 * isCanceled() reports; it does not stop success or failure from being called.
 */
public abstract class MyCallback<T> implements MyCallbackInterface<T> {

    private volatile boolean canceled;
    private String tag;

    @Override
    public void failure(RetrofitError error) {
        String status = error.getResponse() != null ? " (HTTP " + error.getResponse().getStatus() + ")" : "";
        Log.w(tag != null ? tag : "MyCallback", error.getMessage() + status);
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String setTag(String tag) {
        this.tag = tag;
        return tag;
    }
}
