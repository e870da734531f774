/*
 * Links a Box2D body to a scene2d actor, with an id of -1 until set, an active flag that starts
 * true and a starting position. Equality and hashing use the wrapped body alone, so mBody must be
 * set before either is used.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class BodyObject {

    public long mId;
    public Actor mActor;
    public boolean mActive;
    public Body mBody;
    public Vector2 mInitPosition;

    public BodyObject() {
        mId = -1;
        mActive = true;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;

        if (obj instanceof BodyObject) {
            BodyObject bObj = (BodyObject) obj;
            equal = mBody.equals(bObj.mBody);
        }

        return equal;
    }

    /**
     * Matches equals: objects wrapping the same Body hash alike.
     */
    @Override
    public int hashCode() {
        return mBody.hashCode();
    }

}
