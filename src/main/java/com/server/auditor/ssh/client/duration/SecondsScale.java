/*
 * Scale with a one-second unit and buckets spanning 0–180 seconds. scaleFor picks it below 180,000
 * ms. Sub-second values divide to 0 and read "0 - 5 seconds". For example, 45,000 ms gives "31 -
 * 60 seconds".
 */
package com.server.auditor.ssh.client.duration;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SecondsScale implements DurationScale {

    @Override
    public long unitMillis() {
        return TimeUnit.SECONDS.toMillis(1);
    }

    @Override
    public List<Pair<Integer, Integer>> ranges() {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        ranges.add(Pair.create(0, 5));
        ranges.add(Pair.create(6, 15));
        ranges.add(Pair.create(16, 30));
        ranges.add(Pair.create(31, 60));
        ranges.add(Pair.create(61, 180));
        return ranges;
    }

    @Override
    public String unitSuffix() {
        return " seconds";
    }

}
