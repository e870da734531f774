package com.amazon.device.ads;

/**
 * Plain stand-in (no network) for Amazon Mobile Ads, which no package registry serves.
 * Targeting for a request; it carries nothing here.
 */
public class AdTargetingOptions {
}
