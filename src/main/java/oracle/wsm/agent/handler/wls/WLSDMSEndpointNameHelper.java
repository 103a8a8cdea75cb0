/*
 * Returns a fixed noun type string for each of seven levels of an endpoint path: application,
 * module type, module, the web services collection, one service, the ports collection and one
 * port. The class holds no state, so every getter gives the same constant on every call and
 * instances can be shared or created freely.
 */
package oracle.wsm.agent.handler.wls;

/**
 * Gives the monitoring noun type of each level of the endpoint topology that
 * WSMAgentHook.createWLSEndPointNoun creates, from the application down to the port.
 */
public class WLSDMSEndpointNameHelper {

    private static final String APPLICATION_NAME_NOUN_TYPE = "WLS_Application";
    private static final String MODULE_TYPE_NOUN_TYPE = "WLS_ModuleType";
    private static final String MODULE_NAME_NOUN_TYPE = "WLS_Module";
    /**
     * The two collection levels (web services, ports) get their own types, distinct from the
     * single service and single port below them.
     */
    private static final String WEBSERVICES_NOUN_TYPE = "WLS_WebServices";
    private static final String SERVICE_NAME_NOUN_TYPE = "WLS_WebService";
    private static final String PORTS_NOUN_TYPE = "WLS_Ports";
    private static final String PORT_NAME_NOUN_TYPE = "WLS_Port";

    public String getApplicationNameNounType() {
        return APPLICATION_NAME_NOUN_TYPE;
    }

    public String getModuleTypeNounType() {
        return MODULE_TYPE_NOUN_TYPE;
    }

    public String getModuleNameNounType() {
        return MODULE_NAME_NOUN_TYPE;
    }

    public String getWebservicesNounType() {
        return WEBSERVICES_NOUN_TYPE;
    }

    public String getServiceNameNounType() {
        return SERVICE_NAME_NOUN_TYPE;
    }

    public String getPortsNounType() {
        return PORTS_NOUN_TYPE;
    }

    public String getPortNameNounType() {
        return PORT_NAME_NOUN_TYPE;
    }
}
