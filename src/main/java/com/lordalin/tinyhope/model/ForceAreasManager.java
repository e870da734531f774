/*
 * Keeps one `ForceArea` per force body and relays contact changes and per-step updates to it.
 * `setGravity` must run before `addArea`, since each area keeps the gravity reference given at
 * creation.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;

public class ForceAreasManager
{

    private Vector2 mGravity;
    private HashMap<BodyObject, ForceArea> mForceAreas = new HashMap<BodyObject, ForceArea>();

    public void setGravity(Vector2 pGravity)
    {
        mGravity = pGravity;
    }

    /**
     * Adding a second area for the same body replaces the first and drops its contacts.
     */
    public void addArea(BodyObject pForceBody, ForceArea.ForceType pForceType)
    {
        mForceAreas.put(pForceBody, new ForceArea(mGravity, pForceBody, pForceType));
    }

    public void addContactBody(BodyObject pForceBody, BodyObject pContactBody)
    {
        // The force body must already have an area, or the lookup yields null.
        mForceAreas.get(pForceBody).addBody(pContactBody);
    }

    public void removeContactBody(BodyObject pForceBody, BodyObject pContactBody)
    {
        mForceAreas.get(pForceBody).removeBody(pContactBody);
    }

    public void removeContactBody(BodyObject pContactBody)
    {
        // Removes the body from every area; areas that never held it are unchanged.
        for (BodyObject bodyArea : mForceAreas.keySet())
        {
            removeContactBody(bodyArea, pContactBody);
        }
    }

    public void updateForces()
    {
        for (BodyObject bodyArea : mForceAreas.keySet())
        {
            ForceArea forceArea = mForceAreas.get(bodyArea);
            forceArea.updateForce();
        }
    }

    public void clearAreas()
    {
        for (BodyObject bodyArea : mForceAreas.keySet())
        {
            ForceArea forceArea = mForceAreas.get(bodyArea);
            forceArea.clearArea();
        }
    }
}
