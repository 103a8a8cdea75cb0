/*
 * Copies properties between the server's native SOAPMessageContext and a WSMMessageContext, and
 * builds a WSMInitializationContext from a policy subject binding. Going in,
 * setWsmPropertiesFromNative fills the WSM property map and records the agent type.
 * setNativeProperties then reads that agent type to pick an endpoint address, and adds names taken
 * from the dispatcher, the WSDL definition, the subject and an HTTP transport context. Going out,
 * setWsmPropertiesToNative stores the WSM property map under one native key. A later
 * setWsmPropertiesFromNative reads that key on every stage except client request, so
 * setWsmPropertiesFromNative must run before setNativeProperties. The private lookups catch
 * exceptions, log them and return null.
 */
package oracle.wsm.agent.handler.wls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import oracle.wsm.common.sdk.HttpTransportContext;
import oracle.wsm.common.sdk.IMessageContext;
import oracle.wsm.common.sdk.WSMException;
import oracle.wsm.common.sdk.WSMInitializationContext;
import oracle.wsm.common.sdk.WSMMessageContext;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.util.ResourcePattern;

import weblogic.security.Security;
import weblogic.wsee.jaxws.framework.jaxrpc.SOAPMessageContext;
import weblogic.wsee.jaxws.framework.policy.PolicyReference;
import weblogic.wsee.jaxws.framework.policy.PolicySubjectBinding;
import weblogic.wsee.jaxws.framework.policy.PolicySubjectMetadata;

/*
 * Class to manage WLS specific setting of properties passed through
 * To/From SOAPMessageCtx and WSMMessageCtx.
 */
public class WLSPropertyUtils {

    /**
     * The same key is used to read the WSDL Definition from the native context and to store it in
     * the WSM context.
     */
    private static final String WLS_WEBSERVICE_WSDLDEFINITION =
            "oracle.webservices.wsdldefinition";
    private static final String CLASSNAME =
        WLSPropertyUtils.class.getName();
    private static final Logger TRACE = Logger.getLogger(CLASSNAME);
    /**
     * Property that indicates WS-Client/WS-Server in message context.
     */
    public static final String AGENT_TYPE =
        "agent.type";
    /**
     * Its entry in m_propertyMap maps this key to itself, so the value is copied across under an
     * unchanged name.
     */
    public static final String OWSMSECURITYPOLICIES =
        "weblogic.wsee.jaxws.owsm.SecurityPolicyURIList";

    public static final String PORT_NAME =
        "oracle.integration.platform.portName";
    
    /**
     * On a client request only, the map stored under this native key seeds the WSM properties.
     */
    public static final String CLIENT_CONFIG_PROPS_MAP=
        "weblogic.wsee.invoke_properties";

    private static final String NS_URI =
        "oracle.integration.platform.ns_uri";

    /**
     * setWsmPropertiesToNative takes this entry out of the WSM property map and sets it directly
     * on the native context.
     */
    private static final String HTTP_REQUEST_HEADERS =  "javax.xml.ws.http.request.headers";

    /**
     * Keys are WSM property names and values are native property names. setNativeProperties copies
     * each native value to its WSM key, even when that value is null. A Hashtable rejects null
     * keys and values, so every entry here must have both.
     */
    private static final Hashtable<String, Object> m_propertyMap =
        new Hashtable<String, Object>() {

            private static final long serialVersionUID = 1L;
            {
                put("oracle.integration.platform.applicationName",
                    "weblogic.wsee.application_id");
                put("oracle.wsm.subject.precedence",
                    "oracle.wsm.subject.precedence");
                put(OWSMSECURITYPOLICIES,
                    OWSMSECURITYPOLICIES);
            }
        };

    /**
     * This native key holds the whole WSM property map written by setWsmPropertiesToNative and
     * read back by setWsmPropertiesFromNative.
     */
    private static final String OWSM_ALL_PROPERTIES =
        "oracle.wsm.all.properties";

    /**
     * Builds "namespace#wsdl.endpoint(service/port)". For service {urn:a}Svc and port P it gives
     * "urn:a#wsdl.endpoint(Svc/P)". getPortName catches its own failures, so a missing port name
     * produces "(Svc/null)". A failure to get the service name makes this method return null.
     */
    private static String getBindingId(SOAPMessageContext nativeSoapCtx) {
        try {
            QName serviceQName =
                nativeSoapCtx.getDispatcher().getServiceName();
            String serviceName = serviceQName.getLocalPart();
            String portName = getPortName(nativeSoapCtx);
            return serviceQName.getNamespaceURI() + "#wsdl.endpoint(" +
                serviceName + "/" + portName + ")";
        } catch (Exception ex) {
            if (TRACE.isLoggable(Level.WARNING))
                TRACE.log(Level.WARNING,
                    "WLSPropertyUtils:getBindingId(), " +
                    "Binding Id is null");
            return null;
        }
    }
    
