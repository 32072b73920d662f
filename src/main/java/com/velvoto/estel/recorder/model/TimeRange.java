/*
 * Mutable time span made of a start in milliseconds and a duration; the no-argument constructor
 * leaves both at zero, and nothing here checks the values or computes an end time.
 */
package com.velvoto.estel.recorder.model;

public class TimeRange {
    //起始时间(ms)
    private long startMillisTime;
    //持续时间
    private long duration;

    public TimeRange() {

    }

    public TimeRange(long startMillisTime, long duration) {
        this.startMillisTime = startMillisTime;
        this.duration = duration;
    }

    public long getStartMillisTime() {
        return startMillisTime;
    }

    public void setStartMillisTime(long startMillisTime) {
        this.startMillisTime = startMillisTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
