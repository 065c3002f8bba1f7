package com.dorlavex.core.nextbus.data;

import java.util.List;

import org.simpleframework.xml.*;

@Root(name = "body")
public class AgencyListResponse {
    @Attribute(required = false) public String copyright;
    /**
     * Inline means each agency element sits directly under body, with no wrapping list element.
     */
    @ElementList(inline = true, entry = "agency") public List<Agency> agencies;

    public static class Agency {
        @Attribute public String tag, title, regionTitle;
        /**
         * Left null when absent; the other three attributes are required.
         */
        @Attribute(required = false) public String shortTitle;
    }
}
