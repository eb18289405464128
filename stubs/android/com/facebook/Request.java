// Stand-in for the Facebook SDK 3.x (com.facebook.Request): the "me" request, answered from the session's person.
package com.facebook;

import com.facebook.model.GraphUser;

/**
 * Graph request stand-in: only the signed-in person's profile.
 */
public class Request {

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /** Answers at once with the person the session was opened for. */
    public void executeAsync() {
        callback.onCompleted(session.user, new Response());
    }
}
