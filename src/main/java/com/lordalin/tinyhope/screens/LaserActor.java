/*
 * A laser beam that follows the rotation of its parent actor, found with Box2D ray casts. Each
 * draw while on runs update, which casts a ray from near the parent along its rotation, shortens
 * the beam sprites to the nearest solid hit and fires the callbacks. The lose callback fires at
 * most once and is then cleared; the danger callback can fire on every drawn frame. The beam is
 * drawn with additive blending and the batch is then set back to normal alpha blending. The actor
 * must have a parent, since update reads getParent.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.lordalin.tinyhope.Callback;
import com.lordalin.tinyhope.util.AssetsHandler;

/**
 * The laser.
 */
public class LaserActor extends Actor {

    /**
     * In world units; both the ray length and the longest beam.
     */
    private float MAX_DISTANCE = 100;
    private float LASER_WIDTH = 1.5f;
    /**
     * Half the width to the left centres the beam; the sprite positions are set once here and
     * never follow the actor.
     */
    private float X_OFFSET = -LASER_WIDTH / 2;
    private float Y_OFFSET = -1.0f;

    private World mWorld;
    private Color mColor;
    private Callback<Void> mDangerCallback;
    private Callback<Void> mLoseCallback;

    private Sprite mSpriteLaser;
    private Sprite mSpriteLaserOverlay;
    /**
     * Nearest hit distances per category, reset to the maximum at the start of each update.
     */
    private float laserDistance;
    private float dangerSensorDistance;
    private float characterDistance;
    private boolean mIsOn = true;

    public LaserActor(World pWorld, Color pColor, Callback<Void> pDangerCallback, Callback<Void> pLoseCallback) {
        mWorld = pWorld;
        mColor = pColor;
        mDangerCallback = pDangerCallback;
        mLoseCallback = pLoseCallback;

        mSpriteLaser = new Sprite(AssetsHandler.findRegion("laser"));
        mSpriteLaserOverlay = new Sprite(AssetsHandler.findRegion("laserOverlayStatic"));

        mSpriteLaser.setColor(mColor);
        mSpriteLaser.setPosition(X_OFFSET, Y_OFFSET);
        mSpriteLaserOverlay.setPosition(X_OFFSET, Y_OFFSET);
    }

    @Override
    public void draw(SpriteBatch batch, float parentAlpha) {
        if (mIsOn) {
            // The physics query runs in draw, so the beam length and callbacks are refreshed only
            // on drawn frames while on.
            update();

            batch.end();
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            batch.begin();

            mSpriteLaser.draw(batch);
            mSpriteLaserOverlay.draw(batch);

            batch.end();
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            batch.begin();
        }
    }

    private void update() {
        laserDistance = MAX_DISTANCE;
        dangerSensorDistance = MAX_DISTANCE;
        characterDistance = MAX_DISTANCE;

        // Calculation of line starting point.
        float xFrom = getParent().getX() - MathUtils.sinDeg(-getParent().getRotation()) * 1.0f;
        // The start is one unit from the parent against the beam direction: rotation 0 gives sin 0
        // = 0, cos 0 = 1, so the start is (px, py − 1) and the ray goes up; rotation 90 gives (px
        // + 1, py) and the ray goes left.
        float yFrom = getParent().getY() - MathUtils.cosDeg(-getParent().getRotation()) * 1.0f;
        final Vector2 vFrom = new Vector2(xFrom, yFrom);

        // Calculation of the line end point.
        float xDist = MAX_DISTANCE * MathUtils.sinDeg(-getParent().getRotation());
        float yDist = MAX_DISTANCE * MathUtils.cosDeg(-getParent().getRotation());
        final Vector2 vTo = new Vector2(vFrom.x + xDist, vFrom.y + yDist);

        // Launch the line intersection test with obstacles.
        RayCastCallback rayCastCallback = new RayCastCallback() {
            // Box2D reports fixtures in no set order, so each category keeps its minimum;
            // returning 1 continues to the full length so every fixture along the ray is seen.
            @Override
            public float reportRayFixture(Fixture fixture, Vector2 point,
                                          Vector2 normal, float fraction) {

                // Intersection point distance with the laser.
                float dist = vFrom.dst(point);

                // Body/obstacle.
                if (!fixture.isSensor() && dist < laserDistance) {
                    laserDistance = dist;
                }

                // Danger sensor.
                if ("SENSOR_DANGER".equals(fixture.getBody().getUserData()) &&
                        dist < dangerSensorDistance) {
                    dangerSensorDistance = dist;
                }

                // Character.
                if ("BLOB".equals(fixture.getBody().getUserData()) &&
                        dist < characterDistance) {
                    characterDistance = dist;
                }

                return 1;
            }
        };

        // Get laser hits.
        mWorld.rayCast(rayCastCallback, vFrom, vTo);

        // If an object is detected.
        if (laserDistance < MAX_DISTANCE) {

            // Second ray, slightly shifted sideways.
            float xOffset = 0.1f;
            Vector2 mov = new Vector2(xOffset, 0).rotate(getParent().getRotation());
            // add changes vFrom and vTo in place, so the captured start also moves and this ray's
            // distances are measured from the shifted start; distances are not reset, so minima
            // combine over both rays. At rotation 0 the shift is (0.1, 0).
            mWorld.rayCast(rayCastCallback, vFrom.add(mov), vTo.add(mov));

            // If a character was detected, the player has lost.
            if (characterDistance <= laserDistance && mLoseCallback != null) {
                mLoseCallback.onCallback(null);
                // Cleared so the loss is reported only once for this actor.
                mLoseCallback = null;
            }
        }

        // Calculation of the new length of the laser, shortened by a hit or full when none.
        mSpriteLaser.setSize(LASER_WIDTH, laserDistance);
        mSpriteLaserOverlay.setSize(LASER_WIDTH, laserDistance);

        // A danger sensor crossed before the beam ends warns the character.
        if (dangerSensorDistance < laserDistance) {
            // The danger callback is not null-checked, so it must be supplied; it fires on every
            // update while a danger sensor lies closer than the beam's end.
            mDangerCallback.onCallback(null);
        }
    }

    public void turnOn() {
        mIsOn = true;
    }

    public void turnOff() {
        mIsOn = false;
    }

    public boolean isOn() {
        return mIsOn;
    }
}
