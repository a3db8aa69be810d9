/*
 * Scale with a unit of 1, so values pass through unchanged. Neighboring buckets share their
 * endpoints. Because format scans in order, a shared value lands in the lower bucket: 5 gives "0 -
 * 5 %". scaleFor never returns it.
 */
package com.server.auditor.ssh.client.duration;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PercentScale implements DurationScale {

    @Override
    public long unitMillis() {
        return 1;
    }

    @Override
    public List<Pair<Integer, Integer>> ranges() {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        ranges.add(Pair.create(0, 5));
        ranges.add(Pair.create(5, 10));
        ranges.add(Pair.create(10, 30));
        ranges.add(Pair.create(30, 70));
        ranges.add(Pair.create(70, 100));
        return ranges;
    }

    @Override
    public String unitSuffix() {
        return " %";
    }

}