    /**
     * Returns only the namespace of the dispatcher's service QName, so it has the same namespace
     * as getBindingId.
     */
    private static String getNameSpaceUri(SOAPMessageContext nativeSoapCtx) {
        try {
            QName qName =
                nativeSoapCtx.getDispatcher().getServiceName();
            return qName.getNamespaceURI();
        } catch (Exception ex) {
            if (TRACE.isLoggable(Level.WARNING))
                TRACE.log(Level.WARNING, "WLSPropertyUtils:getNameSpaceUri(), " +
                          "NameSpaceUri name is null");
            return null;
        }
    }
    /**
     * Chooses the native property by the agent type string. "agent.function.client" reads the
     * JAX-RPC endpoint address and "agent.function.service" reads the connection endpoint address.
     * Any other value returns null.
     */
    private static String getServiceURL(SOAPMessageContext nativeSoapCtx, String agentType) {
        String endPointAddress = null;
        if (agentType.equals("agent.function.client")) {
            endPointAddress =
                    (String)nativeSoapCtx.getProperty("javax.xml.rpc.service.endpoint.address");
        } else if (agentType.equals("agent.function.service")) {
            endPointAddress =
                    (String)nativeSoapCtx.getProperty("weblogic.wsee.connection.end_point_address");
        }
        return endPointAddress;
    }

    /**
     * Reads the standard JAX-WS servlet request property, which may be null. buildTransportContext
     * passes it on unchanged.
     */
    private static HttpServletRequest getServletRequest(SOAPMessageContext nativeSoapCtx) {
        return (HttpServletRequest)nativeSoapCtx.getProperty("javax.xml.ws.servlet.request");
    }
    
    private static HttpServletResponse getServletResponse(SOAPMessageContext nativeSoapCtx) {
        return (HttpServletResponse)nativeSoapCtx.getProperty("javax.xml.ws.servlet.response");
    }

    private static String getPortName(SOAPMessageContext nativeSoapCtx) {
        try {
            QName portQName =
                nativeSoapCtx.getDispatcher().getPortName();
            return portQName.getLocalPart();
        } catch (Exception ex) {
            if (TRACE.isLoggable(Level.WARNING))
                TRACE.log(Level.WARNING, "WLSPropertyUtils:getPortName(),"+
                          "port name is null");
            return null;
        }
    }
    
    /**
     * Walks dispatcher, then web method, then operation QName. A null or failure at any step is
     * logged and returns null.
     */
    private static String getOperationName(SOAPMessageContext nativeSoapCtx) {
        try {
            return nativeSoapCtx.getDispatcher().getWsMethod ().getOperationName().getLocalPart();
        }  catch (Exception ex) {
            if (TRACE.isLoggable(Level.WARNING)) {
                TRACE.log(Level.WARNING, "WLSPropertyUtils:getOperationName(),"+
                          "operation name is null");
            }
            return null;
        }
    }
    
    private static String getServiceName(SOAPMessageContext nativeSoapCtx) {
        try {
            QName serviceQName = nativeSoapCtx.getDispatcher().getServiceName();
            return serviceQName.getLocalPart();
        }  catch (Exception ex) {
            if (TRACE.isLoggable(Level.WARNING)) {
                TRACE.log(Level.WARNING, "WLSPropertyUtils:getServiceName()," +
                          "Service name is null");
            }
            return null;
        }
    }

    /**
     * Uses the subject already stored in the native context under the same key setNativeProperties
     * later writes to WSM. If that is null, it falls back to Security.getCurrentSubject(). An
     * exception returns null, and then setNativeProperties sets no subject.
     */
    private static Subject getAuthenticatedSubject(SOAPMessageContext nativeSoapCtx) {
        try {
            Subject subject = 
                (Subject)nativeSoapCtx.getProperty("oracle.integration.platform.common.subject");
            if (subject == null) {
                if (TRACE.isLoggable(Level.INFO))
                    TRACE.log(Level.INFO, "WLSPropertyUtils:getAuthenticatedSubject(),"+
                              "Subject is null in SoapCtx also");
                subject = Security.getCurrentSubject();
            }
            return subject;
        }  catch (Exception ex) {
            if (TRACE.isLoggable(Level.WARNING)) {
                TRACE.log(Level.WARNING, "WLSPropertyUtils:getAuthenticatedSubject(),"+
                          "Subject not found");
            }
            return null;
        }
    }


