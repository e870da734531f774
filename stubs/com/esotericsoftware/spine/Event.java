// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

/** An event key of an animation: the event fires when the track time passes mTime. */
public class Event {
	private final EventData mData;
	final float mTime;

	Event(EventData pData, float pTime) {
		mData = pData;
		mTime = pTime;
	}

	public EventData getData() {
		return mData;
	}
}
