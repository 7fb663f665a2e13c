package com.facebook;

/**
 * Stands in for the Facebook SDK's FacebookRequestError: why a Graph request failed.
 */
public final class FacebookRequestError {

    private final FacebookException exception;

    FacebookRequestError(String message) {
        this.exception = new FacebookException(message);
    }

    public FacebookException getException() {
        return exception;
    }
}
