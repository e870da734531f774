/*
 * Saved physics settings for a body element, with defaults for a static body of density 1,
 * friction 0.5 and restitution 0.3.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.physics.box2d.BodyDef;

public class LevelBodyElement extends LevelElement {
    public float density = 1f;
    public float friction = 0.5f;
    public float restitution = 0.3f;
    public float angularDamping;
    public BodyDef.BodyType bodyType = BodyDef.BodyType.StaticBody;
    public boolean fixedRotation;
    public float cloneTime = -1;
    public boolean frictionAtMovement = true;
    public long lastTouchTime;

    /**
     * The no-argument constructor lets libGDX Json create the class when reading, as
     * LGElement.getCloned does.
     */
    public LevelBodyElement() {
        super();
    }

    public LevelBodyElement(long pId) {
        super(pId);
    }
}
