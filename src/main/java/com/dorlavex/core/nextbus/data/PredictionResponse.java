/*
 * Binds the predictions answer. Body holds one predictions element per route and stop asked for.
 * Each one groups that stop's upcoming arrivals by direction and carries the messages that apply
 * to it.
 */
package com.dorlavex.core.nextbus.data;

import java.util.List;

import org.simpleframework.xml.*;

@Root(name = "body")
public class PredictionResponse {
    @ElementList(inline = true, entry = "predictions") public List<Predictions> predictions;

    public static class Predictions {
        @Attribute public String agencyTitle, routeTitle, routeTag, stopTitle, stopTag;
        /** Set, with no directions, when the stop has no prediction. */
        @Attribute(required = false) public String dirTitleBecauseNoPredictions;
        /**
         * When no direction element is present, this stays null; that is the case paired with
         * dirTitleBecauseNoPredictions.
         */
        @ElementList(inline = true, entry = "direction", required = false) public List<Direction> directions;
        @ElementList(inline = true, entry = "message", required = false) public List<Message> messages;
    }

    public static class Direction {
        @Attribute public String title;
        /**
         * This list is required, so a direction element with no prediction fails to parse.
         */
        @ElementList(inline = true, entry = "prediction") public List<Prediction> predictions;
    }

    public static class Prediction {
        @Attribute public long epochTime;
        /**
         * seconds and minutes give the same wait at two scales; 240 seconds is given as 4 minutes.
         */
        @Attribute public int seconds, minutes;
        @Attribute public boolean isDeparture;
        /**
         * When absent, affectedByLayover keeps its default of false.
         */
        @Attribute(required = false) public boolean affectedByLayover;
        @Attribute public String dirTag, vehicle, block, tripTag;
    }

    public static class Message {
        @Attribute public String text, priority;
    }
}
