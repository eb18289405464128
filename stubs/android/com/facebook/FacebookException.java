// Stand-in for the Facebook SDK 3.x (com.facebook.FacebookException).
package com.facebook;

/**
 * Error of the Facebook stand-in.
 */
public class FacebookException extends RuntimeException {
}
