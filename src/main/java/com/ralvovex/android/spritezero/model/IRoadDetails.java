package com.ralvovex.android.spritezero.model;

/**
 * Contract for a road's posted and road speeds, and for checking a speed against whichever limit
 * applies.
 */
public interface IRoadDetails
{
    Float getPostedSpeed();
    Float getRoadSpeed();

    void setRoadSpeed(Float roadSpeed);
    void setPostedSpeed(Float postedSpeed);

    Boolean isPostedSpeedAvailable();

    Float getEffectiveSpeedLimit(Boolean allowRoadSpeed);

    Boolean isSpeeding(Float speed, Boolean allowRoadSpeed);
}
