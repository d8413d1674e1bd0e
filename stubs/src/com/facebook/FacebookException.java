// Stand-in for the Facebook SDK's FacebookException: the error a sign-in reports.
package com.facebook;

public class FacebookException extends RuntimeException {
}
