package com.tridium.expressions;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BTime;

/**
 * Supplies current date and time to expression evaluation; updateTime refreshes the value the
 * other getters report.
 */
public interface IDateTimeSource
{
    /**
     * Update last time
     */
    public void updateTime();

    /**
     * Returns the current date of
     * this source.
     */
    public BAbsTime currentDate();

    /**
     * Returns the current abstime
     * of this source.
     */
    public BAbsTime currentAbsTime();

    /**
     * Returns the current time of
     * this source.
     */
    public BTime currentTime();
}
