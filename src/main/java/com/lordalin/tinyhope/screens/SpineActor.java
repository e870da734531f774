/*
 * Wraps a Spine skeleton in a plain scene2d Actor, whose track 0 plays a named animation once or
 * looped. Attachments are resolved through a MultiAtlasAttachmentLoader over one or more atlases.
 * Callers can swap the animation, attach a listener, rewind it or ask whether it has completed;
 * StoryScreen uses that completion check. Flip flags are kept in fields and pushed onto the
 * skeleton in each draw, together with position and rotation, before the skeleton is posed and
 * rendered.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.lordalin.tinyhope.util.MultiAtlasAttachmentLoader;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

public class SpineActor extends Actor {
	/**
	 * These flags are copied into the skeleton only in draw, so setFlipX and setFlipY take effect
	 * on the next drawn frame.
	 */
	private boolean mFlipX;
	private boolean mFlipY;
	private SkeletonRenderer mSkeletonRenderer;
	private Skeleton mSpineSkeleton;
	private AnimationState mAnimationState;

	public SpineActor(String pSkeletonSrc, String pAnimationName, TextureAtlas... pAtlas) {
		// This shortcut uses scale 1 and plays the animation once.
		this(pSkeletonSrc, pAnimationName, 1, false, pAtlas);
	}

	public SpineActor(String pSkeletonSrc, String pAnimationName, float pScale, boolean pLoop, TextureAtlas... pAtlas) {
		SkeletonJson skeletonJson = new SkeletonJson(new MultiAtlasAttachmentLoader(pAtlas));
		// pScale multiplies sizes as the JSON is read. Callers in these screens pass
		// Tools.dipToPixel results.
		skeletonJson.setScale(pScale);

		SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal(pSkeletonSrc));
		mSkeletonRenderer = new SkeletonRenderer();
		mSpineSkeleton = new Skeleton(skeletonData);
		mSpineSkeleton.setToSetupPose();
		mSpineSkeleton.updateWorldTransform();
		AnimationStateData animStateData = new AnimationStateData(skeletonData);
		mAnimationState = new AnimationState(animStateData);

		// Setting animation
		mAnimationState.setAnimation(0, pAnimationName, pLoop);
	}

	@Override
	public void act(float delta) {
		// The animation advances by the frame time from Gdx.graphics, not by the delta passed in.
		mAnimationState.update(Gdx.graphics.getDeltaTime());
		super.act(delta);
	}

	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		// The skeleton is placed at the actor position minus its origin, and the root bone takes
		// the actor's rotation.
		float x = getX() - getOriginX();
		float y = getY() - getOriginY();

		// Updating position
		Bone root = mSpineSkeleton.getRootBone();
		root.setRotation(getRotation());
		mSpineSkeleton.setX(x);
		mSpineSkeleton.setY(y);

		// Flipping
		mSpineSkeleton.setFlipX(mFlipX);
		mSpineSkeleton.setFlipY(mFlipY);

		// Posing must come before updateWorldTransform, because the renderer uses the world
		// transforms computed from the new pose.
		mAnimationState.apply(mSpineSkeleton);
		mSpineSkeleton.updateWorldTransform();

		mSkeletonRenderer.draw(batch, mSpineSkeleton);
	}

	public void setFlipX(boolean pFlipX) {
		this.mFlipX = pFlipX;
	}

	public void setFlipY(boolean pFlipY) {
		this.mFlipY = pFlipY;
	}

	public void reset() {
		// Rewinds whatever entry track 0 currently holds to time 0, without changing which
		// animation it is.
		mAnimationState.getCurrent(0).setTime(0);
	}

	public void setAnimation(String pAnimationName, boolean pLoop) {
		mAnimationState.setAnimation(0, pAnimationName, pLoop);
	}

	public void setAnimation(String pAnimationName, boolean pLoop, AnimationState.AnimationStateListener pAnimationStateListener) {
		mAnimationState.setAnimation(0, pAnimationName, pLoop);
		// The listener is bound to the entry just created, so a later setAnimation call starts an
		// entry without it.
		mAnimationState.getCurrent(0).setListener(pAnimationStateListener);
	}

	public boolean isComplete() {
		// Returns true once the track 0 entry has played through. StoryScreen polls this every
		// frame to decide when to show its check button.
		return mAnimationState.getCurrent(0).isComplete();
	}

}
