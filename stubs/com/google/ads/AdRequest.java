package com.google.ads;

/**
 * Plain stand-in (no network) for the legacy AdMob SDK, which no package registry serves.
 * A request for an ad; it carries no targeting here.
 */
public class AdRequest {

	/**
	 * Why a request got no ad: the stand-in answers NO_FILL when a test makes loads fail.
	 */
	public enum ErrorCode {
		/**
		 * Only NO_FILL exists here; the AdMob SDK also has INVALID_REQUEST, NETWORK_ERROR and
		 * INTERNAL_ERROR.
		 */
		NO_FILL
	}
}
