package com.renrilin.bandwidth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

/** The peak-hours schedule of the scheduled bandwidth limit. */
class BandwidthRateScheduleSettingTest {

    @Test
    void fridayPeakHoursHoldUnderATurkishDefaultLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            BandwidthRateScheduleSetting setting = new BandwidthRateScheduleSetting() {
                @Override
                LocalDateTime getCurrentDateTime() {
                    return new LocalDateTime(2024, 5, 3, 10, 0); // a Friday
                }
            };
            String hours = "\": { \"starttimeofday\": \"09:00\", \"endtimeofday\": \"17:00\", \"included\": true }";
            setting.setBandwidthRateSchedule("{\"" + String.join(hours + ", \"", "sun", "mon", "tue", "wed", "thu", "fri", "sat") + hours + "}");
            assertTrue(setting.isPeak());
        } finally {
            Locale.setDefault(before);
        }
    }
}
