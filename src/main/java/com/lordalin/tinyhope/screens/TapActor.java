/*
 * Loops the "tap" Spine animation from help_tap.json, using the help atlas, as a scene2d Group
 * drawn beneath its children. act advances the animation, and draw moves the skeleton to the actor
 * position minus its origin, poses it and renders it. Unlike RobotActor, it does not copy the
 * actor's rotation onto the skeleton, and it has no flipping or sound.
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

public class TapActor extends Group {
	private SkeletonRenderer mSkeletonRenderer;
	private Skeleton mSpineSkeleton;
	private AnimationState mAnimationState;

	public TapActor() {
		// Loading Atlas
		TextureAtlas atlas = AssetsHandler.getAtlas("help.atlas");

		// Loading json
		SkeletonJson skeletonJson = new SkeletonJson(atlas);
		// The scale is dipToPixel(1), where RobotActor uses the game-world scale instead.
		skeletonJson.setScale(Tools.dipToPixel(1F));
		mSkeletonRenderer = new SkeletonRenderer();

		SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal("spine/help_tap.json"));
		mSpineSkeleton = new Skeleton(skeletonData);
		mSpineSkeleton.setToSetupPose();
		mSpineSkeleton.updateWorldTransform();
		AnimationStateData animStateData = new AnimationStateData(skeletonData);
		mAnimationState = new AnimationState(animStateData);

		// Setting loop animation
		mAnimationState.setAnimation(0, "tap", true);

	}

	@Override
	public void act(float delta) {
		// The animation advances by the frame time from Gdx.graphics, not by the delta passed in.
		mAnimationState.update(Gdx.graphics.getDeltaTime());
		super.act(delta);
	}

	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		float x = getX() - getOriginX();
		float y = getY() - getOriginY();

		// Updating position
		mSpineSkeleton.setX(x);
		mSpineSkeleton.setY(y);

		// The pose must be applied before updateWorldTransform, because the renderer reads the
		// resulting world transforms.
		mAnimationState.apply(mSpineSkeleton);
		mSpineSkeleton.updateWorldTransform();

		mSkeletonRenderer.draw(batch, mSpineSkeleton);
		// Children are drawn after the skeleton, so they appear on top of it.
		super.draw(batch, parentAlpha);
	}

}
