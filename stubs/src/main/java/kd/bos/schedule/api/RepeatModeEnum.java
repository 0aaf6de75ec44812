// Stand-in of the platform: how a schedule plan repeats.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE, ByWeeks, ByMonths
}
