// Stand-in for the host server's policy subject metadata, filled from the endpoint's deployment.
package weblogic.wsee.jaxws.framework.policy;

import javax.xml.namespace.QName;

public class PolicySubjectMetadata {
    private final QName portQName;
    private final String subjectName;
    private final String resourcePattern;

    public PolicySubjectMetadata(QName portQName, String subjectName, String resourcePattern) {
        this.portQName = portQName;
        this.subjectName = subjectName;
        this.resourcePattern = resourcePattern;
    }

    public QName getPortQName() {
        return portQName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getResourcePattern() {
        return resourcePattern;
    }
}
