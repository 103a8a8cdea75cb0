// Stand-in for the agent library's platform service factory. Its monitoring support keeps the
// nouns (a path and its type) in memory instead of a monitoring service.
package oracle.wsm.common.platformsupport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.wsm.common.platformsupport.services.IMonitoringSupport;
import oracle.wsm.monitor.MonitorException;

public class ServiceSupportFactory {
    private static final Map<String, String> NOUNS = new ConcurrentHashMap<String, String>();

    public IMonitoringSupport getDMSSupportInstance() throws MonitorException {
        return NOUNS::put;
    }
}
