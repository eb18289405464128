// Stand-in for the Facebook SDK 3.x (com.facebook.Session): a sign-in service with no network; a session opens
// as soon as it is asked for.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Facebook session stand-in.
 */
public class Session {

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Opens a session at once, makes it the active one and reports OPENED to the callback. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        activeSession = new Session();
        activeSession.state = SessionState.OPENED;
        callback.call(activeSession, activeSession.state, null);
        return activeSession;
    }

    /** The last opened session, or null before any. */
    public static Session getActiveSession() {
        return activeSession;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return "stand-in-access-token";
    }
}
