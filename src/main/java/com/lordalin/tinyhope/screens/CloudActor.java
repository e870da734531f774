/*
 * Renders the region in pixel units as two copies, the second starting one region width to the
 * right, so the drawing spans twice the region width; the texture's filter is changed only around
 * these two draws and put back afterwards.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Draws a cloud region twice side by side with nearest filtering.
 */
public class CloudActor extends Actor {


    private TextureRegion mTextureRegion;


    public CloudActor(float pX, float pY, TextureRegion pTextureRegion) {
        setPosition(pX, pY);
        mTextureRegion = pTextureRegion;
    }


    @Override
    public void draw(SpriteBatch batch, float parentAlpha) {

        Texture texture = mTextureRegion.getTexture();
        Texture.TextureFilter minFilter = texture.getMinFilter();
        Texture.TextureFilter magFilter = texture.getMagFilter();

        // The batch is flushed before the filter changes, so sprites queued earlier with this
        // texture keep the old filter; the same is done before the restore.
        batch.end();
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        batch.begin();

        // Size comes from the region's pixel dimensions with no world scaling, and the actor's
        // size, scale and rotation are not used.
        batch.draw(mTextureRegion, getX(), getY(), mTextureRegion.getRegionWidth(), mTextureRegion.getRegionHeight());
        batch.draw(mTextureRegion, getX() + mTextureRegion.getRegionWidth(), getY(), mTextureRegion.getRegionWidth(), mTextureRegion.getRegionHeight());

        batch.end();
        // The filters read at the start are restored because the texture is shared with everything
        // else drawn from it.
        texture.setFilter(minFilter, magFilter);
        batch.begin();
    }


}
