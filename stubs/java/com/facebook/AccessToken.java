package com.facebook;

/**
 * Stands in for the Facebook SDK's AccessToken: what a login grants and the Graph requests of
 * that user are made with. The stand-in Graph requests answer for the one account in
 * account.properties whatever the token.
 */
public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }
}
