/*
 * Binds the schedule answer. Each route element covers one direction. Its header names the stops,
 * and each tr row gives one trip's times at those stops.
 */
package com.dorlavex.core.nextbus.data;

import java.util.List;

import org.simpleframework.xml.*;

@Root(name = "body")
public class ScheduleResponse {
    @ElementList(inline = true, entry = "route") public List<Route> routes;

    public static class Route {
        @Attribute public String tag, title, scheduleClass, serviceClass, direction;
        @Element public Header header;
        @ElementList(inline = true, entry = "tr") public List<Tr> trs;
    }

    public static class Header {
        @ElementList(inline = true, entry = "stop") public List<Stop> stops;
    }

    public static class Tr {
        /**
         * blockID names the block that runs the trip, for example b1.
         */
        @Attribute public String blockID;
        @ElementList(inline = true, entry = "stop") public List<Stop> stops;
    }

    /** In the header, a stop's title; in a trip, its time there: -1 and "--" where it doesn't stop. */
    public static class Stop {
        @Attribute public String tag;
        /**
         * Milliseconds after midnight, so 22800000 is 06:20:00; header stops carry none and keep
         * 0.
         */
        @Attribute(required = false) public long epochTime;
        @Text public String text;
    }
}
