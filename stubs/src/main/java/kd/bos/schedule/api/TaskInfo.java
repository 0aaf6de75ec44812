// Stand-in of the platform: one run of a scheduled job (the module only passes it on).
package kd.bos.schedule.api;

public class TaskInfo {
}
