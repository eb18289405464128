// Stand-in for the Facebook SDK 3.x (com.facebook.Session): a sign-in service with no network; a session opens
// as soon as it is asked for, for the person signed in to Facebook on the device (an account of type
// "com.facebook.auth.login" in the AccountManager, with user data "firstName" and "lastName"), and fails with
// nobody signed in.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

/**
 * Facebook session stand-in.
 */
public class Session {

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    /** The person signed in on the device when the session was opened. */
    GraphUser user;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * Opens a session at once for the person signed in on the device, makes it the active one and reports
     * OPENED to the callback; with nobody signed in it reports CLOSED_LOGIN_FAILED.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        activeSession = new Session();
        AccountManager accounts = AccountManager.get(activity);
        for (Account account : accounts.getAccountsByType("com.facebook.auth.login"))
            activeSession.user = new GraphUser(account.name, accounts.getUserData(account, "firstName"),
                    accounts.getUserData(account, "lastName"));
        activeSession.state = activeSession.user == null ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED;
        callback.call(activeSession, activeSession.state, activeSession.user == null ? new FacebookException() : null);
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
