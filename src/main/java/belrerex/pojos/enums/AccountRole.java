/*
 * Account roles: client and admin.
 */
package belrerex.pojos.enums;

public enum AccountRole {
    CLIENT, ADMIN;
}
