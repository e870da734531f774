package com.amazon.device.ads;

/**
 * Plain stand-in (no network) for Amazon Mobile Ads, which no package registry serves.
 * Why a load failed.
 */
public class AdError {
}
