// The example: plays the host server's part for the real WSMAgentHook, with the stand-ins in
// stubs/, and prints what comes back at each step. Its builders are the host's: they make the
// handler config, the messages and the message contexts that the host would hand over.
package wsmhost;

import java.io.ByteArrayInputStream;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;
import javax.servlet.ServletContext;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import oracle.wsm.agent.handler.wls.WSMAgentHook;
import oracle.wsm.config.ConfigurationManager;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.accessor.IRepositoryAccessor;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import weblogic.management.HostDomain;
import weblogic.wsee.jaxws.framework.jaxrpc.SOAPMessageContext;
import weblogic.wsee.jaxws.framework.policy.PolicyReference;
import weblogic.wsee.jaxws.framework.policy.PolicySubjectBinding;
import weblogic.wsee.jaxws.framework.policy.PolicySubjectMetadata;

public class ExampleHost {
    /**
     * WS-Security extension namespace; message adds a Security header element in it, and secured
     * checks in the test look for that element.
     */
    public static final String WSSE =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String NS = "urn:example:orders";
    public static final String DOMAIN = "exampleDomain";
    public static final String SERVER = "exampleServer";
    public static final String APP = "ordersApp";
    public static final String SERVLET = "OrdersServlet";
    /**
     * Key of a context property holding a Map; allProperties reads it back to see what the hook
     * gathered.
     */
    public static final String ALL_PROPERTIES = "oracle.wsm.all.properties";
    /**
     * Servlet context attribute key; the test reads its value as a Set of servlet names that init
     * adds to and destroy removes from.
     */
    public static final String DISABLE_BASIC_AUTH = "weblogic.servlet.security.disableBasicAuth";
    /**
     * Placed on service-side contexts under the end_point_address property; the test expects it
     * back as SERVICE_URL.
     */
    public static final String SERVICE_ADDRESS = "http://localhost:7001/orders/OrdersService";
    /**
     * Placed on client-side contexts under the endpoint.address property; the test expects it back
     * as SERVICE_URL too.
     */
    public static final String CLIENT_ADDRESS = "http://localhost:7001/stock/StockService";

    /** The host's resource pattern string of the application's service or client endpoint. */
    public static String pattern(String app, boolean service) {
        // Only the application name varies; domain, server, module and port are fixed.
        // pattern("ordersApp", true) gives
        // DOMAIN=exampleDomain;SERVER=exampleServer;APPLICATION=ordersApp;IMPLEMENTATION=WEBAPP;MODULE=orders-web;SUBJECT_TYPE=WLS_SERVICE;SERVICE=OrdersService;PORT=OrdersPort,
        // and the client form uses WLS_REFERENCE and a REFERENCE term instead.
        return "DOMAIN=" + DOMAIN + ";SERVER=" + SERVER + ";APPLICATION=" + app
            + ";IMPLEMENTATION=WEBAPP;MODULE=orders-web;SUBJECT_TYPE="
            + (service ? "WLS_SERVICE;SERVICE=OrdersService" : "WLS_REFERENCE;REFERENCE=OrdersService")
            + ";PORT=OrdersPort";
    }

    /** The handler config that the host builds for a service or client endpoint. */
    public static HandlerInfo endpoint(boolean service, String resourcePattern,
                                       ServletContext servletContext, String... policyURIs) {
        // The servlet context may be null, as it is for the client endpoint in main, and is stored
        // as given.
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("servlet.context", servletContext);
        config.put("servlet.name", SERVLET);
        // Only one of the two side flags is ever put, which marks the endpoint as service or
        // client.
        config.put(service ? "weblogic.wsee.jaxws.owsm.Server" : "weblogic.wsee.jaxws.owsm.Client", true);
        // One PolicyReference per URI, in the given order; blank URIs such as " " are kept here.
        PolicyReference[] references = new PolicyReference[policyURIs.length];
        for (int i = 0; i < policyURIs.length; i++) {
            references[i] = new PolicyReference(policyURIs[i]);
        }
        // The binding pairs the references with metadata naming the port QName, the service and
        // the resource pattern string, so a caller can pass an incomplete pattern to test init's
        // checks.
        config.put("weblogic.wsee.jaxws.framework.policy.PolicySubjectBinding",
                   new PolicySubjectBinding(Arrays.asList(references), new PolicySubjectMetadata(
                       new QName(NS, "OrdersPort"), "OrdersService", resourcePattern)));
        // No header QNames are declared in the HandlerInfo; the header list is asked of the hook
        // itself through getHeaders.
        return new HandlerInfo(WSMAgentHook.class, config, null);
    }

