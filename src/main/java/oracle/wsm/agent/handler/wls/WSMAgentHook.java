/*
 * Connects a policy enforcement engine to the web service handler chain for one port, as a service
 * or a client agent. init reads the handler config into a WSMInitializationContext and validates
 * it. It then registers the application, builds a resource pattern and monitoring node path from
 * the topology, and initializes the engine. Each handleRequest, handleResponse and handleFault
 * call wraps the native SOAP context in a new WSMMessageContext and runs the engine. It then
 * copies properties and the possibly replaced SOAP message back and strips the username and
 * password properties. init must run before any handle call, because the engine and the agent type
 * come from fields it sets.
 */
package oracle.wsm.agent.handler.wls;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.ServletContext;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.SOAPMessage;

import oracle.wsm.agent.handler.WSMEngineInvoker;
import oracle.wsm.common.enforcement.EnforcementMessageLogger;
import oracle.wsm.common.platformsupport.ServiceSupportFactory;
import oracle.wsm.common.platformsupport.services.IMonitoringSupport;
import oracle.wsm.common.sdk.IMessageContext;
import oracle.wsm.common.sdk.WSMException;
import oracle.wsm.common.sdk.WSMInitializationContext;
import oracle.wsm.common.sdk.WSMMessageContext;
import oracle.wsm.common.util.AppServerUtil;
import oracle.wsm.common.util.CommonUtil;
import oracle.wsm.monitor.MonitorException;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.security.policy.scenario.util.ScenarioUtils;

import weblogic.wsee.jaxws.framework.jaxrpc.SOAPMessageContext;
import weblogic.wsee.jaxws.framework.policy.PolicySubjectBinding;
import weblogic.wsee.jaxws.owsm.SecurityPolicyHandler;

public class WSMAgentHook implements SecurityPolicyHandler  {
	
    private static final String CLASSNAME = WSMAgentHook.class.getName();
	private static final Logger TRACE = Logger.getLogger( CLASSNAME );
	private static final String SECURITY_LOCAL_PART = "Security";
    private static final String ORACLE_WSMAGENT = "oracle.wsm.agent";
  
    /**
     * These names end with a comma so that validation can append them into one list; for example,
     * a missing port name and subject type yield "PortName,SubjectType,".
     */
    private static final String APPLICATION_NAME = "ApplicationName,";
    private static final String MODULE_NAME = "ModuleName,";
    private static final String MODULE_TYPE = "Module Type";
    private static final String PORT_NAME = "PortName,";
    private static final String SERVICE_QNAME = "ServiceQName,";
    private static final String RESOURCE_PATTERN = "ResourcePattern,";
    private static final String SERVER_NAME = "ServerName,";
    private static final String DOMAIN_NAME = "DomainName,";
    private static final String SUBJECT_TYPE = "SubjectType,";
        
    /**
     * Created in init on first use; the handle methods and destroy rely on init having run, and
     * the handle methods call it without a null check.
     */
    private WSMEngineInvoker m_wsmAgentEngine = null;  // Engine
    private WSMInitializationContext initContext;
    

    /**
     * Becomes true only after initAgent returns, because handleException always throws; a second
     * init call on the same instance therefore skips engine initialization.
     */
    private boolean isInitialized;
        
    private static final String SERVLET_CONTEXT="servlet.context";
    private static final String SERVLET_NAME="servlet.name";
    private String servletName = null;
    
    /**
     * Servlet-context attribute holding a HashSet of servlet names; init adds this handler's
     * servlet name and destroy removes it.
     */
    private static final String DISABLE_BASIC_AUTH = "weblogic.servlet.security.disableBasicAuth";
    
    private ServletContext servletContext =  null;
    
    

    
    /**
     * 
     * Returns the Security header which this handler will act upon.
     * @return the qname of the Security header.
     *
     */
    
