/*
 * Scale with a one-day unit and five buckets from 1–2 to 16–30 days. scaleFor picks it from 24
 * hours up to 30 days. For example, 4 days is 345,600,000 ms, which divides to 4 and gives "3 - 5
 * days".
 */
package com.server.auditor.ssh.client.duration;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DaysScale implements DurationScale {

    @Override
    public long unitMillis() {
        return TimeUnit.DAYS.toMillis(1);
    }

    @Override
    public List<Pair<Integer, Integer>> ranges() {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        ranges.add(Pair.create(1, 2));
        ranges.add(Pair.create(3, 5));
        ranges.add(Pair.create(6, 10));
        ranges.add(Pair.create(11, 15));
        ranges.add(Pair.create(16, 30));
        return ranges;
    }

    @Override
    public String unitSuffix() {
        return " days";
    }

}
