/*
 * Editor element for one piece of a level: a scene2d group holding the element's image and a
 * dotted-line rotator handle. It is backed by a LevelElement that stores the saved data. The
 * constructor picks the data subclass from the type's category, and create must run next to build
 * the actors and listeners. Dragging the image moves the group, dragging the rotator turns it
 * about its center, and touching either reports this element through the callback.
 * getUpdatedLevelElement copies position, rotation and z-order back into the data.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Json;
import com.lordalin.tinyhope.Callback;
import com.lordalin.tinyhope.util.AssetsHandler;

public class LGElement extends Group {

    public LevelElement mLevelElement;

    private Actor mMainActor;

    private Callback<LGElement> mCallback;

    private Actor mRotatorImage;

    public LGElement(long pId, ElementType pElmType) {
        // The category must be BODY, JOINT or TRIGGER; otherwise mLevelElement is still null when
        // its key is set below.
        if (pElmType.mCategory == ElementType.ElementCategory.BODY) mLevelElement = new LevelBodyElement(pId);
        else if (pElmType.mCategory == ElementType.ElementCategory.JOINT) mLevelElement = new LevelJointElement(pId);
        else if (pElmType.mCategory == ElementType.ElementCategory.TRIGGER)
            mLevelElement = new LevelTriggerElement(pId);
        mLevelElement.elementTypeKey = pElmType.mKey;
    }

    public void create(Callback<LGElement> pCallback) {
        mCallback = pCallback;
        // Create actors
        TextureRegion texReg = AssetsHandler.findRegion(mLevelElement.getElementType().mKeyTexReg);
        // Wrapping the atlas region in a new TextureRegion gives this element its own copy, so
        // flipMainActor flips only this image.
        mMainActor = new Image(new TextureRegion(texReg));
        mRotatorImage = new Image(AssetsHandler.findRegion("dotted_line"));

        // Position actors
        float centerX = (mMainActor.getWidth() / 2) - (mRotatorImage.getWidth() / 2);
        float centerY = (mMainActor.getHeight() / 2);
        mRotatorImage.setPosition(centerX, centerY);
        mRotatorImage.setVisible(false);

        // Add actors
        addActor(mMainActor);
        addActor(mRotatorImage);

        // Set origin
        setOrigin(mMainActor.getWidth() / 2, mMainActor.getHeight() / 2);

        // Listeners
        mMainActor.addListener(new InputListener() {
            // This stores the grab offset from the group's position in stage coordinates, so that
            // rotation and scale are in it, rounded to whole units.
            private int mX;
            private int mY;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                boolean handled = false;
                // Only the first pointer is handled. Returning false for other pointers keeps this
                // listener from receiving their drag events.
                if (pointer != 0) {

                } else {
                    mCallback.onCallback(LGElement.this);
                    mX = MathUtils.round(event.getStageX() - getX());
                    mY = MathUtils.round(event.getStageY() - getY());
                    handled = true;
                }
                return handled;
            }

            @Override
            public void touchDragged (InputEvent event, float x, float y, int pointer) {
                if (pointer == 0) {
                    int nX = MathUtils.round(event.getStageX()) - mX;
                    int nY = MathUtils.round(event.getStageY()) - mY;

                    // Keeps the grab point under the pointer. For example, grabbing 10 units right
                    // of the group's x, then dragging to stage x 150, puts the group at 140.
                    setPosition(nX, nY);
                }
            }
        });

        mRotatorImage.addListener(new InputListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                boolean handled = false;
                if (pointer != 0) {
                } else {
                    mCallback.onCallback(LGElement.this);
                    handled = true;
                }
                return handled;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (pointer == 0) {
                    // These coordinates are local to the rotator, which turns together with the
                    // group.
                    float dX = x;
                    float dY = y;

                    double inRads = Math.atan2(dY, dX);

                    // Maps atan2's counterclockwise range (-π, π] to a clockwise angle in [0, 2π).
                    // For example, a point straight up at (0, 10) gives π/2, which maps to 3π/2.
                    if (inRads < 0)
                        inRads = Math.abs(inRads);
                    else
                        inRads = (2 * Math.PI) - inRads;

                    // Straight up gives 270 − 270 = 0, and a point to the right at (10, 0) gives
                    // 270 − 360 = −90. rotate adds this to the current rotation on every drag
                    // event.
                    float angle = 270 - (float) Math.toDegrees(inRads);
                    rotate(angle);
                }
            }
        });

    }

    public Actor getMainActor() {
        return mMainActor;
    }

    public Actor getRotatorActor() {
        return mRotatorImage;
    }

    public void reset() {
        setRotation(0f);
    }

    public void markAsSelected() {
        mRotatorImage.setVisible(true);
    }

    public void markAsUnselected() {
        mRotatorImage.setVisible(false);
    }

    /**
     * Writes the group's current transform into the same LevelElement and returns that object, not
     * a copy.
     */
    public LevelElement getUpdatedLevelElement() {
        mLevelElement.angle = getRotation();
        mLevelElement.x = getX();
        mLevelElement.y = getY();
        mLevelElement.zIndex = getZIndex();
        return mLevelElement;
    }

    /**
     * A copy drawn and placed like this element, with a copy of its level element (same id: the
     * caller gives the new one).
     */
    public LGElement getCloned() {
        Json json = new Json();
        LGElement cloned = new LGElement(mLevelElement.id, mLevelElement.getElementType());
        cloned.create(mCallback);
        // The JSON round trip uses the runtime class, so subclass fields are copied too; Json
        // needs the no-argument constructors of the LevelElement classes.
        cloned.mLevelElement = json.fromJson(mLevelElement.getClass(), json.toJson(getUpdatedLevelElement()));
        cloned.setPosition(getX(), getY());
        cloned.setRotation(getRotation());
        // The new image starts from an unflipped copy of the atlas region, so the source's flip
        // flags are applied to match.
        cloned.flipMainActor(mLevelElement.flipX, mLevelElement.flipY);
        cloned.getMainActor().setScale(mMainActor.getScaleX(), mMainActor.getScaleY());
        return cloned;
    }

    /**
     * Flips the image's own region and leaves the LevelElement's flip flags unchanged. Flipping
     * again with the same flags undoes it.
     */
    public void flipMainActor(boolean pX, boolean pY) {
        Image img = (Image) getMainActor();
        TextureRegion texReg = ((TextureRegionDrawable) img.getDrawable()).getRegion();
        texReg.flip(pX, pY);
    }

}
