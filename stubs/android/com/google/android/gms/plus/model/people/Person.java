// Stand-in for Google Play services (com.google.android.gms.plus.model.people.Person): the signed-in person's names.
package com.google.android.gms.plus.model.people;

/**
 * Google+ person stand-in.
 */
public class Person {

    private final Name name;

    /**
     * Built directly here, unlike Google Play services, where Person is an interface.
     */
    public Person(String givenName, String familyName) {
        name = new Name(givenName, familyName);
    }

    public Name getName() {
        return name;
    }

    public static class Name {

        private final String givenName, familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }
}