    /**
     * On a client request it copies the invoke properties set on the client call. In every other
     * case it copies the map that setWsmPropertiesToNative stored earlier. It copies into a new
     * HashMap, so the native map object is not handed to the WSM context. AGENT_TYPE is recorded
     * last because setNativeProperties reads it.
     */
    public static void setWsmPropertiesFromNative(SOAPMessageContext nativeSoapCtx,
                                                  WSMMessageContext wsmMessageCtx,
                                                  IMessageContext.AgentTypeEnum agentType,
                                                  IMessageContext.STAGE stage) throws WSMException {
        Map<String, Object> msgProperties = new HashMap<String, Object>();
        Map<String, Object> customPropsMap = null;
        
        boolean isRequestStage = false;
        if(stage == IMessageContext.STAGE.request) {
            isRequestStage = true;
        }
        // A client response and every service stage take the else branch.
        if(agentType == IMessageContext.AgentTypeEnum.client && isRequestStage) {
            customPropsMap = (Map<String, Object>)nativeSoapCtx.getProperty(CLIENT_CONFIG_PROPS_MAP);
            if(customPropsMap != null)
                msgProperties.putAll(customPropsMap);
        } else {
                Map<String, Object> allOwsmProps =
                    (Map<String, Object>)nativeSoapCtx.getProperty(OWSM_ALL_PROPERTIES);
                if(allOwsmProps != null)
                    msgProperties.putAll(allOwsmProps);
        }
        wsmMessageCtx.setContextProperties(msgProperties);
        // setNativeProperties reads this value back and passes it to getServiceURL.
        wsmMessageCtx.setProperty(AGENT_TYPE,agentType.toString());
        
    }

    /**
     * Needs AGENT_TYPE to be set already. Values from failed lookups are stored as null. The WSDL
     * definition and the subject are set only when non-null. A transport context is always set.
     */
    public static void setNativeProperties(SOAPMessageContext nativeSoapCtx,
                                           WSMMessageContext wsmMessageCtx) {
        String agentType = (String)wsmMessageCtx.getProperty(AGENT_TYPE);
        
        if (TRACE.isLoggable(Level.FINEST))
            TRACE.log(Level.FINEST, "WLSPropertyUtils:setNativeProperties()," +
                      "agent type is :" + agentType);
        String endPointAddr = getServiceURL(nativeSoapCtx, agentType);
        wsmMessageCtx.setProperty ("SERVICE_URL",
                                   endPointAddr);
        // Iterate through the property map
        if (m_propertyMap != null) {
            // Every entry is copied, so an absent native property is stored in WSM as null.
            Iterator iterProperties =
                m_propertyMap.keySet().iterator();
            String owsmProp = null;
            String nativeProp = null;
            Object nativePropVal = null;
            while (iterProperties.hasNext()) {
                owsmProp = (String)iterProperties.next();
                nativeProp = (String)m_propertyMap.get(owsmProp);
                nativePropVal = nativeSoapCtx.getProperty(nativeProp);
                wsmMessageCtx.setProperty(owsmProp,
                                          nativePropVal);
            }
        }

        String bindingId = getBindingId(nativeSoapCtx);
        wsmMessageCtx.setProperty("oracle.integration.platform.bndingID",
                                  bindingId);
        
        String nameSpaceURI = getNameSpaceUri(nativeSoapCtx);
        wsmMessageCtx.setProperty(NS_URI,
                                  nameSpaceURI);
        String portName = getPortName(nativeSoapCtx);
        wsmMessageCtx.setProperty(PORT_NAME,
                                  portName);
        String operationName = getOperationName(nativeSoapCtx);
        wsmMessageCtx.setProperty("oracle.integration.platform.operationName",
                                  operationName);
        String modelObjectName = getServiceName(nativeSoapCtx);
        wsmMessageCtx.setProperty("oracle.integration.platform.common.modelObjectName",
                                  modelObjectName);
       

        if (TRACE.isLoggable(Level.FINEST))
            TRACE.log(Level.FINEST, "WLSPropertyUtils:setNativeProperties(),"+
                      "fetched properties from wls, "+
                      "endPointAddress=" + endPointAddr +
                      ",bindingId=" + bindingId +
                      ",portName=" + portName +
                      ",operationName=" +operationName +
                      ",modelObjectName=" + modelObjectName);
          // An absent definition means setProperty is not called, and any WSDL property already in
          // the WSM context stays as it is.
          Definition wsdlDefinition = getWsdlDefinition(nativeSoapCtx);
        if (null != wsdlDefinition)
            wsmMessageCtx.setProperty(WLS_WEBSERVICE_WSDLDEFINITION,
                                      wsdlDefinition);
        // set subject
        Subject subject = getAuthenticatedSubject(nativeSoapCtx);
        if (subject != null) {
            if (TRACE.isLoggable(Level.FINEST))
                TRACE.log(Level.FINEST,
                          "WLSPropertyUtils:setNativeProperties()," +
                          "subject found : " + subject);
            wsmMessageCtx.setProperty("oracle.integration.platform.common.subject",
                                      subject);
        }
        // pass transport context for servlet request
        HttpTransportContext transportCtx = buildTransportContext(nativeSoapCtx);
        wsmMessageCtx.setTransportContext(transportCtx);
        if (getServletRequest(nativeSoapCtx)!= null && TRACE.isLoggable(Level.FINEST))
            TRACE.log(Level.FINEST, "WLSPropertyUtils:setNativeProperties(),"+
                      "fetched properties from wls, "+
                      "endPointAddress=" + endPointAddr +
                      ",bindingId=" + bindingId +
                      ",portName=" + portName +
                      ",operationName=" +operationName +
                      ",modelObjectName=" + modelObjectName);
    }

