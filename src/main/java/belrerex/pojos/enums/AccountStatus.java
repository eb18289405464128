/*
 * States an account can be in: active, new or deleted.
 */
package belrerex.pojos.enums;

public enum AccountStatus {
    ACTIVE, NEW, DELETED
}
