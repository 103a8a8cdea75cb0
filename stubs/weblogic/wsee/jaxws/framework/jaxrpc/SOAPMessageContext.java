// Stand-in for the host server's message context: properties in a map, the SOAP message, and the
// dispatcher of the endpoint being called. The host is not rebuilt here.
package weblogic.wsee.jaxws.framework.jaxrpc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

public class SOAPMessageContext implements javax.xml.rpc.handler.soap.SOAPMessageContext {

    private final Map<String, Object> properties = new HashMap<String, Object>();
    private final Dispatcher dispatcher;
    private SOAPMessage message;

    public SOAPMessageContext(SOAPMessage message, Dispatcher dispatcher) {
        this.message = message;
        this.dispatcher = dispatcher;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    /**
     * This stub always returns an empty array and reports no SOAP actor roles, although JAX-RPC
     * defines this method as giving the actor roles that the handler chain is run under.
     */
    public String[] getRoles() {
        return new String[0];
    }

    /** The endpoint a call is dispatched to: its service, its port and the operation called. */
    public static class Dispatcher {
        private final QName serviceName;
        private final QName portName;
        private final WsMethod wsMethod;

        public Dispatcher(QName serviceName, QName portName, QName operationName) {
            this.serviceName = serviceName;
            this.portName = portName;
            this.wsMethod = new WsMethod(operationName);
        }

        public QName getServiceName() {
            return serviceName;
        }

        public QName getPortName() {
            return portName;
        }

        public WsMethod getWsMethod() {
            return wsMethod;
        }
    }

    public static class WsMethod {
        private final QName operationName;

        WsMethod(QName operationName) {
            this.operationName = operationName;
        }

        public QName getOperationName() {
            return operationName;
        }
    }
}