    @Override
    public QName[] getHeaders() {
        if (TRACE.isLoggable(Level.FINEST)) {
            TRACE.log(Level.FINEST,
                      "WSMAgent.getHeaders(), Security Headers to be processed :http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        }
        // A new one-element array is built on each call, holding the WS-Security header QName with
        // local part "Security".
        return new QName[]
        { new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", SECURITY_LOCAL_PART) };
    }

    /**
     * Expected handler config entries :
     * 
     * 1.) servlet.context and servlet.name
     * 2.) weblogic.wsee.jaxws.owsm.Server or weblogic.wsee.jaxws.owsm.Client (agent type)
     * 3.) weblogic.wsee.jaxws.framework.policy.PolicySubjectBinding
     * 
     */
    @Override
    public void init(HandlerInfo handlerInfo) {   
        if (TRACE.isLoggable(Level.FINEST)) {
            TRACE.log(Level.FINEST,
                      "Initializing WSMAgentWrapper passing configuration Information from Handler Info");
        }
        
      
        // A null HandlerInfo or a null handler config skips all setup and ends in the
        // JAXRPCException at the bottom of this method.
        Map configInfo = null;
        if (handlerInfo != null && handlerInfo.getHandlerConfig() != null) {
            configInfo = handlerInfo.getHandlerConfig();
            servletContext = (ServletContext)configInfo.get(SERVLET_CONTEXT);
            servletName = (String)configInfo.get(SERVLET_NAME);
            if (servletContext != null){
                // The set is shared by all handlers in the same servlet context, so an existing
                // set is extended; otherwise a new one is created, and setAttribute publishes it
                // in both cases.
                HashSet set = (HashSet)servletContext.getAttribute(DISABLE_BASIC_AUTH);
                if (set!=null){
                    set.add(servletName);
                }
                else{
                    set=new HashSet();
                    set.add(servletName);
                }
                servletContext.setAttribute(DISABLE_BASIC_AUTH,set);
            }
            initContext = new WSMInitializationContext();
            
            // set args into context
            Boolean isServerType = (Boolean) configInfo.get("weblogic.wsee.jaxws.owsm.Server");
            Boolean isClientType = (Boolean) configInfo.get("weblogic.wsee.jaxws.owsm.Client");
            
            // The server flag is checked first, so a config marking both gives a service agent;
            // with neither flag this code sets no agent type and only logs a warning.
            if (isServerType!=null &&  isServerType) {
                initContext.setAgentType(IMessageContext.AgentTypeEnum.service);
            } else if (isClientType!=null && isClientType)  {
                initContext.setAgentType(IMessageContext.AgentTypeEnum.client);
            } else {
            	if ( TRACE.isLoggable( Level.WARNING ) ) TRACE.log( Level.WARNING, "WSMAgentHook:init(), Agent type needs to be provided." );
            }
            
            
            PolicySubjectBinding policySubjBinding =
                (PolicySubjectBinding)configInfo.get("weblogic.wsee.jaxws.framework.policy.PolicySubjectBinding");
            

            // Fills the remaining context fields, such as names, port and resource pattern, from
            // the policy subject binding; this has to happen before validation reads them.
            WLSPropertyUtils.readInitializationConfiguration(policySubjBinding,
                                                   initContext);
            
            try
            {
            	// Validation errors go through handleException with initException true, so they
            	// always surface as a JAXRPCException, never as a SOAP fault.
            	String validationErrors = validateWSMInializationContextWLS(initContext);
                if(!validationErrors.isEmpty()){
                	EnforcementMessageLogger.severeWLSAgentInitPropsFaied(validationErrors);
                	throw new WSMException("WSM-07509", new Object[]{ validationErrors });
                }
            }catch(WSMException we){
            	handleException(we,we.getFaultCodeAsQName(), true);
            }
            
            String appName = initContext.getApplicationName();
            // An empty validation result means the resource pattern was non-null, so this
            // dereference is covered by the check above.
            String resourcePortPattern = initContext.getResourcePattern().getResourcePattern();
           
            // Registration runs only when AppServerUtil reports a J2EE environment, and it uses
            // the pattern read from config before it is replaced below.
            if(AppServerUtil.isJ2EE()){
            
            	try {
            		WLSWsDeploymentListenerManager.registerApplication(resourcePortPattern,appName);
				} catch (Exception e) {
					handleException(e,null,false);
				}
            }
            
            // create engine instance
            if (m_wsmAgentEngine == null) {
                if (TRACE.isLoggable(Level.FINEST)) {
                    TRACE.log(Level.FINEST,
                              "WSMAgentHook : WSMEngineInvoker not initialized,Initializing WSMEngineInvoker");
                }
                m_wsmAgentEngine = new WSMEngineInvoker();
            }
            if (!isInitialized) {
                try{
                	// The config pattern is replaced by one built from the topology terms, and
                	// this has to happen before initAgent so the engine sees the built pattern and
                	// topology root.
                	initContext.setResourcePattern(createWLSEndPointNoun(initContext));
                	m_wsmAgentEngine.initAgent(initContext);
                }catch(WSMException we){
                	handleException(we,we.getFaultCodeAsQName(), true);
                }
                isInitialized = true;
            }
        }
        else
        {
        	if ( TRACE.isLoggable( Level.SEVERE ) ) TRACE.log( Level.SEVERE, "WSMAgentHook:init(), Either handler or handler config is null." );
        	// No agent type is known at this point, so this path does not go through
        	// handleException.
        	throw new JAXRPCException("Either handler or handler config is null.");
        }
    }

    
    @Override
    public boolean handleRequest(MessageContext messageCtx) {
        boolean result = false;
        if (TRACE.isLoggable(Level.FINEST)) {
            TRACE.finest("WSMAgentHook : Inside handleRequest()");
        }
        // The cast requires the runtime's SOAPMessageContext; any other MessageContext type throws
        // ClassCastException before the try block.
        SOAPMessageContext nativeSoapCtx = (SOAPMessageContext) messageCtx;
        WSMMessageContext wsmMessageCtx = null;
        try{
            wsmMessageCtx = createWsmMessageContext(nativeSoapCtx,IMessageContext.STAGE.request);
            result = m_wsmAgentEngine.handleRequest(wsmMessageCtx);
            // The pivot-derived HTTP status code is pushed to the native context before the
            // general copy-back, and only on the request stage.
            populateMsgContextWithHttpStatusCode(nativeSoapCtx, wsmMessageCtx);
            populateNativeMessageContext(wsmMessageCtx,nativeSoapCtx,IMessageContext.STAGE.request);
            // Only the request stage copies the agent property back explicitly.
            nativeSoapCtx.setProperty(ORACLE_WSMAGENT,wsmMessageCtx.getProperty(ORACLE_WSMAGENT));
            // The authenticated subject is handed to the native context only when the engine
            // accepted the request.
            if (result) {
            	setAuthenticatedSubject(wsmMessageCtx,nativeSoapCtx);
            }
        }catch(WSMException we){
            // If createWsmMessageContext itself threw, wsmMessageCtx is still null and there is
            // nothing to copy back.
            if (wsmMessageCtx != null) {
                populateNativeMessageContext(wsmMessageCtx,nativeSoapCtx,IMessageContext.STAGE.request);
                nativeSoapCtx.setProperty(ORACLE_WSMAGENT,wsmMessageCtx.getProperty(ORACLE_WSMAGENT));
            }
            // handleException always throws, so on failure the method never reaches the return; a
            // service agent gets a SOAPFaultException and a client agent gets a JAXRPCException.
            handleException(we,we.getFaultCodeAsQName(), false);
        }
        // The engine's boolean is returned unchanged, so false lets the handler chain stop
        // processing.
        return result;
    }

    @Override
    public boolean handleResponse(MessageContext messageCtx) {
        boolean result = false;
        if (TRACE.isLoggable(Level.FINEST)) {
            TRACE.log(Level.FINEST,
                      "WSMAgentHook : Inside handleResponse() ");
        }
        
        // Same flow as handleRequest but without the status code, the agent property or the
        // subject.
        SOAPMessageContext nativeSoapCtx = (SOAPMessageContext) messageCtx;
        WSMMessageContext wsmMessageCtx = null;
        try{
            wsmMessageCtx = createWsmMessageContext(nativeSoapCtx,IMessageContext.STAGE.response);
            result = m_wsmAgentEngine.handleResponse(wsmMessageCtx);
            populateNativeMessageContext(wsmMessageCtx,nativeSoapCtx,IMessageContext.STAGE.response);
        }catch(WSMException we){
            // Credentials are stripped and any message the engine changed is copied back even when
            // enforcement fails, unless the context could not be created.
            if (wsmMessageCtx != null)
                populateNativeMessageContext(wsmMessageCtx,nativeSoapCtx,IMessageContext.STAGE.response);
            handleException(we,we.getFaultCodeAsQName(), false);
        }
        return result;
    }

    
    @Override
    public boolean handleFault(MessageContext messageCtx) {
        boolean result=false;
        if (TRACE.isLoggable(Level.FINEST)) {
            TRACE.log(Level.FINEST,
                      "WSMAgentHook : Inside handleFault() ");
        }
        SOAPMessageContext nativeSoapCtx = (SOAPMessageContext) messageCtx;
        WSMMessageContext wsmMessageCtx = null;
        try {
            // Runs the engine's fault stage and mirrors handleResponse, including copy-back on
            // failure when the context exists.
            wsmMessageCtx = createWsmMessageContext(nativeSoapCtx,IMessageContext.STAGE.fault);
            result =  m_wsmAgentEngine.handleFault(wsmMessageCtx);
            populateNativeMessageContext(wsmMessageCtx, nativeSoapCtx,IMessageContext.STAGE.fault);
        }catch(WSMException we){
            if (wsmMessageCtx != null)
                populateNativeMessageContext(wsmMessageCtx, nativeSoapCtx,IMessageContext.STAGE.fault);
            handleException(we,we.getFaultCodeAsQName(), false);
        }
        return result;
    }

    /**
     * Set the properties from native messageContext to wsmMessageContext
     * @param nativeSoapCtx
     * @param wsmMessageCtx
     * @throws WSMException 
     */
    private void setProperties(SOAPMessageContext nativeSoapCtx,
                               WSMMessageContext wsmMessageCtx,
                               IMessageContext.STAGE stage
                               )  throws WSMException {
        if (TRACE.isLoggable(Level.FINEST)) {
            TRACE.log(Level.FINEST, "WSMAgentHook : Setting the properties from native message context to wsm context.");
        }
        // WSM-side properties are filled from the native context first, using the agent type, and
        // then native properties are attached; both happen before the SOAP message is set on the
        // WSM context.
        WLSPropertyUtils.setWsmPropertiesFromNative(nativeSoapCtx, wsmMessageCtx,getAgentType(),stage);
        WLSPropertyUtils.setNativeProperties(nativeSoapCtx, wsmMessageCtx);
    }

    
    /**
     * Never returns normally: it logs at SEVERE and then throws either a SOAPFaultException or a
     * JAXRPCException.
     */
    private void handleException(Exception e, QName qName, boolean initException){
    	TRACE.log(Level.SEVERE, "WSMAgentHook: An Exception is thrown: ",e);
		String faultMsg = null;
		// The generic fault code is given a localized generic message instead of the exception's
		// own text; any other code, including null, keeps e.getMessage().
		if(qName != null && qName.equals(WSMException.FAULTCODE_QNAME_GENERIC)){
			faultMsg = CommonUtil.getLocalizedMessage("enforcement", Locale.getDefault(), "GenericFault", null);
		}else{
			faultMsg = e.getMessage();
		}
		
		// only service agents outside initialization return a SOAP fault
		if (IMessageContext.AgentTypeEnum.service.equals(getAgentType()) && !initException) {
			// The fault carries the given code, an empty actor and no detail element.
			throw new SOAPFaultException(qName,faultMsg,"",null);
		}
		
		throw new JAXRPCException(e);
    }
    
    private IMessageContext.AgentTypeEnum getAgentType() {
        // Throws NullPointerException if init never created initContext.
        return initContext.getAgentType();
    }
    
    /**
	 * For service agents, converts the authenticated subject to a WebLogic
	 * subject and sets it as "weblogic.wsee.owsm.subject" on the native
	 * message context.
	 * 
	 * @param wsmMessageCtx
	 * @param nativeSoapCtx
	 * @throws WSMException
	 */
	private void setAuthenticatedSubject(WSMMessageContext wsmMessageCtx,
			SOAPMessageContext nativeSoapCtx) throws WSMException {
		// Client agents leave the native context's subject untouched.
		if (getAgentType().equals(IMessageContext.AgentTypeEnum.service)) {
			// fetch the context
			Subject jpsSubject = wsmMessageCtx
					.getAuthenticatedSubject();
			if (TRACE.isLoggable(Level.FINE)) {
				TRACE.log(Level.FINE,
						"WSMAgentHook : Subject from WSM Message Context is:"
								+ jpsSubject);
			}
			Subject wlsSubject = null;
			// Converting JPS subject to the Weblogic Subject.
			try {
				// A conversion failure is rethrown with the generic fault code, so handleException
				// replaces its text with the localized generic message.
				wlsSubject = ScenarioUtils.getWebLogicSubject(jpsSubject);
			} catch (Exception e) {
				EnforcementMessageLogger.severeFailedToRetrieveWLSSubject(e,
						false);
				throw new WSMException(
						WSMException.FAULTCODE_QNAME_GENERIC, e);
			}
			if (TRACE.isLoggable(Level.FINE)) {
				TRACE.log(Level.FINE,
						"WSMAgentHook : wls Subject is:" + wlsSubject);
			}
			nativeSoapCtx.setProperty("weblogic.wsee.owsm.subject", wlsSubject);

		}
	}

    
    
    /* 
     * Destroys the engine and removes this servlet from the disable-basic-auth set.
     * @see javax.xml.rpc.handler.Handler#destroy()
     */
    @Override
    public void destroy() {
        //destroy agent.
        if(m_wsmAgentEngine!=null){
            // The engine is destroyed but the reference is kept, so destroy does not reset state
            // for a later init.
            m_wsmAgentEngine.destroy();
        }
        // A null or blank servlet name is skipped; otherwise the name is removed from the shared
        // set, which stays in the servlet context even when empty.
        if (servletContext!=null && servletName!=null && !servletName.trim().equals("")){
            HashSet set = (HashSet)servletContext.getAttribute(DISABLE_BASIC_AUTH);
            if (set!=null){
                set.remove(servletName);
            }
        }
        
    }
    
    /**
     * Function used to set the WSM Properties from WSMMessageContext to the native messageContext.
     * 
     * @param wsmMessageCtx
     * @param nativeSoapCtx
     * @param stage
     */
    private void populateNativeMessageContext(WSMMessageContext wsmMessageCtx, 
                                              SOAPMessageContext nativeSoapCtx,
                                              IMessageContext.STAGE stage){
        // The message is always taken from the WSM context, so a message the engine replaced
        // during enforcement becomes the native message.
        SOAPMessage soapMessage = null;
        if (stage == IMessageContext.STAGE.request) {
            soapMessage = wsmMessageCtx.getSOAPMessage();
        }
        else if (stage == IMessageContext.STAGE.response) {
            soapMessage = wsmMessageCtx.getSOAPMessage();
        }
        else{
            soapMessage = wsmMessageCtx.getSOAPMessage();
        }
       
        /*
         * Copy the wsm properties to make sure that Native Wrapper is able to find out 
         * pre policy properties
         */
      WLSPropertyUtils.setWsmPropertiesToNative(nativeSoapCtx, wsmMessageCtx);
      
      /* remove the username and password credentials from the native context */
      nativeSoapCtx.removeProperty("javax.xml.ws.security.auth.username");
      // Credentials are removed at every stage, whether or not enforcement succeeded.
      nativeSoapCtx.removeProperty("javax.xml.ws.security.auth.password");
      
        if (TRACE.isLoggable(Level.FINEST)) {
            TRACE.log(Level.FINEST, "WSMAgentHook : WSMMessgeContext converted back to native message context succesfully.");
        }
        // Setting the message last means the native context ends with the engine's message after
        // all properties are copied.
        nativeSoapCtx.setMessage(soapMessage);
    }
    
    /**
	 * Creates a WSMMessageContext from the native SOAPMessageContext.
	 * 
	 * @param nativeSoapCtx
	 * @param stage
	 * @return wsmMessageCtx
	 * @throws WSMException
	 */
    private WSMMessageContext createWsmMessageContext(SOAPMessageContext nativeSoapCtx,
                                        IMessageContext.STAGE stage
                                        
                                        )
                throws WSMException {
        // Properties are copied before the SOAP message is attached, so property setup cannot see
        // or replace the message.
        WSMMessageContext wsmMessageCtx = new WSMMessageContext();
        SOAPMessage soapMessage = nativeSoapCtx.getMessage();
        setProperties(nativeSoapCtx,wsmMessageCtx,stage);
        wsmMessageCtx.setSOAPMessage(soapMessage);
        if (TRACE.isLoggable(Level.FINEST)) {
            TRACE.log(Level.FINEST, "WSMAgentHook : WSMMessageContext created successfully.");
        }
        return wsmMessageCtx;
    }

    /**
     * Returns an empty string when the context is valid, otherwise the concatenated names of the
     * missing fields. A null resource pattern returns at once with only that name. Blank strings
     * count as missing, and application, domain, server and module fields are checked only in a
     * J2EE environment.
     */
    public String validateWSMInializationContextWLS(WSMInitializationContext wsmInitializationCtx) {
		StringBuffer validationErrors = new StringBuffer();
		
		ResourcePattern resourcePattern = wsmInitializationCtx.getResourcePattern();
		if (null == resourcePattern) {
			validationErrors.append(RESOURCE_PATTERN);
			// return from here, other NPE check are not required
			return validationErrors.toString();
		}
		
		if (null == wsmInitializationCtx.getServiceQName()) {
			validationErrors.append(SERVICE_QNAME);
		}

		if (null == (wsmInitializationCtx.getPortName())
													||
			wsmInitializationCtx.getPortName().trim().isEmpty()) {
			validationErrors.append(PORT_NAME);
		}
		
		if (null == (wsmInitializationCtx.getType())
				||
				wsmInitializationCtx.getType().trim().isEmpty()) {
			validationErrors.append(SUBJECT_TYPE);
		}
		
		if(AppServerUtil.isJ2EE()){
	
			if (null == (wsmInitializationCtx.getApplicationName())
										||
										wsmInitializationCtx.getApplicationName().trim().isEmpty()) {
				validationErrors.append(APPLICATION_NAME);
			}
			if (null == (wsmInitializationCtx.getDomainName())
												||
												wsmInitializationCtx.getDomainName().trim().isEmpty()) {
				validationErrors.append(DOMAIN_NAME);
			}
			if (null == (wsmInitializationCtx.getServerName())
					||
					wsmInitializationCtx.getServerName().trim().isEmpty()) {
				validationErrors.append(SERVER_NAME);
			}
			if (null == (wsmInitializationCtx.getModuleName())
					||
					wsmInitializationCtx.getModuleName().trim().isEmpty()) {
				validationErrors.append(MODULE_NAME);
			}
			if (null == (wsmInitializationCtx.getModuleType())
					||
					wsmInitializationCtx.getModuleType().trim().isEmpty()) {
				validationErrors.append(MODULE_TYPE);
			}	
		}
		
		return validationErrors.toString();
	}
    
    /**
     * Builds a node path and a term map from the context. For example, domain d1, server s1,
     * application A, module type WEB, module m, service agent, service local part S and port P
     * give "/d1/s1/A/WEBs/m/WLSWEBSERVICEs/S/PORTs/P". The monitoring noun for each successive
     * prefix is created only when a monitoring instance is available.
     */
    private ResourcePattern createWLSEndPointNoun(WSMInitializationContext wsmInitializationCtx) throws WSMException {
    	
    	IMonitoringSupport dmsSupport = null;
    	try {
			// A MonitorException is rethrown as a WSMException, which init passes to
			// handleException.
			dmsSupport = new ServiceSupportFactory().getDMSSupportInstance();
		} catch (MonitorException e) {
			throw new WSMException(e);
		}
    	
	    Map<String, String> resourcePatternTerms = new HashMap<String, String>();
	    resourcePatternTerms.put(ResourcePattern.Term.DOMAIN.toString(), wsmInitializationCtx.getDomainName());
	    resourcePatternTerms.put(ResourcePattern.Term.SERVER.toString(), wsmInitializationCtx.getServerName());
	    
	    
		// Domain and server form the fixed root of the path; the application, module and service
		// levels are appended below.
		StringBuffer topologyNodePath = new StringBuffer("/" + wsmInitializationCtx.getDomainName() + 
							"/" + 
							wsmInitializationCtx.getServerName());
	    
	    WLSDMSEndpointNameHelper dmsEndPointWLS = new WLSDMSEndpointNameHelper();
	    
	    //Create Application Node
	    topologyNodePath.append('/').append(wsmInitializationCtx.getApplicationName());
	    resourcePatternTerms.put(ResourcePattern.Term.APPLICATION.toString(), wsmInitializationCtx.getApplicationName());
	    if(null != dmsSupport) {
	    	dmsSupport.createDmsNounforWLS(topologyNodePath.toString(), 
	    								   dmsEndPointWLS.getApplicationNameNounType());
	    }
	    
	  //Create ModuleType Node
	    topologyNodePath.append("/").
	    				 append(wsmInitializationCtx.getModuleType()).append('s');
	    // The implementation term holds the raw module type, while the path segment appended above
	    // adds a trailing 's'.
	    resourcePatternTerms.put(ResourcePattern.Term.IMPLEMENTATION.toString(), wsmInitializationCtx.getModuleType());
	    if(null != dmsSupport) {
	    	dmsSupport.createDmsNounforWLS(topologyNodePath.toString(), 
	    								   dmsEndPointWLS.getModuleTypeNounType());
	    }
	    
	  //Create ModuleName node
	    topologyNodePath.append('/').append(wsmInitializationCtx.getModuleName());
	    resourcePatternTerms.put(ResourcePattern.Term.MODULE.toString(), wsmInitializationCtx.getModuleName());
	    if(null != dmsSupport) {
	    	dmsSupport.createDmsNounforWLS(topologyNodePath.toString(), 
	    								   dmsEndPointWLS.getModuleNameNounType());
	    }
	    
	    //Create web services node
	    IMessageContext.AgentTypeEnum  agentFunction = wsmInitializationCtx.getAgentType();
	    // An agent type that is neither client nor service adds no subject-type term and no web
	    // services segment.
	    if(agentFunction == IMessageContext.AgentTypeEnum.client) {
	    	resourcePatternTerms.put(ResourcePattern.Term.SUBJECT_TYPE.toString(), 
	    							ResourcePattern.SubjectType.WLS_REFERENCE.toString());
	    	topologyNodePath.append('/').append("WLSWEBSERVICECLIENTs");
	    } else if(agentFunction == IMessageContext.AgentTypeEnum.service){
	    	resourcePatternTerms.put(ResourcePattern.Term.SUBJECT_TYPE.toString(), 
	    							ResourcePattern.SubjectType.WLS_SERVICE.toString());
	    	topologyNodePath.append('/').append("WLSWEBSERVICEs");
	    }
	    if(null != dmsSupport) {
	    	dmsSupport.createDmsNounforWLS(topologyNodePath.toString(), 
	    								   dmsEndPointWLS.getWebservicesNounType());
	    }
	    
	    //Create Service QName Node
	    topologyNodePath.append('/').append(wsmInitializationCtx.getServiceQName().getLocalPart());
	    // The service QName local part is stored as the reference term for clients and as the
	    // service term for services.
	    if(agentFunction == IMessageContext.AgentTypeEnum.client) {
	    	resourcePatternTerms.put(ResourcePattern.Term.REFERENCE.toString(), 
	    							wsmInitializationCtx.getServiceQName().getLocalPart());
	    }
	    else if(agentFunction == IMessageContext.AgentTypeEnum.service){
	    	resourcePatternTerms.put(ResourcePattern.Term.SERVICE.toString(), 
	    							wsmInitializationCtx.getServiceQName().getLocalPart());
	    }
	    if(null != dmsSupport) {
	    	dmsSupport.createDmsNounforWLS(topologyNodePath.toString(), 
	    								   dmsEndPointWLS.getServiceNameNounType());
	    }
	    
	    //Create PORTs node
	    topologyNodePath.append("/PORTs");
	    // The PORTs level appears only in the monitoring path and adds no resource pattern term.
	    if(null != dmsSupport) {
	    	dmsSupport.createDmsNounforWLS(topologyNodePath.toString(), 
			    				dmsEndPointWLS.getPortsNounType());
	    }
	    
	  //Create policy subject by port name
	    topologyNodePath.append("/").append(wsmInitializationCtx.getPortName());
	    resourcePatternTerms.put(ResourcePattern.Term.PORT.toString(), wsmInitializationCtx.getPortName());
	    if(null != dmsSupport) {
	    	dmsSupport.createDmsNounforWLS(topologyNodePath.toString(), 
		    							dmsEndPointWLS.getPortNameNounType());
	    }
	    
	    // The full path down to the port name becomes the context's topology root.
	    wsmInitializationCtx.setTopologyRoot(topologyNodePath.toString());
	    return new ResourcePattern(resourcePatternTerms);
	    
    }
    
    /*
     * Sets the HTTP response code (401, 400 or 403) from the agent pivot and copies it to the native context.
     */
	 private void populateMsgContextWithHttpStatusCode(SOAPMessageContext nativeSoapCtx, WSMMessageContext wsmMessageContext){
		 // Only three pivot values set a response code: http401_challenge maps to 401,
		 // http400_badrequest to 400 and http403_forbidden to 403. A null or any other pivot
		 // leaves both contexts unchanged.
		 Object pivot = wsmMessageContext.getProperty("agent.pivot");
		 if(pivot != null){
		 if (pivot.equals("agent.pivot.http401_challenge")) {
		     wsmMessageContext.setProperty("javax.xml.ws.http.response.code", "401");		     
			WLSPropertyUtils.setWsmPropertiesToNative(nativeSoapCtx, wsmMessageContext);
		 } 
		   else if(pivot.equals("agent.pivot.http400_badrequest")){
			   wsmMessageContext.setProperty("javax.xml.ws.http.response.code", "400");	   
			   WLSPropertyUtils.setWsmPropertiesToNative(nativeSoapCtx, wsmMessageContext);
		   }
		   else if(pivot.equals("agent.pivot.http403_forbidden")){
			   wsmMessageContext.setProperty("javax.xml.ws.http.response.code", "403");
			   WLSPropertyUtils.setWsmPropertiesToNative(nativeSoapCtx, wsmMessageContext);
		   }
	 }
	 }    
   
    }
