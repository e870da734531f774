/*
 * Holds the Spine skeleton and animation state for one character expression. The constructor loads
 * the skeleton JSON named by the expression type against the shared character atlas and queues its
 * one-shot animation on track 0. `update` then positions, flips and advances that skeleton once
 * per frame.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;

public class Expression
{
    public AnimationState mAnimationState;
    public Skeleton mSpineSkeleton;

    public Expression(ExpressionsManager.ExpressionType pExpressionType)
    {
        TextureAtlas atlas = AssetsHandler.getAtlas("character.atlas");
        SkeletonJson sj = new SkeletonJson(atlas);
        sj.setScale(Tools.toGameWorldScale(1));
        SkeletonData sd = sj.readSkeletonData(Gdx.files.internal("spine/"+pExpressionType.prefixSrc+".json"));
        AnimationStateData animStateData = new AnimationStateData(sd);
        mAnimationState = new AnimationState(animStateData);
        mAnimationState.setAnimation(0, "animation", false);
        mSpineSkeleton = new Skeleton(sd);
        // Computing world transforms here lets the skeleton be drawn before its first `update`.
        mSpineSkeleton.updateWorldTransform();
    }

    public void update(float pDelta, float pX, float pY, boolean pFlipX, boolean pFlipY)
    {
        mSpineSkeleton.setX(pX);
        mSpineSkeleton.setY(pY);
        mSpineSkeleton.setFlipX(pFlipX);
        mSpineSkeleton.setFlipY(pFlipY);

        // Order matters: the state is advanced before it is applied, and world transforms are
        // rebuilt last so the renderer sees this frame's pose.
        mAnimationState.update(pDelta);
        mAnimationState.apply(mSpineSkeleton);
        mSpineSkeleton.updateWorldTransform();
    }
}