    /** A placeOrder request, with or without a wsse:Security header. */
    public static SOAPMessage message(boolean secured) throws SOAPException {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        if (secured) {
            message.getSOAPHeader().addHeaderElement(new QName(WSSE, "Security", "wsse"));
        } else {
            // The unsecured form removes the header element entirely rather than leaving it empty,
            // so reading the header later gives null.
            message.getSOAPHeader().detachNode();
        }
        message.getSOAPBody().addBodyElement(new QName(NS, "placeOrder", "o")).addTextNode("42");
        // saveChanges is needed so that the added elements are written into the message before it
        // is handed on.
        message.saveChanges();
        return message;
    }

    /** A message whose content is not XML, so it cannot be read. */
    public static SOAPMessage unreadableMessage() throws Exception {
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", "text/xml");
        // Creating the message succeeds, as the tests rely on; the plain text body only fails once
        // the SOAP envelope is read during handling.
        return MessageFactory.newInstance().createMessage(headers,
            new ByteArrayInputStream("this is not a SOAP envelope".getBytes("UTF-8")));
    }

    /** The host's message context of one call to OrdersService, on the service or client side. */
    public static SOAPMessageContext exchange(SOAPMessage message, boolean service) {
        // Every context names the same service, port and placeOrder operation, whichever side it
        // is for.
        SOAPMessageContext context = new SOAPMessageContext(message, new SOAPMessageContext.Dispatcher(
            new QName(NS, "OrdersService"), new QName(NS, "OrdersPort"), new QName(NS, "placeOrder")));
        if (service) {
            // The service side gets its endpoint address and a mock POST request to /orders as the
            // servlet request.
            context.setProperty("weblogic.wsee.connection.end_point_address", SERVICE_ADDRESS);
            context.setProperty("javax.xml.ws.servlet.request", new MockHttpServletRequest("POST", "/orders"));
        } else {
            context.setProperty("javax.xml.rpc.service.endpoint.address", CLIENT_ADDRESS);
            // The client side gets its address plus an invoke properties map; its one entry is
            // what the client test looks for in the gathered properties.
            Map<String, Object> invokeProperties = new HashMap<String, Object>();
            invokeProperties.put("example.invoke.timeout", "30");
            context.setProperty("weblogic.wsee.invoke_properties", invokeProperties);
        }
        context.setProperty("weblogic.wsee.application_id", APP);
        // Both sides carry a username and password, which the service test expects to be removed
        // after a successful request.
        context.setProperty("javax.xml.ws.security.auth.username", "alice");
        context.setProperty("javax.xml.ws.security.auth.password", "secret");
        return context;
    }

    public static Map<?, ?> allProperties(SOAPMessageContext context) {
        // Gives null when the property was never set.
        return (Map<?, ?>) context.getProperty(ALL_PROPERTIES);
    }

