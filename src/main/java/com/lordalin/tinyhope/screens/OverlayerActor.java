/*
 * Solid, possibly translucent rectangle drawn by stretching a single white pixel tinted with the
 * actor's colour. It suits dimming backdrops and touch blockers.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * A rectangle filled with the actor's own colour, alpha included. Its bounds take touches, so it
 * also stops events reaching what lies under it.
 */
public class OverlayerActor extends Actor {

	/**
	 * Shared by every overlay and made on the first draw, not in the constructor.
	 */
	private static Texture mWhite;

	public OverlayerActor(float pX, float pY, float pWidth, float pHeight, Color pColor) {
		setBounds(pX, pY, pWidth, pHeight);
		// The colour is copied, so animating it leaves shared colours such as Color.CLEAR alone.
		setColor(pColor);
	}

	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		if (mWhite == null) {
			Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pixmap.setColor(Color.WHITE);
			pixmap.fill();
			mWhite = new Texture(pixmap);
			pixmap.dispose();
		}
		Color color = getColor();
		// The white texel times this tint gives the colour; parentAlpha lets fading parents fade
		// the overlay too.
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		batch.draw(mWhite, getX(), getY(), getWidth(), getHeight());
		// Reset so later batch draws are not tinted.
		batch.setColor(Color.WHITE);
	}
}
