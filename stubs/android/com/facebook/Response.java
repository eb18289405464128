// Stand-in for the Facebook SDK 3.x (com.facebook.Response): the answer of a stand-in Request.
package com.facebook;

/**
 * Graph response stand-in; it carries nothing.
 */
public class Response {
}
