package com.facebook;

/**
 * Stands in for the Facebook SDK's FacebookException: the error a login or Graph request ends
 * with.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
