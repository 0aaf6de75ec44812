// Stand-in of the platform: a schedule plan, i.e. when and how often a job runs.
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {
    private String number, jobId, name, weekdaysExp, daysExp, cronExpression, host;
    private Calendar startTime, endTime;
    private RepeatModeEnum repeatMode;
    private int period;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Calendar getStartTime() { return startTime; }
    public void setStartTime(Calendar startTime) { this.startTime = startTime; }
    public Calendar getEndTime() { return endTime; }
    public void setEndTime(Calendar endTime) { this.endTime = endTime; }
    public RepeatModeEnum getRepeatMode() { return repeatMode; }
    public void setRepeatMode(RepeatModeEnum repeatMode) { this.repeatMode = repeatMode; }
    public String getWeekdaysExp() { return weekdaysExp; }
    public void setWeekdaysExp(String weekdaysExp) { this.weekdaysExp = weekdaysExp; }
    public String getDaysExp() { return daysExp; }
    public void setDaysExp(String daysExp) { this.daysExp = daysExp; }
    public String getCronExpression() { return cronExpression; }
    public void setCronExpression(String cronExpression) { this.cronExpression = cronExpression; }
    public int getPeriod() { return period; }
    public void setPeriod(int period) { this.period = period; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
}
