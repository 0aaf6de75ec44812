// Stand-in of the platform: business metrics, written to the log.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizMetricsServiceHelper {
    private static final Log LOG = LogFactory.getLog(BizMetricsServiceHelper.class);

    public static void bizMetrics(String number, Date time, Map<String, String> labels, double value) {
        LOG.info("metric " + number + " " + labels + " = " + value + " at " + time);
    }
}
