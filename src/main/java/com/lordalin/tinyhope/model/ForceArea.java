/*
 * Applies a continuous force every step to the bodies inside one wind, water or magnet area.
 * Contacts are added and removed from outside as bodies enter and leave, and `updateForce`
 * dispatches on the area type. Gravity is the vector shared from the manager, read when water
 * buoyancy and magnet lift are computed.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import java.util.ArrayList;

public class ForceArea
{

    public enum ForceType
    {
        WIND,
        WATER,
        MAGNET
    }

    /**
     * Bodies currently overlapping the area; duplicates are kept if added twice.
     */
    private ArrayList<BodyObject> mContactBodies = new ArrayList<BodyObject>();
    private BodyObject mForceBody;
    private ForceType mForceType;
    /**
     * Held by reference, so later changes to the shared vector's components take effect here.
     */
    private Vector2 mGravity;

    public ForceArea(Vector2 pGravity, BodyObject pForceBody, ForceType pForceType)
    {
        mGravity = pGravity;
        mForceBody = pForceBody;
        mForceType = pForceType;
    }

    public void addBody(BodyObject pBodyObject)
    {
        mContactBodies.add(pBodyObject);
    }

    public void removeBody(BodyObject pBodyObject)
    {
        mContactBodies.remove(pBodyObject);
    }

    public void clearArea()
    {
        mContactBodies.clear();
    }

    public void updateForce()
    {
        if (mForceType == ForceType.WIND)
        {
            applyWindForce();
        }
        else if (mForceType == ForceType.WATER)
        {
            applyWaterForce();
        }
        else if (mForceType == ForceType.MAGNET)
        {
            applyMagnetForce();
        }
    }

    private void applyWindForce()
    {
        // Wind and magnet areas push nothing while their body object is inactive; water has no
        // such check.
        if (mForceBody.mActive)
        {
            Body forceBody = mForceBody.mBody;
            for (BodyObject contactBodyObject : mContactBodies)
            {
                Body contactBody = contactBodyObject.mBody;
                // If body is destroyed
                if (!contactBody.isActive())
                {
                    // The list changed during iteration, so the loop must stop here; the remaining
                    // bodies get no wind this step.
                    removeBody(contactBodyObject);
                    return;
                }
                float forcePow = 1;
                float windBoxHeight = 10;
                float contactHeight = 1;

                // Bodies tagged `BLOB` or starting with `SENSOR` get strength 1 and height 1; any
                // other body, untagged included, gets strength 50 and uses half its actor height.
                String userData = (String) contactBody.getUserData();
                if (userData == null ||
                    !("BLOB".equals(userData) ||
                    userData.startsWith("SENSOR")))
                {
                    forcePow = 50;
                    contactHeight = contactBodyObject.mActor.getHeight() / 2;
                }

                Vector2 cContact = contactBody.getWorldCenter().cpy();
                Vector2 cWind = forceBody.getWorldPoint(new Vector2(0,
                        -windBoxHeight / 2));
                // Zeroing x compares only world heights, so horizontal position inside the area
                // does not weaken the wind.
                cContact.x = 0;
                cWind.x = 0;
                // Strength falls off over a 10-unit box: a contact 3 units above the area's bottom
                // with height 1 gives 1 - (3 - 1) / 10 = 0.8.
                float forceDst = 1 - ((cContact.dst(cWind) - contactHeight) / windBoxHeight);

                // The negated test clamps negative results, and also NaN, to zero.
                if (!(forceDst > 0))
                    forceDst = 0;

                // The force points along the area's local up axis: angle 0 gives (0, 1) times
                // strength.
                float forceX = MathUtils.sin(-forceBody.getAngle()) * forceDst * forcePow;
                float forceY = MathUtils.cos(-forceBody.getAngle()) * forceDst * forcePow;

                contactBody.applyForceToCenter(forceX, forceY, true);
            }
        }
    }

    private void applyWaterForce()
    {
        Body forceBody = mForceBody.mBody;
        for (BodyObject contactBodyObject : mContactBodies)
        {
            Body contactBody = contactBodyObject.mBody;
            // Sleeping bodies are skipped, so water does not wake a settled body.
            if (contactBody.isAwake())
            {
                float forcePow = 0.1f;
                float contactHeight = 1;

                String userData = (String) contactBody.getUserData();
                if (userData == null ||
                    !("BLOB".equals(userData) ||
                    userData.startsWith("SENSOR")))
                {
                    forcePow = 1.5f;
                    contactHeight = contactBodyObject.mActor.getHeight();
                }

                float bottomContact = contactBody.getWorldCenter().y - contactHeight / 2;
                float waterHeight = mForceBody.mActor.getHeight();
                float topWater = forceBody.getWorldCenter().y + waterHeight / 2;

                // Depth is the gap between the body's bottom and the water's top. It is taken as
                // an absolute value, so the force is the same above or below the surface.
                float forceDst = Math.abs(bottomContact - topWater);

                // Buoyancy opposes gravity: gravity (0, -10), strength 1.5 and depth 2 give (0,
                // 30).
                Vector2 buoyancyForce = mGravity.cpy();
                buoyancyForce.scl(-forcePow * forceDst);

                contactBody.applyForceToCenter(buoyancyForce, true);

                // Drag opposes the current velocity and grows with depth, and torque below it
                // damps spin the same way.
                Vector2 dragForce = contactBody.getLinearVelocity().cpy();

                contactBody.applyForceToCenter(dragForce.scl(-forcePow * forceDst), true);

                // Dampening rotation force
                contactBody.applyTorque(
                        -contactBody.getInertia() / contactBody.getMass()
                                * contactBody.getAngularVelocity() * forceDst * forcePow,
                        true);

                
            }
        }
    }
    
    private void applyMagnetForce()
    {
        if (mForceBody.mActive)
        {
            float magnetBoxHeight = 20f;
            Body forceBody = mForceBody.mBody;
            for (BodyObject contactBodyObject : mContactBodies)
            {
                Body contactBody = contactBodyObject.mBody;
                String userData = (String) contactBody.getUserData();
                // Only bodies tagged `box_wood_metal` or `box_heavy` feel the magnet.
                if ("box_wood_metal".equals(userData) ||
                    "box_heavy".equals(userData))
                {
                   
                Vector2 vContact = contactBody.getWorldCenter().cpy();
                Vector2 vMagnet = forceBody.getWorldPoint(new Vector2(0,
                        -magnetBoxHeight / 2)).cpy(); 

                Vector2 vExtreme = forceBody.getWorldPoint(new Vector2(0,
                        magnetBoxHeight / 2)).cpy();
                
                // The pull aims at the area's bottom point. Its size is the distance from the top
                // point times three times the mass, so mass 2 at distance 5 gets 30.
                float extDst = vExtreme.dst(vContact);
                
                Vector2 magnetForce = vMagnet.sub(vContact);
                
                magnetForce = magnetForce.nor().scl(extDst).scl(contactBody.getMass()*3f);
                
                Vector2 cancelGravityForce = mGravity.cpy();
                
                // Adding minus half of mass times gravity cancels half the body's weight while it
                // is held.
                cancelGravityForce.scl(-contactBody.getMass()*.5f);
                
                Vector2 vTotalForce = magnetForce.add(cancelGravityForce);
                
                contactBody.applyForceToCenter(vTotalForce.x, vTotalForce.y, true);
                }
            }
        }
    }
}
