// Stand-in for the agent library's initialization context. The endpoint's names are read from
// the terms of its resource pattern.
package oracle.wsm.common.sdk;

import java.util.List;

import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.util.ResourcePattern.Term;

public class WSMInitializationContext {
    private IMessageContext.AgentTypeEnum agentType;
    private List<IPolicyReference> policyReferences;
    private QName serviceQName;
    private ResourcePattern resourcePattern;
    private String topologyRoot;
    private boolean wlsAgent;
    private boolean undeployReported;

    public IMessageContext.AgentTypeEnum getAgentType() {
        return agentType;
    }

    public void setAgentType(IMessageContext.AgentTypeEnum agentType) {
        this.agentType = agentType;
    }

    public List<IPolicyReference> getPolicyReferences() {
        return policyReferences;
    }

    public void setPolicyReferences(List<IPolicyReference> policyReferences) {
        this.policyReferences = policyReferences;
    }

    public QName getServiceQName() {
        return serviceQName;
    }

    public void setServiceQName(QName serviceQName) {
        this.serviceQName = serviceQName;
    }

    public ResourcePattern getResourcePattern() {
        return resourcePattern;
    }

    public void setResourcePattern(ResourcePattern resourcePattern) {
        this.resourcePattern = resourcePattern;
    }

    public String getTopologyRoot() {
        return topologyRoot;
    }

    public void setTopologyRoot(String topologyRoot) {
        this.topologyRoot = topologyRoot;
    }

    public void setWLSAgentFlag(boolean wlsAgent) {
        this.wlsAgent = wlsAgent;
    }

    public void setUndeployReported(boolean undeployReported) {
        this.undeployReported = undeployReported;
    }

    public String getApplicationName() {
        return resourcePattern.getTerm(Term.APPLICATION);
    }

    public String getDomainName() {
        return resourcePattern.getTerm(Term.DOMAIN);
    }

    public String getServerName() {
        return resourcePattern.getTerm(Term.SERVER);
    }

    public String getModuleName() {
        return resourcePattern.getTerm(Term.MODULE);
    }

    public String getModuleType() {
        return resourcePattern.getTerm(Term.IMPLEMENTATION);
    }

    public String getPortName() {
        return resourcePattern.getTerm(Term.PORT);
    }

    public String getType() {
        return resourcePattern.getTerm(Term.SUBJECT_TYPE);
    }
}
