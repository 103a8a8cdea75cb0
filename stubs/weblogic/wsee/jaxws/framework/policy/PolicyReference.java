// Stand-in for the host server's policy reference, filled from the endpoint's deployment.
package weblogic.wsee.jaxws.framework.policy;

public class PolicyReference {
    private final String policyURI;

    public PolicyReference(String policyURI) {
        this.policyURI = policyURI;
    }

    public String getPolicyURI() {
        return policyURI;
    }
}
