/*
 * Drives the main character's face as a singleton that builds one `Expression` per type on first
 * use. `initManager` must supply the character before `update` runs. Each frame `update` picks at
 * most one one-shot expression by priority: push, then blink, then idle, then a static or turning
 * pose. Every choice goes through `changeExpression`, which restarts that skeleton's animation.
 * When an animation completes, the current type becomes the previous one and current becomes null,
 * so the next frame chooses again. `render` draws the current expression, or the previous one when
 * none is set.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.lordalin.tinyhope.util.FxHelper;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.SkeletonRenderer;

import java.util.HashMap;

public class ExpressionsManager
{
    /**
     * `prefixSrc` names the Spine JSON under `spine/`. The idle pick relies on `IDLE1`, `IDLE3`
     * and `IDLE4` keeping contiguous ordinals, so reordering constants changes which types it can
     * choose.
     */
    public static enum ExpressionType
    {
        STATIC_CENTER("static-center"),
        STATIC_SIDE("static-side"),
        TURN_CENTER_TO_LEFT("turn-center-to-left"),
        TURN_LEFT_TO_CENTER("turn-left-to-center"),
        BLINK_CENTER("blink-center"),
        BLINK_SIDE("blink-side"),
        PUSH("push"),
        SCARE("scare"),
        IDLE1("idle-01"),
        IDLE3("idle-03"),
        IDLE4("idle-04"),
        DENY("deny"),
        DEATH1("death-01"),
        DEATH2("death-02"),
        DEATH3("death-03"),
        WIN("win");

        public String prefixSrc;

        private ExpressionType() {}

        private ExpressionType(String pPrefixSrc)
        {
            prefixSrc = pPrefixSrc;
        }

    }

    /**
     * Speeds are world units per second and times are seconds; `MAX_VEL_DIST` is the divisor
     * turning horizontal speed into a sideways skeleton offset.
     */
    private static final float MIN_SIDE_VEL = 4f;
    private static final float MAX_VEL_DIST = 17f;
    private static final float MIN_BLINK_TIME = 4f;
    private static final float MAX_BLINK_TIME = 8f;
    private static final float MIN_IDLE_TIME = 6f;
    private static final float MAX_IDLE_TIME = 12f;
    private static final float MIN_SCARE_TIME = 30f;
    private static final float PUSH_TIME = .5f;
    

    private static ExpressionsManager instance = null;

    private MainCharacter mMainCharacter;
    private HashMap<ExpressionType, Expression> mExpressions = new HashMap<ExpressionType, Expression>();
    private ExpressionType mCurrentExpression, mPrevExpression;
    private float scareTime, idleTime, blinkTime, pushTime, totalTime;
    private Vector2 prevCenterPoint;
    private boolean firstIdle;
    /**
     * Default listener attached by the one-argument `changeExpression`: it plays a voice effect
     * for each named Spine event and resets the idle timer when an idle animation finishes.
     */
    private AnimationState.AnimationStateListener mExpressionListener = new AnimationState.AnimationStateListener()
    {
        @Override
        public void start(int trackIndex) {}

        @Override
        public void event(int trackIndex, Event event)
        {
            String eventName = event.getData().getName();
            if ("sound-in".equals(eventName))
            {
                FxHelper.voxSnoreIn();
            }
            else if ("sound-out".equals(eventName))
            {
                FxHelper.voxSnoreOut();
            }
            else if ("sound-mocking".equals(eventName))
            {
                FxHelper.voxMocking();
            }
            else if ("sound-deny".equals(eventName))
            {
                FxHelper.voxDenying();
            }
            else if ("sound-scream".equals(eventName))
            {
                FxHelper.voxScary();
            }
            else if ("sound-push".equals(eventName))
            {
                FxHelper.voxPushing();
            }
        }

        @Override
        public void end(int trackIndex) {}

        @Override
        public void complete(int trackIndex, int loopCount)
        {
            // After an idle animation completes, the idle timer restarts and `firstIdle` turns
            // off, doubling the wait before the next idle.
            if (mCurrentExpression == ExpressionType.IDLE1 ||
                    mCurrentExpression == ExpressionType.IDLE3 ||
                    mCurrentExpression == ExpressionType.IDLE4)
            {
                idleTime = 0f;
                firstIdle = false;
            }
        }
    };
    private SkeletonRenderer mSkeletonRenderer = new SkeletonRenderer();
    private SpriteBatch mSpriteBatch = new SpriteBatch();

    /**
     * Every expression skeleton is loaded up front, so switching expressions never loads files.
     */
    private ExpressionsManager()
    {
        for (ExpressionType expressionType : ExpressionType.values())
        {
            mExpressions.put(expressionType, new Expression(expressionType));

        }
    }

    public static ExpressionsManager getInstance()
    {
        if (instance == null)
            instance = new ExpressionsManager();
        return instance;
    }

    /**
     * Releases the sprite batch and drops the reference. The next getInstance rebuilds every
     * expression.
     */
    public static void dispose()
    {
        if (instance != null)
            instance.mSpriteBatch.dispose();
        instance = null;
    }

    public void initManager(MainCharacter pMainCharacter)
    {
        mMainCharacter = pMainCharacter;
    }

    public void changeExpression(final ExpressionType pCurrentExpression)
    {
        changeExpression(pCurrentExpression, mExpressionListener);
    }
    
    /**
     * A listener passed here replaces the default one, so that animation triggers no sounds and no
     * idle reset.
     */
    public void changeExpression(final ExpressionType pCurrentExpression, AnimationState.AnimationStateListener pAnimationListener)
    {
        // `SCARE` is rate-limited: zero `scareTime` means it never played; otherwise at
        // `totalTime` 40 with `scareTime` 5 the gap 35 exceeds 30 and it plays, while at 20 it is
        // skipped and the current expression stays.
        if (pCurrentExpression == ExpressionType.SCARE)
        {
            // Check if we can show the scare animation
            if (scareTime == 0 || (totalTime - scareTime) > MIN_SCARE_TIME)
            {
                scareTime = totalTime;
            }
            else
                return; 
        }
        
        mCurrentExpression = pCurrentExpression;
        // Resetting to setup pose clears bone state left from the last run before the animation
        // restarts from frame zero.
        mExpressions.get(mCurrentExpression).mSpineSkeleton.setToSetupPose();
        mExpressions.get(mCurrentExpression).mAnimationState.setAnimation(0, "animation", false);
        // The listener goes on the track entry that `setAnimation` just created, so it must follow
        // that call.
        mExpressions.get(mCurrentExpression).mAnimationState.getCurrent(0).setListener(pAnimationListener);
    }

    /**
     * Clearing the current idle lets the next `update` pick a new expression; `mPrevExpression` is
     * left unchanged.
     */
    public void cancelIdleExpression()
    {
        if (mCurrentExpression == ExpressionType.IDLE1 ||
                mCurrentExpression == ExpressionType.IDLE3 ||
                mCurrentExpression == ExpressionType.IDLE4)
        {
            mCurrentExpression = null; 
        }
    }

    private boolean isSideWay(MainCharacter pMainCharacter)
    {
        Vector2 vel = pMainCharacter.mStateOfMatter.getVelocity();

        // Sideways means a left or right action is held, or horizontal speed exceeds 4 in either
        // direction.
        return pMainCharacter.isActionLeft() || pMainCharacter.isActionRight() || Math.abs(vel.x) > MIN_SIDE_VEL;

    }

    public void update(float delta)
    {
        totalTime += delta;

        Vector2 centerPoint = mMainCharacter.mStateOfMatter.getCenterPoint();
        Vector2 vel = mMainCharacter.mStateOfMatter.getVelocity();

        // Update push expression
        if (mMainCharacter.mStateOfMatter instanceof Solid)
        {
            // Pushing counts only as a `Solid` touching a wall on the side the player is pressing
            // toward.
            if ((mMainCharacter.mLeftContact > 0 && mMainCharacter.isActionLeft()) ||
                    (mMainCharacter.mRightContact > 0 && mMainCharacter.isActionRight()))
            {
                pushTime+= Gdx.graphics.getDeltaTime();
            }
            else
            {
                pushTime = 0f;
                // Dropping `PUSH` at once ends the push face as soon as contact or input stops,
                // without waiting for the animation to finish.
                if (mCurrentExpression == ExpressionType.PUSH) mCurrentExpression = null; 
            }
        
        }
        else
        {
            pushTime = 0f;
            if (mCurrentExpression == ExpressionType.PUSH) mCurrentExpression = null;
        }
        
        // Pushing must last over half a second before the push expression starts.
        if (mCurrentExpression == null &&
                pushTime > PUSH_TIME)
        {
            changeExpression(ExpressionType.PUSH);
        }
        
        // Update blinking expression
        if (mCurrentExpression == null)
        {
            // The blink threshold is redrawn between 4 and 8 seconds each frame, and `blinkTime`
            // grows only while no expression is set.
            if (blinkTime < MathUtils.random(MIN_BLINK_TIME, MAX_BLINK_TIME))
            {
                blinkTime += Gdx.graphics.getDeltaTime();
            }
            else
            {
                blinkTime = 0f;
                if (isSideWay(mMainCharacter))
                {
                    // The main character is moving so we show the blink side
                    changeExpression(ExpressionType.BLINK_SIDE); 
                }
                else
                {

                    changeExpression(ExpressionType.BLINK_CENTER);

                }
            }
        }

        // Update idle expression
        if (centerPoint != null && prevCenterPoint != null &&
                centerPoint.dst(prevCenterPoint) < .001f)
        {
            // The character counts as idle while its center moves less than 0.001 between frames;
            // any larger move resets the timer and restores `firstIdle`.
            idleTime += Gdx.graphics.getDeltaTime();
        }
        else
        {
            idleTime = 0;
            firstIdle = true;
        }

        float maxIdleTime = MathUtils.random(MIN_IDLE_TIME, MAX_IDLE_TIME);

        // Once an idle has completed, the threshold doubles, so later idles wait 12 to 24 seconds
        // instead of 6 to 12.
        if (!firstIdle) maxIdleTime *= 2;

        if (mCurrentExpression == null &&
                idleTime > maxIdleTime)
        {
            // `MathUtils.random` with ints is inclusive, so ordinals 8 to 10 give `IDLE1`, `IDLE3`
            // or `IDLE4`.
            int idleOrdinal = MathUtils.random(
                    ExpressionType.IDLE1.ordinal(),
                    ExpressionType.IDLE4.ordinal());

            ExpressionType expressionType = ExpressionType.values()[idleOrdinal];
            changeExpression(expressionType);

        }

        // Update the static expressions
        if (mCurrentExpression == null )
        {
            // Switching between facing sideways and facing center plays the turn animation first
            // when the previous expression was the opposite static pose; otherwise the static pose
            // is shown directly.
            if (isSideWay(mMainCharacter))
            {
                if (mPrevExpression == ExpressionType.STATIC_CENTER)
                {
                    changeExpression(ExpressionType.TURN_CENTER_TO_LEFT);
                }
                else
                {
                    changeExpression(ExpressionType.STATIC_SIDE);
                }
            }
            else
            {
                if (mPrevExpression == ExpressionType.STATIC_SIDE)
                    {
                     changeExpression(ExpressionType.TURN_LEFT_TO_CENTER);
                    }
                else
                    changeExpression(ExpressionType.STATIC_CENTER);
            }

        }

        // Update look position and flip x

        boolean flip = false;
        boolean prevFlip = false;
        // `xOffset` is horizontal speed over 17, so a speed of 8.5 shifts the skeleton 0.5 units
        // toward the motion.
        float xOffset = 0;

        if (mPrevExpression != null)
        {
            prevFlip = mExpressions.get(mPrevExpression).mSpineSkeleton.getFlipX();
        }

        // Speed over 1 flips the face, below -1 unflips it, and within [-1, 1] it keeps the
        // previous flip so it does not flicker near rest.
        if (vel.x > 1 ||
                (prevFlip && vel.x >= -1 && vel.x <= 1))
        {
            flip = true;
        }

        // Shift the position of the spine skeleton horizontally with the velocity
        xOffset = vel.x / MAX_VEL_DIST;

        // The static step guarantees a current expression here, so this lookup finds one.
        Expression expression = mExpressions.get(mCurrentExpression);
        // Completion is checked before this frame's update, so a finished expression still gets
        // one more update and then moves into `mPrevExpression`.
        if (expression.mAnimationState.getCurrent(0).isComplete())
        {
            mPrevExpression = mCurrentExpression;
            mCurrentExpression = null;
        }
        // The face is drawn 0.3 units above the body center.
        expression.update(delta, centerPoint.x + xOffset, centerPoint.y + .3f, flip, false);
        // A copy keeps last frame's position fixed even if the returned vector is later changed.
        prevCenterPoint = centerPoint.cpy();
    }

    public void render(Camera pCamera)
    {
        mSpriteBatch.setProjectionMatrix(pCamera.combined);
        mSpriteBatch.begin();
        Expression expression = mExpressions.get(mCurrentExpression);
        // With no current expression, as after a cancelled push or idle, the last finished
        // expression is drawn instead.
        if (expression == null) expression = mExpressions.get(mPrevExpression);
        mSkeletonRenderer.draw(mSpriteBatch, expression.mSpineSkeleton);
        mSpriteBatch.end();
    }
}
