// Stand-in for the Facebook SDK 3.x (com.facebook.FacebookOperationCanceledException).
package com.facebook;

/**
 * The user cancelled a Facebook stand-in operation.
 */
public class FacebookOperationCanceledException extends FacebookException {
}
