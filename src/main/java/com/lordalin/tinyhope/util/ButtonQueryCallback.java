/*
 * Box2D AABB query callback that records whether the area holds something able to press a button
 * of the given type.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.lordalin.tinyhope.model.ElementType;

/**
 * Tells whether a button's query box holds what presses it: any solid body for a push button, the
 * character for switch and key buttons. The buttons' own bodies are sensors and never count.
 */
public class ButtonQueryCallback implements QueryCallback {

	/**
	 * Read by the caller after World.QueryAABB returns; a new callback must be used, or this reset
	 * to false, for each query.
	 */
	public boolean mHit = false;

	private ElementType mElementType;

	public ButtonQueryCallback(ElementType pElementType) {
		mElementType = pElementType;
	}

	@Override
	public boolean reportFixture(Fixture pFixture) {
		if (mElementType.isPushButton()) {
			mHit = !pFixture.isSensor();
		} else {
			// The character's body carries the user data "BLOB".
			mHit = !pFixture.isSensor() && "BLOB".equals(pFixture.getBody().getUserData());
		}
		// The query stops at the first hit.
		return !mHit;
	}
}
