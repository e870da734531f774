// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

/**
 * Plays one animation per track. Only time, events and completion are tracked: the skeleton is
 * not posed by the animations.
 */
public class AnimationState {
	private final AnimationStateData mData;
	private final Array<TrackEntry> mTracks = new Array<TrackEntry>();
	/** Entries being updated, so listeners may call setAnimation during update. */
	private final Array<TrackEntry> mUpdating = new Array<TrackEntry>();

	public AnimationState(AnimationStateData pData) {
		if (pData == null) throw new IllegalArgumentException("data cannot be null.");
		mData = pData;
	}

	/** Advances every track and calls the listeners of the entries. */
	public void update(float pDelta) {
		// Unlike the Spine runtime, which fires the event and complete callbacks from apply, this
		// stub fires them all here, so they arrive even if apply is never called.
		mUpdating.clear();
		mUpdating.addAll(mTracks);
		for (int i = 0; i < mUpdating.size; i++) {
			TrackEntry entry = mUpdating.get(i);
			if (entry != null) entry.update(pDelta);
		}
		mUpdating.clear();
	}

	/** Timelines are not applied, so bones keep their setup pose and any rotation set by the caller. */
	public void apply(Skeleton pSkeleton) {
	}

	/**
	 * Replaces the track's entry with a new one at time 0. The old entry's listener gets end().
	 * @throws IllegalArgumentException if the skeleton data has no such animation.
	 */
	public TrackEntry setAnimation(int pTrackIndex, String pAnimationName, boolean pLoop) {
		Animation animation = mData.mSkeletonData.findAnimation(pAnimationName);
		if (animation == null) throw new IllegalArgumentException("Animation not found: " + pAnimationName);
		while (mTracks.size <= pTrackIndex) {
			mTracks.add(null);
		}
		TrackEntry old = mTracks.get(pTrackIndex);
		TrackEntry entry = new TrackEntry(pTrackIndex, animation, pLoop);
		// The new entry is in place before end() runs, so end() may set yet another animation.
		mTracks.set(pTrackIndex, entry);
		if (old != null) {
			old.mReplaced = true;
			if (old.mListener != null) old.mListener.end(pTrackIndex);
		}
		return entry;
	}

	/** The track's entry, or null if no animation was set on it. */
	public TrackEntry getCurrent(int pTrackIndex) {
		return pTrackIndex < mTracks.size ? mTracks.get(pTrackIndex) : null;
	}

	public static class TrackEntry {
		private final int mTrackIndex;
		private final Animation mAnimation;
		private final boolean mLoop;
		/** Time inside the current pass. A looping entry wraps it at each loop. */
		private float mTime;
		/** Time of the previous update. Negative before the first one, so events at 0 fire. */
		private float mLastTime = -1;
		private int mLoopCount;
		private boolean mStarted;
		boolean mReplaced;
		AnimationStateListener mListener;

		TrackEntry(int pTrackIndex, Animation pAnimation, boolean pLoop) {
			mTrackIndex = pTrackIndex;
			mAnimation = pAnimation;
			mLoop = pLoop;
		}

		void update(float pDelta) {
			if (mReplaced) return;
			if (!mStarted) {
				mStarted = true;
				if (mListener != null) mListener.start(mTrackIndex);
				if (mReplaced) return;
			}
			float duration = mAnimation.mDuration;
			float last = mLastTime;
			float time = mTime + pDelta;
			while (true) {
				// Events in (last, time], then completion when the pass end is reached.
				Array<Event> events = mAnimation.mEvents;
				for (int i = 0; i < events.size; i++) {
					Event event = events.get(i);
					if (event.mTime > last && event.mTime <= time) {
						if (mListener != null) mListener.event(mTrackIndex, event);
						if (mReplaced) return;
					}
				}
				if (last >= duration || time < duration) break;
				mLoopCount++;
				if (mListener != null) mListener.complete(mTrackIndex, mLoopCount);
				if (mReplaced) return;
				if (!mLoop || duration <= 0) break;
				// Next pass: wrap the time, and let events at 0 fire again.
				time -= duration;
				last = -1;
			}
			mTime = time;
			mLastTime = time;
		}

		/** Sets the time inside the animation. Setting 0 replays it from the start, events included. */
		public void setTime(float pTime) {
			mTime = pTime;
			mLastTime = pTime > 0 ? pTime : -1;
			mLoopCount = 0;
		}

		/** Replaces the listener. It is dropped with this entry when another animation is set. */
		public void setListener(AnimationStateListener pListener) {
			mListener = pListener;
		}

		/** True once the end was reached; for a looping animation, after the first pass. */
		public boolean isComplete() {
			return mLoopCount > 0 || mTime >= mAnimation.mDuration;
		}

		public Animation getAnimation() {
			return mAnimation;
		}
	}

	public static interface AnimationStateListener {
		/** Called on the first update of the entry. */
		public void start(int pTrackIndex);

		/** Called when the entry is replaced by another animation on its track. */
		public void end(int pTrackIndex);

		/** Called when the time passes an event key. */
		public void event(int pTrackIndex, Event pEvent);

		/** Called when the end is reached: once without loop, at each loop boundary with loop. */
		public void complete(int pTrackIndex, int pLoopCount);
	}
}
