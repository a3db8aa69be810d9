/*
 * Scale for plain counts: the unit is 1, so format divides by 1 and values pass through unchanged.
 * It has eleven buckets from 0–1 up to 1001–2000. scaleFor never returns it, so callers pass it to
 * the ScaleFormatter constructor directly.
 */
package com.server.auditor.ssh.client.duration;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class CountScale implements DurationScale {

    @Override
    public long unitMillis() {
        return 1;
    }

    @Override
    public List<Pair<Integer, Integer>> ranges() {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        ranges.add(Pair.create(0, 1));
        ranges.add(Pair.create(2, 3));
        ranges.add(Pair.create(4, 5));
        ranges.add(Pair.create(6, 10));
        ranges.add(Pair.create(11, 15));
        ranges.add(Pair.create(16, 25));
        ranges.add(Pair.create(26, 50));
        ranges.add(Pair.create(51, 100));
        ranges.add(Pair.create(101, 500));
        ranges.add(Pair.create(501, 1000));
        ranges.add(Pair.create(1001, 2000));
        return ranges;
    }

    @Override
    public String unitSuffix() {
        // format replaces a null suffix with an empty string, so 7 reads "6 - 10".
        return null;
    }

}
