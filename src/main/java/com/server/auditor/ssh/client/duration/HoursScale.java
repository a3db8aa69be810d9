/*
 * Scale with a one-hour unit. scaleFor picks it from 180 minutes up to 24 hours, which is why the
 * first bucket starts at 3. For example, 5 hours gives "5 - 7 hours", and more than 24 gives "> 24
 * hours".
 */
package com.server.auditor.ssh.client.duration;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HoursScale implements DurationScale {

    @Override
    public long unitMillis() {
        return TimeUnit.HOURS.toMillis(1);
    }

    @Override
    public List<Pair<Integer, Integer>> ranges() {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        ranges.add(Pair.create(3, 4));
        ranges.add(Pair.create(5, 7));
        ranges.add(Pair.create(8, 10));
        ranges.add(Pair.create(11, 15));
        ranges.add(Pair.create(16, 24));
        return ranges;
    }

    @Override
    public String unitSuffix() {
        return " hours";
    }

}
