/*
 * Shows the Spine "leave" animation from the gameplay modals atlas, scaled in screen pixels rather
 * than game world units. No animation is set at construction; setAnimation chooses one on track 0.
 * The animation advances in draw using the frame's delta time, not in act, so it moves only while
 * drawn. Each draw also rotates the root bone to the actor's rotation and places the skeleton at
 * the actor's origin.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

public class LeaveActor extends Actor {

    private SkeletonRenderer mSkeletonRenderer;
    private Skeleton mSpineSkeleton;
    private AnimationState mAnimationState;


    public LeaveActor() {
        TextureAtlas atlas = AssetsHandler.getAtlas("gameplay_modals.atlas");
        SkeletonJson skeletonJson = new SkeletonJson(atlas);
        // dipToPixel sizes the skeleton for screen pixels, unlike the world-scaled actors.
        skeletonJson.setScale(Tools.dipToPixel(0.6f));

        mSkeletonRenderer = new SkeletonRenderer();

        SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal("spine/leave.json"));
        mSpineSkeleton = new Skeleton(skeletonData);
        mSpineSkeleton.setToSetupPose();
        mSpineSkeleton.updateWorldTransform();

        AnimationStateData animStateData = new AnimationStateData(skeletonData);
        mAnimationState = new AnimationState(animStateData);
    }


    public void setAnimation(String pAnimationName, boolean pLoop) {
        // Replaces whatever runs on track 0 at once; pLoop false plays it a single time.
        mAnimationState.setAnimation(0, pAnimationName, pLoop);
    }


    @Override
    public void draw(SpriteBatch batch, float parentAlpha) {
        // The frame delta is used instead of act's delta, so stage pausing or time scaling does
        // not slow this animation.
        mAnimationState.update( Gdx.graphics.getDeltaTime() );

        float x = getX() - getOriginX();
        float y = getY() - getOriginY();
        Bone root = mSpineSkeleton.getRootBone();
        // The root bone is set to the actor's rotation before the state is applied.
        root.setRotation(getRotation());
        mSpineSkeleton.setX(x);
        mSpineSkeleton.setY(y);

        mAnimationState.apply(mSpineSkeleton);
        mSpineSkeleton.updateWorldTransform();

        mSkeletonRenderer.draw(batch, mSpineSkeleton);

        super.draw(batch, parentAlpha);
    }

}