    private static Definition getWsdlDefinition(SOAPMessageContext nativeSoapCtx) {
        return (Definition)nativeSoapCtx.getProperty(WLS_WEBSERVICE_WSDLDEFINITION);
    }

    private static HttpTransportContext buildTransportContext(SOAPMessageContext nativeSoapCtx) {
        HttpServletRequest httpReq = getServletRequest(nativeSoapCtx);
        HttpServletResponse httpRes = getServletResponse(nativeSoapCtx);
        return new HttpTransportContext(httpReq,httpRes);
    }


    /**
     * The HTTP request headers are moved onto the native context under their standard JAX-WS key.
     * They are removed from the map before the map is stored, so they are not also carried under
     * OWSM_ALL_PROPERTIES.
     */
    public static void setWsmPropertiesToNative(SOAPMessageContext nativeSoapCtx,
                                                WSMMessageContext wsmMessageCtx) {
        Map<String, Object> owsmPropertiesMap = wsmMessageCtx.getContextProperties ();
        Map<String, List<String>> httpHeaders = ( Map<String, List<String>>) owsmPropertiesMap.get (HTTP_REQUEST_HEADERS);
        if(httpHeaders !=null){
            nativeSoapCtx.setProperty(HTTP_REQUEST_HEADERS, httpHeaders);
            owsmPropertiesMap.remove(HTTP_REQUEST_HEADERS);
        }
        nativeSoapCtx.setProperty(OWSM_ALL_PROPERTIES,
                                  owsmPropertiesMap);
        
    }

    /**
     * Creates a context when none is passed. The service QName combines the port's namespace with
     * the subject name, not with the port's local name. For port {urn:a}P and subject name Svc it
     * gives {urn:a}Svc. The WLS agent flag and the undeploy-reported flag are always set to true.
     */
    public static WSMInitializationContext readInitializationConfiguration(PolicySubjectBinding psb,
                                                                           WSMInitializationContext wsmInitializationCtx) {
        if (wsmInitializationCtx == null) {
            wsmInitializationCtx = new WSMInitializationContext();
        }
        List<PolicyReference> polRefs = psb.getPolicyReferences();
        wsmInitializationCtx.setPolicyReferences(WLSPropertyUtils.getPolicyList(polRefs));
        PolicySubjectMetadata policySubjectMetadata = psb.getPolicySubjectMetadata();
        QName portQName = policySubjectMetadata.getPortQName();
        String serviceName = policySubjectMetadata.getSubjectName();
        wsmInitializationCtx.setServiceQName(new QName(portQName.getNamespaceURI(),
                                                       serviceName));
        ResourcePattern resourcePattern = new ResourcePattern(policySubjectMetadata.getResourcePattern());
        wsmInitializationCtx.setResourcePattern(resourcePattern);
        wsmInitializationCtx.setWLSAgentFlag(true);
        wsmInitializationCtx.setUndeployReported(true);
        return wsmInitializationCtx;
    }

    /**
     * Drops everything up to and including the first colon. "x:a/b" becomes "a/b", "x:y:z" becomes
     * "y:z", and a string with no colon is returned unchanged.
     */
    private static IPolicyReference getOWSMPolicyUri(String securityPolicy) {
        String policy = null;

        if (!securityPolicy.contains(":")) {
            policy = securityPolicy;
        } else {
            policy =
                    securityPolicy.substring(securityPolicy.indexOf(":") + 1);
        }
        return new oracle.wsm.policy.model.impl.PolicyReference(policy);
    }

    /**
     * Keeps the input order and skips null or blank URIs. A null or empty input returns an empty
     * list, never null.
     */
    private static List<IPolicyReference> getPolicyList(List<PolicyReference> securityPolicyUriList) {
        List<IPolicyReference> policyUriList =
            new ArrayList<IPolicyReference>();
        // implmentation of IPolicyRefernece
        if (securityPolicyUriList != null &&
            securityPolicyUriList.size() > 0) {
            for (PolicyReference polRef : securityPolicyUriList) {
                String policyUri = polRef.getPolicyURI();
                if (policyUri != null &&
                    !policyUri.trim().isEmpty()) {
                    policyUriList.add(getOWSMPolicyUri(policyUri));
                }
            }
        }
        return policyUriList;
    }
}
