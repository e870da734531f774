/*
 * Lists robot kinds, each with a sample name used for lookup, a JSON data filename and a main
 * animation name, which is walking or flying.
 */
package com.lordalin.tinyhope.enums;

public enum RobotType {

    AXBOT("axbot_sample", "axbot.json", "walking"),
    SAWBOT("sawbot_sample", "sawbot.json", "walking"),
    BEETLE("beetle_sample", "beetle.json", "walking"),
    NIKO("niko_sample", "niko.json", "walking"),
    BOMBOT("bomb_sample", "bombot.json", "flying"),
    SHELLBOT("shellbot_sample", "shellbot.json", "flying");

    public String mSampleName;
    public String mDataFilename;
    public String mMainAnimation;

    private RobotType(String pSampleName, String pDataFilename, String pMainAnimation) {
        mSampleName = pSampleName;
        mDataFilename = pDataFilename;
        mMainAnimation = pMainAnimation;
    }

    /**
     * Linear scan returning the first type whose mSampleName equals the argument, or null when
     * none does, including for null input; note BOMBOT's key is "bomb_sample".
     */
    public static RobotType getByName(String pSampleName) {
        RobotType result = null;

        for (RobotType robotType : RobotType.values()) {
            if (robotType.mSampleName.equals(pSampleName)) {
                result = robotType;
                break;
            }
        }

        return result;
    }

}
