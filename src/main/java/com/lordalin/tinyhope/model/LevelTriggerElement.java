/*
 * Trigger element data: a list of element ids, an optional button joint, and the trigger's on
 * state.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.physics.box2d.joints.PrismaticJoint;

import java.util.ArrayList;

public class LevelTriggerElement extends LevelElement {

    public ArrayList<Long> mElementsIds = new ArrayList<Long>();
    public PrismaticJoint mButtonJoint;
    public boolean initStateOn;
    public boolean triggered;

    public LevelTriggerElement() {
        super();
    }

    public LevelTriggerElement(long pId) {
        super(pId);
    }

    /**
     * Drives the button joint at motor speed −2, while triggerOff uses +2. Both do nothing when no
     * joint is attached.
     */
    public void triggerOn() {
        if (mButtonJoint != null) {
            mButtonJoint.setMotorSpeed(-2);
        }
    }

    public void triggerOff() {
        if (mButtonJoint != null) {
            mButtonJoint.setMotorSpeed(2);
        }
    }

    /**
     * Switch buttons go back to their initial state, and every other trigger restarts off.
     */
    @Override
    public void reset() {
        super.reset();
        if (getElementType().isSwitchButton()) {
            triggered = initStateOn;
        } else {
            triggered = false;
        }
    }
}
