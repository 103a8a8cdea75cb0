/*
 * Drives WSMAgentHook through its whole life as a host would, using ExampleHost's builders for
 * configs, messages and contexts. The server name and a deployed ordersApp are set up once for the
 * class, and each test then gets a fresh servlet context and a fresh service hook initialised with
 * one policy, so per-context attributes never leak between tests. Each test covers one stage:
 * init, headers, service and client requests, response and fault, destroy, undeploy, and the
 * failure paths. The expected values are read back from the message context, from the map under
 * ALL_PROPERTIES, or from the servlet context.
 */
package oracle.wsm.agent.handler.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wsmhost.ExampleHost.*;

import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.soap.SOAPFaultException;

import oracle.wsm.config.ConfigurationManager;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.accessor.IRepositoryAccessor;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

import weblogic.management.HostDomain;
import weblogic.wsee.jaxws.framework.jaxrpc.SOAPMessageContext;

/** Goes through WSMAgentHook as the host calls it, with ExampleHost and the stand-ins as the host. */
public class WSMAgentHookTest {
    /**
     * Expected topology root, built from the pattern terms in order: domain, server, application,
     * then the WEBAPP implementation with an "s" suffix, the module, WLSWEBSERVICEs, the service,
     * PORTs and the port. For ordersApp this gives
     * /exampleDomain/exampleServer/ordersApp/WEBAPPs/orders-web/WLSWEBSERVICEs/OrdersService/PORTs/OrdersPort.
     */
    private static final String TOPOLOGY_ROOT =
        "/" + DOMAIN + "/" + SERVER + "/" + APP + "/WEBAPPs/orders-web/WLSWEBSERVICEs/OrdersService/PORTs/OrdersPort";
    private static final String POLICY = "policy:example/username_token";

    /**
     * Both fields are replaced before every test, so a test that calls destroy cannot affect the
     * next one.
     */
    private MockServletContext servletContext;
    private WSMAgentHook service;

    @BeforeClass
    public static void startHost() throws Exception {
        // The server name has to be set before any hook is created; it matches the SERVER term in
        // every pattern the tests build.
        System.setProperty("weblogic.Name", SERVER);
        HostDomain.start(DOMAIN).deploy(APP);
    }

    @Before
    public void initService() {
        servletContext = new MockServletContext();
        service = new WSMAgentHook();
        service.init(endpoint(true, pattern(APP, true), servletContext, POLICY));
    }

    /**
     * Null if the attribute was never set; tests rely on init having stored a Set of servlet
     * names.
     */
    private Set<?> disabledBasicAuth() {
        return (Set<?>) servletContext.getAttribute(DISABLE_BASIC_AUTH);
    }

    /**
     * True when the outgoing header holds at least one wsse:Security element; it only checks for
     * presence, not content.
     */
    private static boolean secured(SOAPMessageContext context) throws Exception {
        return context.getMessage().getSOAPHeader().getChildElements(new QName(WSSE, "Security")).hasNext();
    }

    @Test
    public void initOfAServiceDisablesBasicAuthAndBuildsTheTopologyRoot() throws Exception {
        // Init of a service endpoint is expected to leave exactly the one servlet name in the set.
        assertEquals(Collections.singleton(SERVLET), disabledBasicAuth());
        SOAPMessageContext context = exchange(message(false), true);
        // The request carries no wsse:Security header, so its boolean result is ignored here; the
        // topology root must be set either way.
        service.handleRequest(context);
        assertEquals(TOPOLOGY_ROOT, context.getProperty("oracle.wsm.agent"));
    }

    @Test
    public void getHeadersNamesTheSecurityHeader() {
        assertEquals(Arrays.asList(new QName(WSSE, "Security")), Arrays.asList(service.getHeaders()));
    }

    @Test
    public void serviceRequestPublishesTheSubjectAndDropsTheCredentials() throws Exception {
        Subject caller = new Subject();
        caller.getPrincipals().add(new X500Principal("CN=alice"));
        SOAPMessageContext context = exchange(message(true), true);
        // The call runs inside Subject.doAs so that the caller's Subject is on the access control
        // context during handleRequest.
        assertTrue(Subject.doAs(caller, (PrivilegedAction<Boolean>) () -> service.handleRequest(context)));
        assertEquals(caller.getPrincipals(), ((Subject) context.getProperty("weblogic.wsee.owsm.subject")).getPrincipals());
        // Once the request succeeds, neither the username nor the password is expected to remain
        // on the context.
        assertFalse(context.containsProperty("javax.xml.ws.security.auth.username"));
        assertFalse(context.containsProperty("javax.xml.ws.security.auth.password"));
        assertEquals(SERVICE_ADDRESS, allProperties(context).get("SERVICE_URL"));
        // The binding id joins the service namespace with the service and port names:
        // urn:example:orders#wsdl.endpoint(OrdersService/OrdersPort).
        assertEquals(NS + "#wsdl.endpoint(OrdersService/OrdersPort)",
                     allProperties(context).get("oracle.integration.platform.bndingID"));
    }

