/*
 * Holds a weekly peak-hours schedule and answers whether the current local time falls within peak
 * hours. Until a schedule is set, it uses the defaults: 09:00–17:00 on every day, with Saturday
 * and Sunday excluded. setBandwidthRateSchedule lowercases the JSON and parses it with Gson, using
 * DayDeserializer for the day keys and SettingDeserializer for each day's values. It then checks
 * that all seven days are present and only then replaces the schedule. isPeak formats today's
 * weekday name, looks up that day's entry, and tests the time against the inclusive start and end.
 */
package com.renrilin.bandwidth;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class represents custom scheduling of peak bandwidth rate configuration settings.
 *
 * The setting in question is a map with days of the week as keys and peak hours for those days as values.
 *
 * The accepted JSON-format is like so:
 *
 * <pre>
 * {
 *  "sun": { "starttimeofday": "09:00", "endtimeofday": "17:00", "included": false },
 *  "mon": { "starttimeofday": "09:00", "endtimeofday": "17:00", "included": true  },
 *  "tue": { "starttimeofday": "09:00", "endtimeofday": "17:00", "included": true  },
 *  "wed": { "starttimeofday": "09:00", "endtimeofday": "17:00", "included": true  },
 *  "thu": { "starttimeofday": "09:00", "endtimeofday": "17:00", "included": true  },
 *  "fri": { "starttimeofday": "09:00", "endtimeofday": "17:00", "included": true  },
 *  "sat": { "starttimeofday": "09:00", "endtimeofday": "17:00", "included": false }
 * }
 * </pre>
 *
 */
class BandwidthRateScheduleSetting {
    private static final Logger log = LoggerFactory.getLogger(BandwidthRateScheduleSetting.class);

    @VisibleForTesting
    Map<Day, PeakHours> schedule = Maps.asMap(Sets.newHashSet(Day.values()), new Function<Day, PeakHours>() {
        @Override
        public PeakHours apply(Day input) {
            PeakHours peakHours = new PeakHours();

            peakHours.startTimeOfDay = new LocalTime(9, 0);
            peakHours.endTimeOfDay = new LocalTime(17, 0);

            // set weekend peak hours to not included
            switch (input) {
                case SAT:
                case SUN:
                    peakHours.included = false;
                    break;
                default:
                    peakHours.included = true;
                    break;
            }

            return peakHours;
        }
    });

    /**
     * Deserializes the PeakHours.
     *
     * See class javadoc for the JSON-format being consumed.
     */
    private static class SettingDeserializer implements JsonDeserializer<PeakHours> {
        /**
         * Reads one day's entry by hand, so that it can require all three fields and check the
         * time format before converting the strings to LocalTime.
         */
        @Override
        public PeakHours deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();

            try {
                // The field names are lowercase because setBandwidthRateSchedule lowercases the
                // whole JSON text first. Precondition failures are rethrown as JsonParseException,
                // so callers see one exception type for any bad input.
                Preconditions.checkArgument(jsonObject.has("included"), "Missing required field: included");
                Preconditions.checkArgument(jsonObject.has("starttimeofday"), "Missing required field: startTimeOfDay");
                Preconditions.checkArgument(jsonObject.has("endtimeofday"), "Missing required field: endTimeOfDay");
            } catch (IllegalArgumentException e) {
                throw new JsonParseException(e.getMessage());
            }

            final boolean included = jsonObject.getAsJsonPrimitive("included").getAsBoolean();
            final String startTimeOfDay = jsonObject.getAsJsonPrimitive("starttimeofday").getAsString();
            final String endTimeOfDay = jsonObject.getAsJsonPrimitive("endtimeofday").getAsString();

            try {
                final String errMsg = "Invalid format for %s: %s, expected: HH:mm";
                // check times have the proper format HH:MM
                Preconditions.checkArgument(startTimeOfDay.matches("\\d\\d:\\d\\d"), String.format(errMsg, "startTimeOfDay", startTimeOfDay));
                Preconditions.checkArgument(endTimeOfDay.matches("\\d\\d:\\d\\d"), String.format(errMsg, "endTimeOfDay", endTimeOfDay));
            } catch (IllegalArgumentException e) {
                throw new JsonParseException(e.getMessage());
            }

            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("HH:mm");
            PeakHours peakHours = new PeakHours();
            peakHours.included = included;
            peakHours.startTimeOfDay = dateTimeFormatter.parseDateTime(startTimeOfDay).toLocalTime();
            peakHours.endTimeOfDay = dateTimeFormatter.parseDateTime(endTimeOfDay).toLocalTime();

