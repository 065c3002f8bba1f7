/*
 * Binds the messages answer with Simple XML. Body holds one route element per route, and each
 * route holds its messages. A message may list the routes, and the stops on them, that it is
 * configured for.
 */
package com.dorlavex.core.nextbus.data;

import java.util.List;

import org.simpleframework.xml.*;

@Root(name = "body")
public class MessagesResponse {
    /** Each route asked for, and "all" for the agency's messages. */
    @ElementList(inline = true, entry = "route") public List<Route> routes;

    public static class Route {
        @Attribute public String tag;
        /**
         * required = false lets a route with no message element, such as <route tag='2'/>, parse,
         * and messages then stays null.
         */
        @ElementList(inline = true, entry = "message", required = false) public List<Message> messages;
    }

    public static class Message {
        @Attribute public String id, creator, priority, startBoundaryStr, endBoundaryStr;
        @Attribute public boolean sendToBuses;
        @Attribute public long startBoundary, endBoundary;
        @ElementList(inline = true, entry = "routeConfiguredForMessage", required = false)
        public List<RouteConfiguredForMessage> routesConfiguredForMessage;
        /**
         * The text comes from a child element, as in <text>Moved</text>, not from an attribute.
         */
        @Element public String text;
    }

    public static class RouteConfiguredForMessage {
        @Attribute public String tag;
        /**
         * A configured route may list no stop, which leaves stops null.
         */
        @ElementList(inline = true, entry = "stop", required = false) public List<Stop> stops;
    }

    public static class Stop {
        @Attribute public String tag, title;
    }
}
