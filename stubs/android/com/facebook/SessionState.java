// Stand-in for the Facebook SDK 3.x (com.facebook.SessionState); a sign-in/share service with no network here.
package com.facebook;

/**
 * States of a stand-in Session.
 */
public enum SessionState {
    CREATED, OPENED, CLOSED_LOGIN_FAILED
}