            // Start and end times that are equal are accepted; only an end strictly earlier than
            // the start is rejected, so an entry cannot span midnight.
            if (peakHours.endTimeOfDay.isBefore(peakHours.startTimeOfDay)) {
                throw new JsonParseException("Invalid peak hours, start peak time after end peak time");
            }

            return peakHours;
        }
    }

    private static class DayDeserializer implements JsonDeserializer<Day> {
        @Override
        public Day deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Day names reach this deserializer lowercased, for example "mon", and fromString
            // uppercases them to match the enum.
            return Day.fromString(json.getAsString());
        }
    }

    private enum Day {
        SUN, MON, TUE, WED, THU, FRI, SAT;

        public static Day fromString(String day) {
            // Locale.ROOT keeps the uppercasing independent of the default locale. Any name that
            // is not one of the seven abbreviations, such as "monday", makes valueOf throw
            // IllegalArgumentException.
            return Day.valueOf(day.toUpperCase(Locale.ROOT));
        }
    }

    private static class PeakHours {
        public boolean included;
        @SerializedName("starttimeofday")
        public LocalTime startTimeOfDay;
        @SerializedName("endtimeofday")
        public LocalTime endTimeOfDay;

        @Override
        public String toString() {
            return String.format("included=%s, startTimeOfDay=%s, endTimeOfDay=%s", included, startTimeOfDay, endTimeOfDay);
        }
    }

    public BandwidthRateScheduleSetting() { }

    public void setBandwidthRateSchedule(String jsonSchedule) {
        final Type t = new TypeToken<Map<Day, PeakHours>>(){}.getType();
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Day.class, new DayDeserializer())
                .registerTypeAdapter(PeakHours.class, new SettingDeserializer())
                .create();
        // Lowercasing the entire text lets mixed-case keys such as "StartTimeOfDay" or "MON"
        // match. It is harmless to the time values, which contain only digits and a colon.
        Map<Day, PeakHours> schedule = gson.fromJson(jsonSchedule.toLowerCase(), t);

        // Validation runs before the assignment, so a schedule that fails leaves the previous one
        // in place.
        validateSchedule(schedule);
        this.schedule = schedule;
    }

    /**
     * Basic validation of(full) schedule.
     *
     * A full schedule has all the days of the week represented by the keys.
     */
    private void validateSchedule(Map<Day, PeakHours> schedule) {
        // The keys are Day values in a map, so they are distinct, and a size of seven means that
        // every day is present.
        if (schedule.keySet().size() != Day.values().length) {
            List<Day> missingDays = Lists.newArrayList(Day.values());
            // Works out which days are missing only to report them in the exception message.
            missingDays.removeAll(Sets.newHashSet(schedule.keySet()));
            String msg = String.format("Schedule incomplete, days missing: %s", missingDays.toString());
            log.debug(msg);
            throw new DebugRuntimeException(msg);
        }
    }

    public boolean isPeak() {
        final LocalDateTime currentDateTime = getCurrentDateTime();
        // The "EE" pattern with an English locale prints a short name such as "Mon", which
        // fromString turns into MON whatever the machine's default locale is.
        final Day currentDay = Day.fromString(DateTimeFormat.forPattern("EE").withLocale(Locale.ENGLISH).print(currentDateTime));
        final PeakHours peakHours = schedule.get(currentDay);

        if (!peakHours.included) {
            // if not included during peak hours, it is never peak
            return false;
        }

        final LocalTime currentTime = currentDateTime.toLocalTime();

        // Both bounds are inclusive. With 09:00–17:00, 17:00:00.000 still counts as peak, but
        // 17:00:00.001 does not.
        if (currentTime.isBefore(peakHours.startTimeOfDay)) {
            // time before peak time
            return false;
        }

        if (currentTime.isAfter(peakHours.endTimeOfDay)) {
            // time after peak time
            return false;
        }

        return true;
    }

    @VisibleForTesting
    LocalDateTime getCurrentDateTime() {
        return new LocalDateTime();
    }

    @Override
    public String toString() {
        return schedule.toString();
    }
}
