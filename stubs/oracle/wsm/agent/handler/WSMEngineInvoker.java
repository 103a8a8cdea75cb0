// Stand-in for the policy enforcement engine, which is not rebuilt here. It decides from its
// input only: an endpoint with policies wants a wsse:Security header; a service answers a request
// without one with an HTTP 401 challenge, and a client adds one to its outgoing request.
package oracle.wsm.agent.handler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import oracle.wsm.common.sdk.IMessageContext;
import oracle.wsm.common.sdk.WSMException;
import oracle.wsm.common.sdk.WSMInitializationContext;
import oracle.wsm.common.sdk.WSMMessageContext;
import oracle.wsm.config.ConfigurationManager;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.util.ResourcePattern;

public class WSMEngineInvoker {
    private static final QName SECURITY = new QName(
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security", "wsse");

    private WSMInitializationContext initContext;

    /** Keeps the context and records its policies as in use by its resource pattern. */
    public void initAgent(WSMInitializationContext initContext) throws WSMException {
        this.initContext = initContext;
        List<String> policyURIs = new ArrayList<String>();
        for (IPolicyReference reference : initContext.getPolicyReferences()) {
            policyURIs.add(reference.getURI());
        }
        ResourcePattern pattern = initContext.getResourcePattern();
        ConfigurationManager.getInstance().getRepositoryAccessor(pattern)
            .recordUsage(pattern.getResourcePattern(), policyURIs);
    }

    public boolean handleRequest(WSMMessageContext messageCtx) throws WSMException {
        messageCtx.setProperty("oracle.wsm.agent", initContext.getTopologyRoot());
        SOAPHeader header = readHeader(messageCtx);
        if (initContext.getPolicyReferences().isEmpty()
            || (header != null && header.getChildElements(SECURITY).hasNext())) {
            return true;
        }
        if (initContext.getAgentType() == IMessageContext.AgentTypeEnum.service) {
            messageCtx.setProperty("agent.pivot", "agent.pivot.http401_challenge");
            return false;
        }
        try {
            SOAPMessage message = messageCtx.getSOAPMessage();
            if (header == null) {
                header = message.getSOAPPart().getEnvelope().addHeader();
            }
            header.addHeaderElement(SECURITY);
            message.saveChanges();
        } catch (SOAPException e) {
            throw unreadable(e);
        }
        return true;
    }

    public boolean handleResponse(WSMMessageContext messageCtx) throws WSMException {
        readHeader(messageCtx);
        return true;
    }

    public boolean handleFault(WSMMessageContext messageCtx) throws WSMException {
        readHeader(messageCtx);
        return true;
    }

    public void destroy() {
        initContext = null;
    }

    private static SOAPHeader readHeader(WSMMessageContext messageCtx) throws WSMException {
        try {
            return messageCtx.getSOAPMessage().getSOAPHeader();
        } catch (SOAPException e) {
            throw unreadable(e);
        }
    }

    private static WSMException unreadable(SOAPException e) {
        return new WSMException(new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Client"), e);
    }
}
