package com.amazon.device.ads;

/**
 * Plain stand-in (no network) for Amazon Mobile Ads, which no package registry serves.
 * What a loaded ad is like; the stand-in's ads have nothing to tell.
 */
public class AdProperties {
}
