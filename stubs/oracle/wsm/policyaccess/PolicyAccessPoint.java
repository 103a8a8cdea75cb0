// Stand-in for the agent library's policy access point.
package oracle.wsm.policyaccess;

import oracle.wsm.policymanager.accessor.IRepositoryAccessor;

public class PolicyAccessPoint {
    private final IRepositoryAccessor accessor;

    public PolicyAccessPoint(IRepositoryAccessor accessor) {
        this.accessor = accessor;
    }

    public void undeployApplication(String resourcePattern) {
        accessor.removeUsage(resourcePattern);
    }
}
