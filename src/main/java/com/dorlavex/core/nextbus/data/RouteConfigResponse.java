/*
 * Binds the routeConfig answer for one route. It holds the route's stops with coordinates, its
 * directions as lists of stop tags that match tags in stops, and paths of points for drawing. The
 * lat and lon min and max attributes bound the route's area.
 */
package com.dorlavex.core.nextbus.data;

import java.util.List;

import org.simpleframework.xml.*;

@Root(name = "body")
public class RouteConfigResponse {
    @Element public Route route;

    public static class Route {
        @Attribute public String tag, title, color, oppositeColor;
        @Attribute public double latMin, latMax, lonMin, lonMax;
        /**
         * All three lists are required, so a route without stop, direction or path elements fails
         * to parse.
         */
        @ElementList(inline = true, entry = "stop") public List<Stop> stops;
        @ElementList(inline = true, entry = "direction") public List<Direction> directions;
        @ElementList(inline = true, entry = "path") public List<Path> paths;
    }

    public static class Stop {
        @Attribute public String tag, title;
        @Attribute public double lat, lon;
        /**
         * stopId is optional; it is the value the stopId form of the predictions command takes in
         * place of a stop tag.
         */
        @Attribute(required = false) public String shortTitle, stopId;
    }

    public static class Direction {
        @Attribute public String tag, title, name;
        @Attribute public boolean useForUI;
        @ElementList(inline = true, entry = "stop") public List<DirectionStop> stops;
    }

    public static class DirectionStop {
        @Attribute public String tag;
    }

    public static class Path {
        @ElementList(inline = true, entry = "point") public List<Point> points;
    }

    public static class Point {
        @Attribute public double lat, lon;
    }
}
