// Stand-in of a neighbouring module: one unit of work of a BatchTask; implementors have a public no-arg constructor.
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.Map;

public interface BatchTaskEvent {
    void execute(Map params);
}
