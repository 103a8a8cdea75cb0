// Stand-in for the agent library's policy reference.
package oracle.wsm.policy.model.impl;

import oracle.wsm.policy.model.IPolicyReference;

public class PolicyReference implements IPolicyReference {
    private final String uri;

    public PolicyReference(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }
}
