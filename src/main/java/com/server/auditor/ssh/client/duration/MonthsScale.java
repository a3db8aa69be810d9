/*
 * Scale that counts a month as 30 days. It is scaleFor's fallback for 30 days and above. For
 * example, 100 days is 8,640,000,000 ms, which divides to 3 and gives "3 - 4 months". Anything
 * past 12 such months reads "> 12 months".
 */
package com.server.auditor.ssh.client.duration;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MonthsScale implements DurationScale {

    @Override
    public long unitMillis() {
        return TimeUnit.DAYS.toMillis(30);
    }

    @Override
    public List<Pair<Integer, Integer>> ranges() {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        ranges.add(Pair.create(1, 2));
        ranges.add(Pair.create(3, 4));
        ranges.add(Pair.create(5, 7));
        ranges.add(Pair.create(8, 10));
        ranges.add(Pair.create(11, 12));
        return ranges;
    }

    @Override
    public String unitSuffix() {
        return " months";
    }

}
