/*
 * Holds bandwidth rates for each combination of peak or off-peak, LAN or WAN, and user present or
 * away, and looks up one of them with three flags. setBandwidthRates parses the JSON with Gson:
 * plain reflection handles the upper levels by their SerializedName keys, and
 * lanWanRatesDeserializer handles each leaf. The leaf reader accepts both the current keys
 * (userIsPresent, userIsAway) and the deprecated ones (active, idle). A bottom-up validate then
 * requires every branch and exactly one key for each rate before the new rates replace the old
 * ones.
 */
package com.renrilin.bandwidth;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * This class represents a settings object for bandwidth rate limiting.
 *
 * The minimal accepted JSON-format is like so:
 *
 * <pre>
 * peak:
 *   wan:
 *     userIsPresent:
 *     userIsAway:
 *   lan:
 *     userIsPresent:
 *     userIsAway:
 * offPeak:
 *   wan:
 *     userIsPresent:
 *     userIsAway:
 *   lan:
 *     userIsPresent:
 *     userIsAway:
 * </pre>
 *
 * The leaf nodes of the bandwidth rates are strings with the bandwidth specified in kilobit per second.
 *
 */
class BandwidthRatesSetting {

    /**
     * Starts out with every leaf unlimited, so getBandwidthRate returns a non-null rate even
     * before setBandwidthRates has been called.
     */
    @VisibleForTesting
    AllRates allRates = AllRates.unlimited();

    private static class AllRates {
        @SerializedName("peak")
        private PeakRates peakRates;
        @SerializedName("offPeak")
        private PeakRates offPeakRates;

        private static class PeakRates {
            @SerializedName("lan")
            private LanWanRates lanRates;
            @SerializedName("wan")
            private LanWanRates wanRates;

            private static class LanWanRates {
                /**
                 * These key constants serve both as the SerializedName values and as the names the
                 * custom deserializer looks up.
                 */
                @Deprecated private static final String KEY_ACTIVE = "active";
                private static final String KEY_USER_IS_PRESENT = "userIsPresent";
                @Deprecated private static final String KEY_IDLE = "idle";
                private static final String KEY_USER_IS_AWAY = "userIsAway";

                // have to keep support the old keys so can't use normal gson stuff,
                // have to define custom deserializer, also so that we can store the
                // BandwidthRates instead of Strings.
                @Deprecated @SerializedName(KEY_ACTIVE)
                private BandwidthRate activeRate;
                @SerializedName(KEY_USER_IS_PRESENT)
                private BandwidthRate userIsPresentRate;
                @Deprecated @SerializedName(KEY_IDLE)
                private BandwidthRate idleRate;
                @SerializedName(KEY_USER_IS_AWAY)
                private BandwidthRate userIsAwayRate;

                /**
                 * Convenience method that creates a class with empty rates.
                 *
                 * @return a 'Lan' or 'Wan' class with an empty rate indicating to use an unlimited rate.
                 */
                private static LanWanRates unlimited() {
                    LanWanRates rates = new LanWanRates();

                    rates.userIsPresentRate = BandwidthRate.unlimited();
                    rates.userIsAwayRate = BandwidthRate.unlimited();

                    return rates;
                }

                /**
                 * @return a {@link com.renrilin.bandwidth.BandwidthRate} when {@link com.renrilin.bandwidth.BandwidthRate#UNLIMITED} indicates an unlimited rate.
                 */
                public BandwidthRate getBandwidthRate(boolean userIsPresent) {
                    return userIsPresent ? getUserIsPresentRate() : getUserIsAwayRate();
                }

                // the deprecated rate takes precedence when present
                private BandwidthRate getUserIsPresentRate() {
                    // When the deprecated value is present it wins. After validate, only one of
                    // the pair is non-null.
                    return activeRate != null ? activeRate : userIsPresentRate;
                }

                private BandwidthRate getUserIsAwayRate(){
                    return idleRate != null ? idleRate : userIsAwayRate;
                }

                public void validate() {
                    try {
                        // The XOR requires exactly one key from each pair: giving both "active"
                        // and "userIsPresent", or neither of them, is rejected.
                        Preconditions.checkArgument(activeRate != null ^ userIsPresentRate != null, String.format("Must provide either '%s' or '%s'", KEY_ACTIVE, KEY_USER_IS_PRESENT));
                        Preconditions.checkArgument(idleRate != null ^ userIsAwayRate != null, String.format("Must provide either '%s' or '%s'", KEY_IDLE, KEY_USER_IS_AWAY));
                    } catch (Exception e) {
                        throw new JsonParseException(e.getMessage());
                    }
                }

                @Override
                public String toString() {
                    return String.format("userIsPresentRate=%s, userIsAwayRate=%s", getUserIsPresentRate(), getUserIsAwayRate());
                }
            }

            private static PeakRates unlimited() {
                PeakRates rates = new PeakRates();

                rates.lanRates = LanWanRates.unlimited();
                rates.wanRates = LanWanRates.unlimited();

                return rates;
            }

            public LanWanRates getLan(boolean lan) {
                // The flag selects lanRates when true and wanRates when false.
                return lan ? lanRates : wanRates;
            }

