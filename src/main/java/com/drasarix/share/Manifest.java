/*
 * Exposes one permission name as a compile-time string constant, Manifest.permission.C2D_MESSAGE.
 */
package com.drasarix.share;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE = "com.example.share.permission.C2D_MESSAGE";
    }
}
