// Stand-in for the host server's policy subject binding, filled from the endpoint's deployment.
package weblogic.wsee.jaxws.framework.policy;

import java.util.List;

public class PolicySubjectBinding {
    private final List<PolicyReference> policyReferences;
    private final PolicySubjectMetadata policySubjectMetadata;

    public PolicySubjectBinding(List<PolicyReference> policyReferences,
                                PolicySubjectMetadata policySubjectMetadata) {
        this.policyReferences = policyReferences;
        this.policySubjectMetadata = policySubjectMetadata;
    }

    public List<PolicyReference> getPolicyReferences() {
        return policyReferences;
    }

    public PolicySubjectMetadata getPolicySubjectMetadata() {
        return policySubjectMetadata;
    }
}