    public static void main(String[] args) throws Exception {
        // Must be set before any hook is created; the value matches the SERVER term of every
        // pattern.
        System.setProperty("weblogic.Name", SERVER);
        HostDomain.Domain domain = HostDomain.start(DOMAIN);
        // The application is deployed before init so that the undeploy in step 9 concerns a
        // registered application.
        domain.deploy(APP);
        MockServletContext servletContext = new MockServletContext();
        WSMAgentHook service = new WSMAgentHook();
        // The second URI is blank, so this init covers how blank policy entries are handled.
        service.init(endpoint(true, pattern(APP, true), servletContext, "policy:example/username_token", " "));
        System.out.println("1. init: " + DISABLE_BASIC_AUTH + " = " + servletContext.getAttribute(DISABLE_BASIC_AUTH));

        System.out.println("2. getHeaders: " + Arrays.toString(service.getHeaders()));

        Subject caller = new Subject();
        caller.getPrincipals().add(new X500Principal("CN=alice"));
        SOAPMessageContext accepted = exchange(message(true), true);
        // Runs inside Subject.doAs so that the caller's Subject is present during the request;
        // without it the test expects a generic fault.
        boolean result = Subject.doAs(caller, (PrivilegedAction<Boolean>) () -> service.handleRequest(accepted));
        System.out.println("3. handleRequest: " + result
            + "\n   weblogic.wsee.owsm.subject = " + Arrays.toString(((Subject) accepted.getProperty("weblogic.wsee.owsm.subject")).getPrincipals().toArray())
            + "\n   oracle.wsm.agent = " + accepted.getProperty("oracle.wsm.agent")
            + "\n   credentials left = " + accepted.containsProperty("javax.xml.ws.security.auth.password")
            + "\n   " + ALL_PROPERTIES + " = " + allProperties(accepted));

        // Built without wsse:Security, so this request takes the refused path, which the test
        // expects to yield false and a 401 code.
        SOAPMessageContext challenged = exchange(message(false), true);
        System.out.println("4. handleRequest without wsse:Security: " + service.handleRequest(challenged)
            + ", javax.xml.ws.http.response.code = " + allProperties(challenged).get("javax.xml.ws.http.response.code"));

        // The accepted context is reused for the response, now with an unsecured message, so step
        // 5 shows what is carried from the request stage.
        accepted.setMessage(message(false));
        System.out.println("5. handleResponse: " + service.handleResponse(accepted)
            + ", carried forward oracle.wsm.agent = " + allProperties(accepted).get("oracle.wsm.agent"));
        System.out.println("   handleFault: " + service.handleFault(challenged)
            + ", carried forward agent.pivot = " + allProperties(challenged).get("agent.pivot"));

        // Only SOAPFaultException is caught; any other failure ends main.
        try {
            service.handleRequest(exchange(unreadableMessage(), true));
        } catch (SOAPFaultException e) {
            System.out.println("6. unreadable message: SOAPFaultException " + e.getFaultCode() + ": " + e.getFaultString());
        }

        WSMAgentHook client = new WSMAgentHook();
        // The client endpoint gets no servlet context.
        client.init(endpoint(false, pattern(APP, false), null, "policy:example/username_token"));
        SOAPMessageContext outgoing = exchange(message(false), false);
        System.out.println("7. client handleRequest: " + client.handleRequest(outgoing)
            + ", SERVICE_URL = " + allProperties(outgoing).get("SERVICE_URL")
            + ", invoke property = " + allProperties(outgoing).get("example.invoke.timeout")
            + ", outgoing wsse:Security = "
            + outgoing.getMessage().getSOAPHeader().getChildElements(new QName(WSSE, "Security")).hasNext());

        try {
            // Only two terms and no policies, so init is expected to reject the endpoint with a
            // JAXRPCException.
            new WSMAgentHook().init(endpoint(true, "DOMAIN=" + DOMAIN + ";SERVER=" + SERVER, servletContext));
        } catch (JAXRPCException e) {
            System.out.println("8. init with missing terms: JAXRPCException " + e.getMessage());
        }

        // Passing the pattern through ResourcePattern gives the form under which usage was
        // recorded, so the lookup keys match.
        String servicePattern = new ResourcePattern(pattern(APP, true)).getResourcePattern();
        IRepositoryAccessor usage = ConfigurationManager.getInstance()
            .getRepositoryAccessor(new ResourcePattern(servicePattern));
        System.out.println("9. policy usage before undeploy: " + usage.getUsage(servicePattern));
        // Usage is printed before and after, so the difference shows the undeploy removing this
        // application's policy usage.
        domain.undeploy(APP);
        System.out.println("   policy usage after undeploy: " + usage.getUsage(servicePattern));

        // Printed last so the attribute shows what destroy left behind.
        service.destroy();
        System.out.println("10. destroy: " + DISABLE_BASIC_AUTH + " = " + servletContext.getAttribute(DISABLE_BASIC_AUTH));
    }
}
