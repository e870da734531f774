/*
 * Pairs each app store's display name with store links for the free and full packages of the game;
 * the fields are public and not final.
 */
package com.lordalin.tinyhope.enums;

public enum Provider {

    GOOGLE_PLAY("Google Play",
            "market://details?id=com.lordalin.tinyhope.free",
            "market://details?id=com.lordalin.tinyhope"),
    AMAZON_APPSTORE("Amazon",
            "http://www.amazon.com/gp/mas/dl/android?p=com.lordalin.tinyhope.free",
            "http://www.amazon.com/gp/mas/dl/android?p=com.lordalin.tinyhope");

    public String uriFree;
    public String uriFull;
    public String name;

    private Provider(String pName, String pUriFree, String pUriFull) {
        uriFree = pUriFree;
        uriFull = pUriFull;
        name = pName;
    }
}
