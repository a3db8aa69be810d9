package com.server.auditor.ssh.client.duration;

import android.support.v4.util.Pair;

import java.util.List;

/**
 * Unit of measure for bucketing a value: a length in milliseconds, the ordered buckets that value
 * falls into, and the label shown after it.
 */
public interface DurationScale {

    /**
     * Returns duration of one unit in milliseconds.
     * @return {@link long} representing duration.
     */
    long unitMillis();

    /**
     * Returns list of ranges to be displayed when scale is selected.
     * @return {@link List} of {@link Pair} ranges.
     */
    List<Pair<Integer, Integer>> ranges();

    /**
     * Returns unit suffix to be displayed with values.
     * @return {@link String} to display after value.
     */
    String unitSuffix();

}
