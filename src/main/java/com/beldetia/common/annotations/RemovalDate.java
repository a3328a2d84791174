package com.beldetia.common.annotations;

import com.beldetia.common.annotations.util.Quarters;

import java.util.Calendar;

/**
 * The annotation definitely will be removed on the following dates.
 */
public enum RemovalDate {

    JUL_01_2015(2015, 3),
    OCT_01_2015(2015, 4),
    JAN_01_2016(2016, 1),

    ;

    private Calendar removalDate;

    /**
     * quarter runs from 1 to 4; (2015, 3) reads STARTING_MONTHS[2].
     */
    private RemovalDate(int year, int quarter) {
        this.removalDate = parseDate(year, quarter);
    }

    /**
     * @return true iff the removal date has already passed
     */
    public boolean isPassed() {
        return removalDate.before(Calendar.getInstance());
    }

    private static Calendar parseDate(int year, int quarter) {
        // Only year, month and day are set, so the current time of day carries over.
        Calendar d = Calendar.getInstance();
        d.set(year, Quarters.STARTING_MONTHS[quarter - 1], 1);
        return d;
    }

}
