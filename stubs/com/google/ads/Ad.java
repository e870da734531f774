package com.google.ads;

/**
 * Plain stand-in (no network) for the legacy AdMob SDK, which no package registry serves.
 * An ad: the type the AdListener callbacks receive.
 */
public interface Ad {
}
