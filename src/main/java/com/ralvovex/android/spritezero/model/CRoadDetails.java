/*
 * Holds a road's posted and road speeds, either of which may be null, and judges a speed against
 * the limit that applies. isSpeeding asks getEffectiveSpeedLimit, which prefers the posted speed
 * and uses the road speed only when the caller allows it.
 */
package com.ralvovex.android.spritezero.model;

public class CRoadDetails implements IRoadDetails
{

    private Float _roadSpeed;
    private Float _postedSpeed;


    public CRoadDetails()
    {
    }

    public Float getPostedSpeed()
    {
        return _postedSpeed;
    }


    public Float getRoadSpeed()
    {
        return _roadSpeed;
    }


    public void setRoadSpeed(Float roadSpeed)
    {
        _roadSpeed = roadSpeed;
    }


    public void setPostedSpeed(Float postedSpeed)
    {
        _postedSpeed = postedSpeed;
    }


    @Override
    public Boolean isPostedSpeedAvailable()
    {
        return (_postedSpeed != null ? true : false);
    }


    @Override
    public Float getEffectiveSpeedLimit(Boolean allowRoadSpeed)
    {
        Float limit = getPostedSpeed();
        // A null allowRoadSpeed counts as false here, so only the posted speed is used.
        if (limit == null && allowRoadSpeed == Boolean.TRUE)
        {
            limit = getRoadSpeed();
        }
        return limit;
    }


    @Override
    public Boolean isSpeeding(Float speed, Boolean allowRoadSpeed)
    {
        Boolean isSpeeding = null;

        if (speed != null)
        {
            Float limit = getEffectiveSpeedLimit(allowRoadSpeed);

            if (limit != null)
            {
                // Both values are truncated before comparing, so 50.9 against a limit of 50.2
                // becomes 50 > 50, which is not speeding; a null speed or null limit gives null.
                int spd   = speed.intValue();
                int limit_ = limit.intValue();
                isSpeeding = spd > limit_ ? true : false;
            }
        }
        return isSpeeding;
    }


}
