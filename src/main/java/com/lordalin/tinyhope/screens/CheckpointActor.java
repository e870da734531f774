/*
 * Shows a Spine-animated checkpoint whose skeleton file is chosen by the type passed in, using the
 * checkpoint atlas. It starts on a looping "glow"; act advances the animation state, and draw
 * places the skeleton at the actor, applies the state and renders it. turnOn plays "turn_on" once,
 * and draw switches back to "glow" after it ends; setTurnable and turnOff both switch to a looping
 * "static". Every animation change uses track 0.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

public class CheckpointActor extends Group {

    private SkeletonRenderer mSkeletonRenderer;
    private Skeleton mSpineSkeleton;
    private AnimationState mAnimationState;


    public CheckpointActor(String pType) {

        TextureAtlas atlas = AssetsHandler.getAtlas("checkpoint.atlas");
        SkeletonJson skeletonJson = new SkeletonJson(atlas);
        // Skeleton coordinates are halved, then converted into game world units.
        skeletonJson.setScale(Tools.toGameWorldScale(0.5f));

        mSkeletonRenderer = new SkeletonRenderer();

        // The type string names the skeleton file, e.g. "cp" reads spine/cp.json.
        SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal("spine/" + pType + ".json"));
        mSpineSkeleton = new Skeleton(skeletonData);
        mSpineSkeleton.setToSetupPose();
        mSpineSkeleton.updateWorldTransform();

        AnimationStateData animStateData = new AnimationStateData(skeletonData);
        mAnimationState = new AnimationState(animStateData);

        mAnimationState.setAnimation(0, "glow", true);
    }


    @Override
    public void act(float delta) {
        mAnimationState.update( delta );
        super.act(delta);
    }


    @Override
    public void draw(SpriteBatch batch, float parentAlpha) {

        // Subtracting the origin places the skeleton so the actor's origin point lands on its
        // position.
        float x = getX() - getOriginX();
        float y = getY() - getOriginY();

        mSpineSkeleton.setX(x);
        mSpineSkeleton.setY(y);

        mAnimationState.apply(mSpineSkeleton);
        // The return to "glow" is decided here in draw, so it happens on the first drawn frame
        // after "turn_on" completes; resetting slots first clears attachments and colours that
        // "turn_on" changed.
        if (mAnimationState.getCurrent( 0 ).getAnimation().getName().equals("turn_on")) {
            if (mAnimationState.getCurrent( 0 ).isComplete()) {
                mSpineSkeleton.setSlotsToSetupPose();
                mAnimationState.setAnimation(0, "glow", true);
            }
        }
        mSpineSkeleton.updateWorldTransform();

        mSkeletonRenderer.draw(batch, mSpineSkeleton);

        // Draws any child actors of the group after the skeleton, so they appear on top.
        super.draw(batch, parentAlpha);
    }

    public void setTurnable() {
        mAnimationState.setAnimation(0, "static", true);
    }

    public void turnOn() {
        // Slots are reset so attachments left by the previous animation do not carry into
        // "turn_on".
        mSpineSkeleton.setSlotsToSetupPose();
        // Plays "turn_on" once; draw then falls back to the looping "glow".
        mAnimationState.setAnimation(0, "turn_on", false);
    }

    public void turnOff() {
        mAnimationState.setAnimation(0, "static", true);
    }

}
