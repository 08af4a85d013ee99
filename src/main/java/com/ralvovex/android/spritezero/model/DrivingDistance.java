/*
 * A single distance in metres, stored as a float with a getter and a setter.
 */
package com.ralvovex.android.spritezero.model;

public class DrivingDistance
{
    private float metres;

    public float getMetres()
    {
        return metres;
    }

    public void setMetres(float metres)
    {
        this.metres = metres;
    }
}
