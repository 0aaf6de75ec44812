// Stand-in of the platform: the kind of a scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
