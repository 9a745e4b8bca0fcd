package com.jaltanex.ember.analytics.dto;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

/**
 * Width of an analytics bucket. Weeks start on Monday; months on the 1st.
 */
public enum SalesGranularity {
    DAY,
    WEEK,
    MONTH;

    /** Parses a name in any case, e.g. "week"; an unknown or missing value is refused. */
    public static SalesGranularity from(String value) {
        if (value != null) {
            for (SalesGranularity g : values()) {
                // The input is trimmed and upper-cased with the root locale, so " week" and "Week"
                // both match WEEK whatever the server's locale.
                if (g.name().equals(value.trim().toUpperCase(Locale.ROOT))) {
                    return g;
                }
            }
        }
        // Null and blank input also end here.
        throw new IllegalArgumentException("Unknown granularity: " + value);
    }

    /** First day of the bucket that holds the date. */
    public LocalDate bucketStart(LocalDate date) {
        return switch (this) {
            case DAY -> date;
            // A Monday maps to itself; a Sunday maps to the Monday six days before.
            case WEEK -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case MONTH -> date.withDayOfMonth(1);
        };
    }

    /** Last day (inclusive) of the bucket that starts on the date. */
    public LocalDate bucketEnd(LocalDate start) {
        return switch (this) {
            case DAY -> start;
            // Expects a bucket start; any other day gives a 7-day span across two weeks.
            case WEEK -> start.plusDays(6);
            case MONTH -> start.with(TemporalAdjusters.lastDayOfMonth());
        };
    }
}
