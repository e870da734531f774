// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

/**
 * A named animation. Only its duration and its events are kept: bone and slot timelines are read
 * for the duration but are not applied.
 */
public class Animation {
	private final String mName;
	final float mDuration;
	/** Sorted by time. */
	final Array<Event> mEvents;

	/**
	 * Unlike the runtime's public constructor, which takes timelines and rejects a null name, this
	 * one keeps events only and checks nothing.
	 */
	Animation(String pName, float pDuration, Array<Event> pEvents) {
		mName = pName;
		mDuration = pDuration;
		mEvents = pEvents;
	}

	public String getName() {
		return mName;
	}
}