    @Test
    public void clientRequestStartsFromTheInvokePropertiesAndAddsTheSecurityHeader() throws Exception {
        WSMAgentHook client = new WSMAgentHook();
        client.init(endpoint(false, pattern(APP, false), null, POLICY));
        SOAPMessageContext context = exchange(message(false), false);
        assertTrue(client.handleRequest(context));
        // This value only exists in the invoke properties map that exchange builds for the client
        // side, so seeing it here shows the map was copied in.
        assertEquals("30", allProperties(context).get("example.invoke.timeout"));
        assertEquals(CLIENT_ADDRESS, allProperties(context).get("SERVICE_URL"));
        assertTrue(secured(context));
    }

    @Test
    public void responseAndFaultCarryTheRequestPropertiesForward() throws Exception {
        SOAPMessageContext context = exchange(message(false), true);
        // A service request without wsse:Security is refused with false, and the HTTP code is
        // recorded as the string "401", not an int.
        assertFalse(service.handleRequest(context));
        assertEquals("401", allProperties(context).get("javax.xml.ws.http.response.code"));
        // The same context is reused so that response and fault see what the request stage left
        // behind.
        assertTrue(service.handleResponse(context));
        assertEquals(TOPOLOGY_ROOT, allProperties(context).get("oracle.wsm.agent"));
        assertTrue(service.handleFault(context));
        assertEquals("agent.pivot.http401_challenge", allProperties(context).get("agent.pivot"));
    }

    @Test
    public void destroyRemovesTheServletFromTheDisableBasicAuthSet() {
        service.destroy();
        // After destroy the set still exists but no longer names the servlet.
        assertTrue(disabledBasicAuth().isEmpty());
    }

    /** Only the undeploy of a registered application removes usage; "policy:" is cut, blanks skipped. */
    @Test
    public void undeployOfARegisteredApplicationRemovesItsPolicyUsage() throws Exception {
        // A second domain start and two extra deployments; otherApp exists only to show that
        // undeploying an unrelated application leaves billingApp's usage in place.
        HostDomain.Domain domain = HostDomain.start(DOMAIN);
        domain.deploy("billingApp");
        domain.deploy("otherApp");
        // The blank second URI is the case the test comment refers to, and it must not show up in
        // the recorded usage.
        new WSMAgentHook().init(endpoint(true, pattern("billingApp", true), servletContext, POLICY, " "));
        // The pattern is passed through ResourcePattern so that the key matches the form under
        // which usage was recorded.
        String billing = new ResourcePattern(pattern("billingApp", true)).getResourcePattern();
        IRepositoryAccessor usage =
            ConfigurationManager.getInstance().getRepositoryAccessor(new ResourcePattern(billing));
        domain.undeploy("otherApp");
        // Expected usage is the policy URI with its "policy:" prefix cut, and nothing for the
        // blank entry.
        assertEquals(Arrays.asList("example/username_token"), usage.getUsage(billing));
        domain.undeploy("billingApp");
        assertNull(usage.getUsage(billing));
    }

    @Test
    public void initIsRefusedWithoutConfigOrWithMissingFields() {
        try {
            // A null config must be refused outright.
            new WSMAgentHook().init(null);
            fail("init without config");
        } catch (JAXRPCException expected) {
        }
        try {
            // The pattern has no SUBJECT_TYPE term and a blank PORT term, so two fields are
            // missing.
            new WSMAgentHook().init(endpoint(true, "DOMAIN=" + DOMAIN + ";SERVER=" + SERVER
                + ";APPLICATION=" + APP + ";IMPLEMENTATION=WEBAPP;MODULE=m;PORT= ", servletContext));
            fail("init with missing fields");
        } catch (JAXRPCException expected) {
            // The message is expected to list the failed fields in the order port name then
            // subject type, each followed by a comma, inside brackets.
            assertTrue(expected.getMessage(), expected.getMessage().contains("[PortName,SubjectType,]"));
        }
    }

    @Test
    public void unreadableMessageFailsAsASoapFaultForAServiceAndAJaxRpcExceptionForAClient() throws Exception {
        try {
            service.handleRequest(exchange(unreadableMessage(), true));
            fail("service");
        } catch (SOAPFaultException expected) {
            // On the service side the unreadable message must reach the caller as a SOAP fault
            // with the Client fault code.
            assertEquals("Client", expected.getFaultCode().getLocalPart());
        }
        WSMAgentHook client = new WSMAgentHook();
        client.init(endpoint(false, pattern(APP, false), null, POLICY));
        try {
            client.handleRequest(exchange(unreadableMessage(), false));
            fail("client");
        } catch (JAXRPCException expected) {
            // On the client side the same failure is expected as a JAXRPCException that keeps the
            // underlying cause linked.
            assertNotNull(expected.getLinkedCause());
        }
    }

    @Test
    public void serviceRequestWithoutASubjectGivesTheGenericLocalizedFault() throws Exception {
        try {
            // Called without Subject.doAs, so no caller Subject is available during the request.
            service.handleRequest(exchange(message(true), true));
            fail("no subject");
        } catch (SOAPFaultException expected) {
            // The expected fault text is looked up in the enforcement bundle for the default
            // locale, the same lookup the hook is expected to make, so the test holds whatever the
            // bundle's wording is.
            assertEquals(ResourceBundle.getBundle("enforcement", Locale.getDefault()).getString("GenericFault"),
                         expected.getFaultString());
        }
    }
}
