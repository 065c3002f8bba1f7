/*
 * Binds the vehicleLocations answer: the vehicles reported on a route, which may be none, and the
 * required lastTime element.
 */
package com.dorlavex.core.nextbus.data;

import java.util.List;

import org.simpleframework.xml.*;

@Root(name = "body")
public class VehicleLocationsResponse {
    /**
     * required = false lets an answer holding only lastTime parse, leaving vehicles null.
     */
    @ElementList(inline = true, entry = "vehicle", required = false) public List<Vehicle> vehicles;
    @Element public LastTime lastTime;

    public static class Vehicle {
        @Attribute public String id, routeTag, dirTag;
        @Attribute public double lat, lon, speedKmHr;
        @Attribute public int secsSinceReport, heading;
        @Attribute public boolean predictable;
    }

    public static class LastTime {
        @Attribute public long time;
    }
}
