/*
 * Scale with a one-minute unit. scaleFor picks it from 180 seconds (3 minutes) up to 180 minutes,
 * matching the first bucket's start at 3. For example, 1,200,000 ms divides to 20 and gives "16 -
 * 30 minutes".
 */
package com.server.auditor.ssh.client.duration;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MinutesScale implements DurationScale {

    @Override
    public long unitMillis() {
        return TimeUnit.MINUTES.toMillis(1);
    }

    @Override
    public List<Pair<Integer, Integer>> ranges() {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        ranges.add(Pair.create(3, 5));
        ranges.add(Pair.create(6, 15));
        ranges.add(Pair.create(16, 30));
        ranges.add(Pair.create(31, 60));
        ranges.add(Pair.create(61, 180));
        return ranges;
    }

    @Override
    public String unitSuffix() {
        return " minutes";
    }

}
