// Stand-in of the platform: the server time service; callers only hand it to a filter builder.
package kd.bos.service;

public class TimeService {
}
