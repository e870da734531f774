/*
 * Animated cooler fan that blows wind particles. act advances the frame time only while running
 * but updates the particle effect every call, so particles already in flight keep moving after
 * turnOff. draw picks the current frame, draws it rotated about its centre, then moves and aims
 * the first emitter to match the rotation. setCenter must be called before the first draw, since
 * draw reads that vector. dispose releases the particle effect.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Disposable;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Tools;

public class CoolerActor extends Actor implements Disposable {

    /**
     * Offset subtracted from the actor position in draw; null until setCenter is called.
     */
    private Vector2 mCenter;

    private boolean mRunning = true;
    private float mTime;
    private Animation mAnimation;
    private ParticleEffect mParticleEffect;

    public CoolerActor() {
        // 0.05 s per frame, i.e. 20 frames per second; draw plays it looping.
        mAnimation = new Animation(0.05f, AssetsHandler.findRegions("cooler"));
        mParticleEffect = new ParticleEffect();
        mParticleEffect.load(Gdx.files.internal("pfx/wind_particle.p"), Gdx.files.internal("data"));
    }

    public void setCenter(Vector2 pCenter) {
        mCenter = pCenter;
    }

    @Override
    public void act(float delta) {
        // Freezing the time while off holds the fan on its current frame.
        mTime += mRunning ? delta : 0;
        mParticleEffect.update(delta);
        super.act(delta);
    }

    @Override
    public void draw(SpriteBatch batch, float parentAlpha) {

        float x = getX() - mCenter.x;
        float y = getY() - mCenter.y;
        float rotation = getRotation();

        TextureAtlas.AtlasRegion currentFrame;
        currentFrame = (TextureAtlas.AtlasRegion)mAnimation.getKeyFrame(mTime, true);

        // Particle position and spread follow the frame offset and the rotation.
        {
            // Atlas offsets make up for whitespace stripped when packing, converted to world units
            // so frames of different trimmed sizes stay aligned.
            x += currentFrame.offsetX * Tools.GAMEWORLD_SCALE;
            y += currentFrame.offsetY * Tools.GAMEWORLD_SCALE;
            float sizeW = currentFrame.getRegionWidth() * Tools.GAMEWORLD_SCALE;
            float sizeH = currentFrame.getRegionHeight() * Tools.GAMEWORLD_SCALE;
            // The origin at half the size rotates the frame about its centre.
            batch.draw(currentFrame, x, y, sizeW / 2, sizeH / 2, sizeW, sizeH, 1, 1, rotation);

            // The angle is the emission direction; at rotation 0 it is 90, giving offsets (2.4 +
            // 2·1, 0.9 − 2·0) = (4.4, 0.9), spawn width −4 and spawn height 0, so particles start
            // along a 4 unit horizontal line and fly at 90 degrees.
            float angle = 90 + rotation;
            float xOffset = 2.4f + 2.0f * MathUtils.sinDeg(angle);
            float yOffset = 0.9f - 2.0f * MathUtils.cosDeg(angle);
            mParticleEffect.setPosition(xOffset + x, yOffset + y);
            float spawnWidth = -4.0f * MathUtils.sinDeg(angle);
            float spawnHeight = 4.0f * MathUtils.cosDeg(angle);
            // Only the first emitter is adjusted; any other emitters in the effect keep their
            // loaded settings.
            ParticleEmitter pEmitter = mParticleEffect.getEmitters().first();
            pEmitter.getSpawnWidth().setHigh(spawnWidth);
            pEmitter.getSpawnHeight().setHigh(spawnHeight);
            pEmitter.getAngle().setHigh(angle);

            mParticleEffect.draw(batch);
        }
    }

    public void turnOn() {
        mRunning = true;
        mParticleEffect.start();
    }

    public void turnOff() {
        mRunning = false;
        // allowCompletion stops emitting while letting live particles finish.
        mParticleEffect.allowCompletion();
    }

    public float getOriginalWidth() {
        // Frame 0's original size is its size before whitespace stripping, converted to world
        // units.
        TextureAtlas.AtlasRegion currentFrame = (TextureAtlas.AtlasRegion)mAnimation.getKeyFrame(0);
        return currentFrame.originalWidth * Tools.GAMEWORLD_SCALE;
    }

    public float getOriginalHeight() {
        TextureAtlas.AtlasRegion currentFrame = (TextureAtlas.AtlasRegion)mAnimation.getKeyFrame(0);
        return currentFrame.originalHeight * Tools.GAMEWORLD_SCALE;
    }

    @Override
    public void dispose() {
        mParticleEffect.dispose();
    }

}
