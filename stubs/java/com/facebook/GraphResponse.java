package com.facebook;

/**
 * Stands in for the Facebook SDK's GraphResponse: the answer to a Graph request, with its error
 * when it failed.
 */
public final class GraphResponse {

    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    /**
     * Null when the request succeeded.
     */
    public FacebookRequestError getError() {
        return error;
    }
}
