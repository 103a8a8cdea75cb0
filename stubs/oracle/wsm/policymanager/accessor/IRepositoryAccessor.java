// Stand-in for the agent library's policy repository access: which policies are in use by which
// resource pattern.
package oracle.wsm.policymanager.accessor;

import java.util.List;

public interface IRepositoryAccessor {
    void recordUsage(String resourcePattern, List<String> policyURIs);

    List<String> getUsage(String resourcePattern);

    void removeUsage(String resourcePattern);
}
