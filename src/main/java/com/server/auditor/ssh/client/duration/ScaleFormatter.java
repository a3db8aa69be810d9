/*
 * Turns a millisecond value into a bucketed text label. scaleFor picks a scale from the value's
 * size, and a formatter built with that scale maps the same value to its range. For example, 8,000
 * ms reads "6 - 15 seconds". The instance holds only its scale.
 */
package com.server.auditor.ssh.client.duration;

import android.support.v4.util.Pair;

import java.util.List;

/**
 * Class used to format input value using specified unit scale.
 */
public final class ScaleFormatter {

    private DurationScale scale;

    public ScaleFormatter(DurationScale scale) {
        this.scale = scale;
    }

    /**
     * Both bound helpers assume a non-empty list in ascending order. format checks the size before
     * calling them, and scaleFor only uses the fixed non-empty lists.
     */
    private static Integer lowerBound(List<Pair<Integer, Integer>> ranges) {
        return ranges.get(0).first;
    }

    private static Integer upperBound(List<Pair<Integer, Integer>> ranges) {
        return ranges.get(ranges.size() - 1).second;
    }

    /**
     * Each threshold is the scale's unit times its last bucket end: 180,000 ms for seconds,
     * 10,800,000 for minutes, 86,400,000 for hours, and 2,592,000,000 for days. Anything larger
     * gets months. For example, 5,000,000 ms is at least 180,000 and below 10,800,000, so it gets
     * MinutesScale. Negative values get SecondsScale.
     */
    public static DurationScale scaleFor(long valueMillis) {
        DurationScale scale = new SecondsScale();
        List<Pair<Integer, Integer>> secondsRanges = scale.ranges();
        scale = new MinutesScale();
        List<Pair<Integer, Integer>> minutesRanges = scale.ranges();
        scale = new HoursScale();
        List<Pair<Integer, Integer>> hoursRanges = scale.ranges();
        scale = new DaysScale();
        List<Pair<Integer, Integer>> daysRanges = scale.ranges();
        scale = new MonthsScale();
        if (valueMillis < (new SecondsScale()).unitMillis() * upperBound(secondsRanges))
            scale = new SecondsScale();
        else if (valueMillis < (new MinutesScale()).unitMillis() * upperBound(minutesRanges))
            scale = new MinutesScale();
        else if (valueMillis < (new HoursScale()).unitMillis() * upperBound(hoursRanges))
            scale = new HoursScale();
        else if (valueMillis < (new DaysScale()).unitMillis() * upperBound(daysRanges))
            scale = new DaysScale();
        return scale;
    }

    /**
     * Integer division truncates, so 90,000 ms on a minute scale gives 1.
     */
    public final long toUnits(long value) {
        return value / scale.unitMillis();
    }

    public final String format(long valueMillis) {
        // Truncates the same way, so 179,999 ms on seconds becomes 179 and falls in "61 - 180
        // seconds".
        int value = (int) (valueMillis / scale.unitMillis());
        List<Pair<Integer, Integer>> ranges = scale.ranges();
        String unitSuffix = scale.unitSuffix() != null ? scale.unitSuffix() : "";
        // With no buckets, the bare number and suffix are returned.
        if (ranges.size() > 0) {
            if (value < lowerBound(ranges)) {
                return "< " + lowerBound(ranges) + unitSuffix;
            } else if (value > upperBound(ranges)) {
                return "> " + upperBound(ranges) + unitSuffix;
            } else {
                // Returns the first bucket containing the value. A value inside the bounds but in
                // no bucket falls through to the bare number.
                for (Pair<Integer, Integer> range : ranges) {
                    if (value >= range.first && value <= range.second) {
                        return String.format("%d - %d%s", range.first, range.second, unitSuffix);
                    }
                }
            }
        }
        return String.valueOf(value) + unitSuffix;
    }

}
