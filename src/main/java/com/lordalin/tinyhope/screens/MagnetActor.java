/*
 * Shows a Spine magnet from the lab elements atlas at game world scale, looping "on" from
 * construction. act advances the animation state; draw places the skeleton at the actor's origin,
 * turns its root bone half a turn from the actor's rotation, applies the state and renders. turnOn
 * and turnOff swap between the looping "on" and "off" animations on track 0.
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
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

public class MagnetActor extends Group {

    private SkeletonRenderer mSkeletonRenderer;
    private Skeleton mSpineSkeleton;
    private AnimationState mAnimationState;

    public MagnetActor() {
        TextureAtlas atlas = AssetsHandler.getAtlas("elements_lab.atlas");
        SkeletonJson skeletonJson = new SkeletonJson(atlas);
        skeletonJson.setScale(Tools.toGameWorldScale(1.0f));

        mSkeletonRenderer = new SkeletonRenderer();

        SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal("spine/magnet.json"));
        mSpineSkeleton = new Skeleton( skeletonData );
        mSpineSkeleton.setToSetupPose();
        mSpineSkeleton.updateWorldTransform();

        AnimationStateData animStateData = new AnimationStateData( skeletonData );
        mAnimationState = new AnimationState( animStateData );

        // Starts switched on; turnOn is not needed for the first activation.
        mAnimationState.setAnimation( 0, "on", true );
    }


    @Override
    public void act(float delta) {
        mAnimationState.update( delta );
        super.act(delta);
    }

    @Override
    public void draw(SpriteBatch batch, float parentAlpha) {

        // Subtracting the origin makes the actor's origin point the skeleton's placement point.
        float x = getX() - getOriginX();
        float y = getY() - getOriginY();
        Bone root = mSpineSkeleton.getRootBone();
        // Adding 180 draws the skeleton inverted relative to the actor: rotation 0 gives 180,
        // rotation 90 gives 270.
        root.setRotation(getRotation() + 180);
        mSpineSkeleton.setX(x);
        mSpineSkeleton.setY(y);

        mAnimationState.apply(mSpineSkeleton);
        mSpineSkeleton.updateWorldTransform();

        mSkeletonRenderer.draw(batch, mSpineSkeleton);

        // Draws child actors of the group over the skeleton.
        super.draw(batch, parentAlpha);
    }

    public void turnOn() {
        // Slots are reset so attachments or colours set by "off" do not stay while "on" plays;
        // turnOff does no such reset.
        mSpineSkeleton.setSlotsToSetupPose();
        mAnimationState.setAnimation(0, "on", true);
    }

    public void turnOff() {
        mAnimationState.setAnimation(0, "off", true);
    }

}
