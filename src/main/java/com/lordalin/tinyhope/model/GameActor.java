/*
 * A scene2d group drawn as one texture region, sized in game-world units from the region's pixel
 * size. Its position marks a pivot that is shifted by an offset before drawing, and rotation and
 * scale turn about a separate center; child actors draw after the region.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.tinyhope.util.Tools;

public class GameActor extends Group
{
    private TextureRegion mTextureRegion;
    private Vector2 mOffset = new Vector2();
    private Vector2 mCenter = new Vector2();

    public GameActor(TextureRegion pTextureRegion)
    {
        mTextureRegion = pTextureRegion;
        // `getWidth` reads the region, so the region must be set before these halves are taken.
        mOffset.x = getWidth() / 2;
        mOffset.y = getHeight() / 2;
        mCenter.x = getWidth() / 2;
        mCenter.y = getHeight() / 2;
    }

    public GameActor(TextureRegion pTextureRegion, Vector2 pCenter)
    {
        mTextureRegion = pTextureRegion;
        // Offset and center share one vector, so changing one changes both.
        mOffset = pCenter;
        mCenter = pCenter;
    }

    public GameActor(TextureRegion pTextureRegion, Vector2 pOffset, Vector2 pCenter)
    {
        mTextureRegion = pTextureRegion;
        mOffset = pOffset;
        mCenter = pCenter;
    }

    @Override
    public void draw(SpriteBatch batch, float parentAlpha)
    {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);

        // Subtracting the offset makes the actor's position the pivot rather than the region's
        // corner.
        float x = getX() - mOffset.x;
        float y = getY() - mOffset.y;
        float rotation = getRotation();
        batch.draw(mTextureRegion, x, y, mCenter.x, mCenter.y, getWidth(), getHeight(), getScaleX(),
                getScaleY(), rotation);

        // Children are drawn after, and so on top of, the region.
        super.draw(batch, parentAlpha);
    }

    public void setTextureRegion(TextureRegion pTexReg)
    {
        mTextureRegion = pTexReg;
    }

    public Vector2 getCenter()
    {
        return mCenter;
    }

    @Override
    public float getHeight()
    {
        // Width and height always follow the current region, so `setTextureRegion` resizes the
        // actor.
        return mTextureRegion.getRegionHeight() * Tools.GAMEWORLD_SCALE;
    }

    @Override
    public float getWidth()
    {
        return mTextureRegion.getRegionWidth() * Tools.GAMEWORLD_SCALE;
    }
}
