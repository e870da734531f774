// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

/** A named event declared in the "events" section of the skeleton JSON. */
public class EventData {
	private final String mName;

	/**
	 * A null name is kept here, whereas Spine's EventData throws IllegalArgumentException for it.
	 */
	EventData(String pName) {
		mName = pName;
	}

	public String getName() {
		return mName;
	}
}
