// Stand-in for the agent library's configuration: its repository is a policy-usage store in
// memory.
package oracle.wsm.config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.accessor.IRepositoryAccessor;

public class ConfigurationManager {
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();
    private final Map<String, List<String>> usage = new ConcurrentHashMap<String, List<String>>();

    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    public IRepositoryAccessor getRepositoryAccessor(ResourcePattern resourcePattern) {
        return new IRepositoryAccessor() {
            public void recordUsage(String pattern, List<String> policyURIs) {
                usage.put(pattern, policyURIs);
            }

            public List<String> getUsage(String pattern) {
                return usage.get(pattern);
            }

            public void removeUsage(String pattern) {
                usage.remove(pattern);
            }
        };
    }
}
