/*
 * Base type for the character's forms, holding the Box2D world and camera they build and draw
 * with. Each form creates its bodies once. After that it is switched in by activateBodies at a
 * center and velocity, and out by deactivateBodies.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Disposable;
import com.lordalin.tinyhope.enums.ActionResponse;

import java.util.ArrayList;

public abstract class StateOfMatter implements Disposable {

  protected World mWorld;

  protected OrthographicCamera mCamera;

  public abstract void createPhysics(Vector2 pCenterPoint);

  public abstract ArrayList<Body> getBodies();

  public abstract void destroyPhysics();

  /**
   * Receives the position and velocity the form starts from when switched in.
   */
  public abstract void activateBodies(final Vector2 pCenterPoint, final Vector2 pVelocity);

  public abstract void deactivateBodies();

  public abstract Vector2 getVelocity();

  public abstract void moveAction(final ActionResponse pActionResponse);

  public abstract Vector2 getCenterPoint();

  public abstract void render();

  public abstract void moveTo(final Vector2 pPoint);

  public StateOfMatter(World pWorld, OrthographicCamera pCamera) {
    mWorld = pWorld;
    mCamera = pCamera;
  }

}
