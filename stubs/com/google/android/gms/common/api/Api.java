/*
 * Stand-in for Google Play services' Api token (play-services-base binds to the Play services app
 * of a phone, which is not here). It only names the API a GoogleApiClient is built for.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
