/*
 * Horizontal pager built on one inner group whose x is moved. Pages are added at multiples of the
 * pane's width. Gestures set either a direct drag offset or a target section, and act glides the
 * group toward that target at mSpeed pixels per second. Once the group sits exactly on the target,
 * act reports the section through the callback once per arrival. setSpeed and setFlingSpeed must
 * be called before use, as both start at 0; a zero speed never moves.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.lordalin.tinyhope.Callback;

/**
 * Pages laid side by side, one pane wide each. A drag moves them, a release slides to the nearest
 * page and a fling to the next one. Sections count from 0; the callback hears the section the
 * pane comes to rest on, from the first act after it arrives.
 */
public class HorizontalSlidingPane extends Group {

	/**
	 * Holds every page; its x is minus the shown page's left edge.
	 */
	private Group mSections = new Group();

	private Callback<Integer> mOnSection;

	private float mSpeed;

	private float mFlingSpeed;

	/**
	 * 0-based section that act slides toward.
	 */
	private int mStopSection = 0;

	/**
	 * Starts at -1, so the first arrival, even at section 0, is reported.
	 */
	private int mRestSection = -1;

	/**
	 * While true, act leaves x to the finger.
	 */
	private boolean mDragging = false;

	/**
	 * Tells touchUp that a fling already chose the target, so it doesn't snap to the nearest page
	 * instead.
	 */
	private boolean mFlung = false;

	public HorizontalSlidingPane(float pWidth, float pHeight, Callback<Integer> pOnSection) {
		setSize(pWidth, pHeight);
		mOnSection = pOnSection;
		addActor(mSections);
		addListener(new ActorGestureListener() {
			@Override
			public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
				mDragging = true;
				mSections.setX(mSections.getX() + deltaX);
			}

			@Override
			public void fling(InputEvent event, float velocityX, float velocityY, int button) {
				if (Math.abs(velocityX) > mFlingSpeed) {
					mFlung = true;
					// A leftward swipe (negative velocity) shows the next page; the clamp keeps it
					// in range.
					setStopSection(mStopSection + (velocityX < 0 ? 1 : -1));
				}
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				if (mDragging && !mFlung) {
					// calculateCurrentSection counts from 1, hence the minus one.
					setStopSection(calculateCurrentSection() - 1);
				}
				mDragging = false;
				mFlung = false;
			}
		});
	}

	public void setSpeed(float pSpeed) {
		mSpeed = pSpeed;
	}

	public void setFlingSpeed(float pFlingSpeed) {
		mFlingSpeed = pFlingSpeed;
	}

	public void addWidget(Group pWidget) {
		// Each new page goes right of the last: with a width of 400, the third page lands at x
		// 800.
		pWidget.setX(getSectionsCount() * getWidth());
		mSections.addActor(pWidget);
	}

	public int getSectionsCount() {
		return mSections.getChildren().size;
	}

	/**
	 * Returns the page nearest to the shown position, counting from 1.
	 */
	public int calculateCurrentSection() {
		// With x -650 and width 400: 650/400 = 1.625, which rounds to 2 and then becomes 3 after
		// the plus one. An empty pane clamps to (0, -1), which comes out as 0.
		return MathUtils.clamp(Math.round(-mSections.getX() / getWidth()), 0, getSectionsCount() - 1) + 1;
	}

	/**
	 * Slides to the section, kept within the pages.
	 */
	public void setStopSection(int pSection) {
		mStopSection = MathUtils.clamp(pSection, 0, getSectionsCount() - 1);
	}

	/**
	 * Shows the section at once.
	 */
	public void setDirectSection(int pSection) {
		setStopSection(pSection);
		// The x is set at once, and act then reports the section on its next call.
		mSections.setX(-mStopSection * getWidth());
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		if (mDragging) {
			return;
		}
		float target = -mStopSection * getWidth();
		float x = mSections.getX();
		if (x != target) {
			// With speed 1000 and delta 0.016, the group moves 16 pixels a frame; within 16 of the
			// target it snaps, so it never overshoots.
			float step = mSpeed * delta;
			mSections.setX(Math.abs(target - x) <= step ? target : x + Math.signum(target - x) * step);
		} else if (mRestSection != mStopSection) {
			mRestSection = mStopSection;
			mOnSection.onCallback(mStopSection);
		}
	}
}