            public void validate() {
                try {
                    // checkNotNull throws NullPointerException for a missing section; the catch
                    // wraps it, so the caller receives a JsonParseException whose cause chain
                    // tells which part failed.
                    Preconditions.checkNotNull(lanRates, "lanRates not provided");
                    lanRates.validate();
                } catch (Exception e) {
                    throw new JsonParseException("Invalid setting in lan rates", e);
                }

                try {
                    Preconditions.checkNotNull(wanRates, "wanRates not provided");
                    wanRates.validate();
                } catch (Exception e) {
                    throw new JsonParseException("Invalid setting in wan rates", e);
                }
            }

            @Override
            public String toString() {
                return String.format("lanRates=[%s], wanRates=[%s]", lanRates, wanRates);
            }
        }

        private static AllRates unlimited() {
            AllRates rates = new AllRates();

            rates.peakRates = PeakRates.unlimited();
            rates.offPeakRates = PeakRates.unlimited();

            return rates;
        }

        /**
         * The flag selects peakRates when true and offPeakRates when false.
         */
        public PeakRates getPeak(boolean peak) {
            return peak ? peakRates : offPeakRates;
        }

        public void validate() {
            try {
                Preconditions.checkNotNull(peakRates, "Peak rates not provided");
                peakRates.validate();
            } catch (Exception e) {
                throw new JsonParseException("Invalid setting in peak rates", e);
            }

            try {
                Preconditions.checkNotNull(offPeakRates, "Off peak rates not provided");
                offPeakRates.validate();
            } catch (Exception e) {
                throw new JsonParseException("Invalid setting in off peak rates", e);
            }
        }

        @Override
        public String toString() {
            return String.format("peakRates=[%s], offPeakRates=[%s]", peakRates, offPeakRates);
        }
    }

    public BandwidthRatesSetting() { }

    public BandwidthRate getBandwidthRate(boolean isPeak, boolean isLan, boolean isUserPresent) {
        // Example: getBandwidthRate(true, false, true) reads peak, then wan, then the user-present
        // rate, and the active key takes precedence over userIsPresent.
        return allRates.getPeak(isPeak).getLan(isLan).getBandwidthRate(isUserPresent);
    }

    /**
     * Keys missing from the object leave their fields null, and validate reports that later. Each
     * value is read as a string and parsed with Float.parseFloat, so a non-numeric value throws
     * NumberFormatException.
     */
    private static final JsonDeserializer<AllRates.PeakRates.LanWanRates> lanWanRatesDeserializer = new JsonDeserializer<AllRates.PeakRates.LanWanRates>() {
        @Override
        public AllRates.PeakRates.LanWanRates deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            final AllRates.PeakRates.LanWanRates rate = new AllRates.PeakRates.LanWanRates();
            final JsonObject jsonObj = json.getAsJsonObject();

            // Have to manually parse each of the 'active', 'userIsPresent', 'idle' and
            // 'userIsAway' strings because we have to parse both the deprecated
            // (active, idle) and the new (userIsPresent, userIsAway) variations.
            if (jsonObj.has(AllRates.PeakRates.LanWanRates.KEY_ACTIVE)) {
                // The deprecated keys are read as kilobytes per second and the current keys as
                // kilobits. For example, "active":"100" gives 102400 bytes/s, while
                // "userIsPresent":"100" gives 12800.
                rate.activeRate = BandwidthRate.inKiloBytesPerSecond(Float.parseFloat(jsonObj.get(AllRates.PeakRates.LanWanRates.KEY_ACTIVE).getAsString()));
            }
            if  (jsonObj.has(AllRates.PeakRates.LanWanRates.KEY_USER_IS_PRESENT)) {
                rate.userIsPresentRate = BandwidthRate.inKiloBitsPerSecond(Float.parseFloat(jsonObj.get(AllRates.PeakRates.LanWanRates.KEY_USER_IS_PRESENT).getAsString()));
            }
            if (jsonObj.has(AllRates.PeakRates.LanWanRates.KEY_IDLE)) {
                rate.idleRate = BandwidthRate.inKiloBytesPerSecond(Float.parseFloat(jsonObj.get(AllRates.PeakRates.LanWanRates.KEY_IDLE).getAsString()));
            }
            if (jsonObj.has(AllRates.PeakRates.LanWanRates.KEY_USER_IS_AWAY)) {
                rate.userIsAwayRate = BandwidthRate.inKiloBitsPerSecond(Float.parseFloat(jsonObj.get(AllRates.PeakRates.LanWanRates.KEY_USER_IS_AWAY).getAsString()));
            }
            return rate;
        }
    };

    public void setBandwidthRates(String jsonRate) {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(AllRates.PeakRates.LanWanRates.class, lanWanRatesDeserializer)
                .create();
        // The custom deserializer handles only the leaf LanWanRates objects. Sections that are
        // absent stay null until validate rejects them.
        AllRates rates = gson.fromJson(jsonRate, AllRates.class);

        // Validation runs before the assignment, so input that fails keeps the previous rates.
        rates.validate();
        this.allRates = rates;
    }

    @Override
    public String toString() {
        return allRates.toString();
    }
}
