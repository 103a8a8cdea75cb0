// Stand-in for the agent library's message context: one live property map, the SOAP message and
// the transport context.
package oracle.wsm.common.sdk;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.xml.soap.SOAPMessage;

public class WSMMessageContext {
    private Map<String, Object> properties = new HashMap<String, Object>();
    private SOAPMessage soapMessage;
    private HttpTransportContext transportContext;

    public void setContextProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, Object> getContextProperties() {
        return properties;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public SOAPMessage getSOAPMessage() {
        return soapMessage;
    }

    public void setSOAPMessage(SOAPMessage soapMessage) {
        this.soapMessage = soapMessage;
    }

    public void setTransportContext(HttpTransportContext transportContext) {
        this.transportContext = transportContext;
    }

    public Subject getAuthenticatedSubject() {
        return (Subject) properties.get("oracle.integration.platform.common.subject");
    }
}
