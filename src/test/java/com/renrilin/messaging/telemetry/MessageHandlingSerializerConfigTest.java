package com.renrilin.messaging.telemetry;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.telemetry.InfluxTelemetrySerializerImpl.EventConsumer;
import com.renrilin.telemetry.InfluxTelemetrySerializerImpl.EventSerializer;
import com.renrilin.telemetry.TelemetryEvent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The Influx serializers of the message-handling telemetry events.
 */
class MessageHandlingSerializerConfigTest {

    /** Records the point a serializer hands on. */
    private static final class Point implements EventConsumer {
        final List<String> names = new ArrayList<>();
        final Map<String, String> tags = new LinkedHashMap<>();
        final Map<String, Object> fields = new LinkedHashMap<>();

        public void acceptName(String name) {
            names.add(name);
        }

        public void acceptTag(String key, String value) {
            tags.put(key, value);
        }

        public void acceptField(String key, Object value) {
            fields.put(key, value);
        }
    }

    private static Point serialize(TelemetryEvent event) {
        EventSerializer serializer = MessageHandlingSerializerConfig.INSTANCE.getSerializers().get(event.getClass());
        assertNotNull(serializer, "no serializer for " + event.getClass());
        Point point = new Point();
        serializer.serialize(event, point);
        return point;
    }

    @Test
    void everyEventClassHasItsOwnSerializer() throws Exception {
        List<Class<?>> eventClasses = new ArrayList<>();
        for (Class<?> event : MessageHandlingEvents.class.getDeclaredClasses()) {
            eventClasses.add(event);
            eventClasses.addAll(List.of(event.getDeclaredClasses()));
        }
        assertEquals(Set.copyOf(eventClasses), MessageHandlingSerializerConfig.INSTANCE.getSerializers().keySet());

        // With every value absent, each serializer takes its own class and gives the name alone,
        // an Error event adding its two error fields.
        for (Class<?> eventClass : eventClasses) {
            Constructor<?> constructor = eventClass.getConstructors()[0];
            TelemetryEvent event = (TelemetryEvent) constructor.newInstance(new Object[constructor.getParameterCount()]);
            Point point = serialize(event);
            assertEquals(List.of(event.getName$$()), point.names, eventClass.getName());
            assertEquals(Map.of(), point.tags, eventClass.getName());
            Set<String> errorFields = eventClass.getSimpleName().equals("Error") ? Set.of("errorType$$", "errorMsg$$") : Set.of();
            assertEquals(errorFields, point.fields.keySet(), eventClass.getName());
        }
    }

    @Test
    void anEventGivesItsNameTagsAndOnlyThePresentFields() {
        Point point = serialize(new MessageHandlingEvents.MessageProcessingEvent("BackupRequest", null, 42L, null, null,
            1200L, null, null, null, 7L, "mde-1"));
        assertEquals(List.of("messageProcessing"), point.names);
        assertEquals(Map.of("messageType", "BackupRequest"), point.tags);
        assertEquals(Map.of("sourceGuid", 42L, "sizeOnWire", 1200L, "handleTime", 7L, "mdeName", "mde-1"), point.fields);
    }
}
