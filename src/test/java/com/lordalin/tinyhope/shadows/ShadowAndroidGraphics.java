/*
 * Robolectric shadow for libgdx's AndroidGraphics: checkGL20 always reports support so startup
 * goes ahead, and pause and destroy return at once instead of running the real shutdown.
 */
package com.lordalin.tinyhope.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in for the GL device: libgdx's AndroidGraphics on a device with GL ES 2.0.
 * Robolectric has no EGL to ask, and no render thread ever draws a frame, so pausing and destroying
 * must not wait for one.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {

	@Implementation
	protected boolean checkGL20() {
		return true;
	}

	@Implementation
	protected void pause() {
	}

	@Implementation
	protected void destroy() {
	}
}
