/*
 * Bean for one fence, with a no-argument constructor and getter/setter pairs that a Firebase write
 * or read maps to and from.
 */
package com.lordevia.wrapper;

import java.io.Serializable;

/**
 * A fence stored under /sb_location/<appId>: a center and a radius in meters.
 */
public class SBGeofence implements Serializable
{
    String name;
    /**
     * The radius is compared, in the tests, against Location.distanceTo, which returns meters.
     */
    double latitude, longitude, radius;

    public SBGeofence()
    {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
