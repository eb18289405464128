// Stand-in for the Facebook SDK 3.x (com.facebook.widget.FacebookDialog): only the result callback types.
package com.facebook.widget;

import android.os.Bundle;

/**
 * Native share dialog stand-in.
 */
public class FacebookDialog {

    public static class PendingCall {
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }
}
