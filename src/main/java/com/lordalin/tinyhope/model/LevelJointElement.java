/*
 * Saved settings for a joint element: two element ids, the joint kind, motor and limit values, and
 * the actions chosen for switching off and for reaching a limit.
 */
package com.lordalin.tinyhope.model;

public class LevelJointElement extends LevelElement {

    public enum JointType {
        ANGULAR,
        LINEAR,
        PULLEY
    }
    public enum ActionOff {
        MUTE,
        STOP,
        REVERSE
    }
    public enum ActionLimit {
        STOP,
        REVERSE
    }
    public long compAId;
    public long compBId;
    public float motorSpeed;
    public boolean motor;
    public float motorForce = 10000;
    /**
     * Without other values, a joint is angular, mutes when switched off and stops at its limit.
     */
    public JointType jointType = JointType.ANGULAR;
    public ActionOff actionOff = ActionOff.MUTE;
    public ActionLimit actionLimit = ActionLimit.STOP;
    public float limitLower;
    public float limitUpper;
    public boolean limit;
    public LevelJointElement() {
        super();
    }

    public LevelJointElement(long pId) {
        super(pId);
    }
}
