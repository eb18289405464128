// Stand-in for the Facebook SDK 3.x (com.facebook.widget.WebDialog): a feed dialog that posts nothing and, when
// shown, completes at once with a "post_id".
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Feed dialog stand-in.
 */
public class WebDialog {

    private final OnCompleteListener listener;

    WebDialog(OnCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public void show() {
        Bundle values = new Bundle();
        values.putString("post_id", "post_" + System.currentTimeMillis());
        listener.onComplete(values, null);
    }

    public static class FeedDialogBuilder {

        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(listener);
        }
    }
}
