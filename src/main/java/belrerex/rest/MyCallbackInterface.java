/*
 * Retrofit callback that can also be cancelled and carry a string tag.
 */
package belrerex.rest;

import retrofit.Callback;

public interface MyCallbackInterface<T> extends Callback<T> {
    boolean isCanceled();
    void cancel();
    String getTag();
    String setTag(String tag);
}
