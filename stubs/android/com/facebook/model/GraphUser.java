// Stand-in for the Facebook SDK 3.x (com.facebook.model.GraphUser): the signed-in person's names and e-mail.
package com.facebook.model;

/**
 * Graph user stand-in.
 */
public class GraphUser {

    private final String email, firstName, lastName;

    public GraphUser(String email, String firstName, String lastName) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** The graph property of that name: only "email" is known here. */
    public Object getProperty(String name) {
        return "email".equals(name) ? email : null;
    }
}
