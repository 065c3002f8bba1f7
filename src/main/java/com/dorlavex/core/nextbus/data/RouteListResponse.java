/*
 * Binds the routeList answer: one Route per route element, with an optional shortTitle.
 */
package com.dorlavex.core.nextbus.data;

import java.util.List;

import org.simpleframework.xml.*;

@Root(name = "body")
public class RouteListResponse {
    @ElementList(inline = true, entry = "route") public List<Route> routes;

    public static class Route {
        @Attribute public String tag, title;
        @Attribute(required = false) public String shortTitle;
    }
}
