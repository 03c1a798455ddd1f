package com.renrilin.telemetry;

import com.google.common.collect.ImmutableMap;

/**
 * Turns telemetry events into Influx points: each event class has a serializer that hands the
 * measurement name, then the tags and fields of one event, to a consumer.
 */
public class InfluxTelemetrySerializerImpl {

    /**
     * Receives the parts of one point; the name comes first.
     */
    public interface EventConsumer {

        void acceptName(String name);

        void acceptTag(String key, String value);

        void acceptField(String key, Object value);
    }

    public interface EventSerializer {

        void serialize(TelemetryEvent event, EventConsumer consumer);
    }

    /**
     * Registers the serializer of one event class.
     */
    public static void buildEventSerializer(ImmutableMap.Builder<Class<? extends TelemetryEvent>, EventSerializer> builder,
            Class<? extends TelemetryEvent> eventClass, EventSerializer serializer) {
        builder.put(eventClass, serializer);
    }
}
