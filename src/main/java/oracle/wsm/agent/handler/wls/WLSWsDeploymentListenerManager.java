/*
 * Tracks which applications registered policy resource patterns, and when one is undeployed from
 * the domain it undeploys each of its patterns through the policy access point.
 * registerApplication creates one instance lazily. Its constructor registers a JMX listener on the
 * domain MBean, which is found through the current server MBean's Parent attribute. The filter and
 * listener react only to AppDeployments changes that shrink the list. They find the removed
 * application name, call undeployApplication for each pattern mapped to it, and then drop that
 * mapping. Registering threads and the notification thread share both collections, which is why
 * they are concurrent.
 */
package oracle.wsm.agent.handler.wls;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import oracle.as.jmx.framework.PlatformSupport;
import oracle.as.jmx.framework.PortableMBeanFactory;
import oracle.wsm.config.ConfigurationManager;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policyaccess.PolicyAccessPoint;
import oracle.wsm.policymanager.accessor.IRepositoryAccessor;

public class WLSWsDeploymentListenerManager {
    private static final String DOMAIN = "Domain";
    private static final String TYPE = "Type";
    private final static String CLASSNAME =
        WLSWsDeploymentListenerManager.class.getName();
    private final static Logger TRACE = Logger.getLogger(CLASSNAME);
    /**
     * This is the single instance, read and assigned only inside the class-level lock of
     * registerApplication.
     */
    private static WLSWsDeploymentListenerManager wlsWsAdapter = null;
    private NotificationListener appListener = null;
    private NotificationFilter listenerFilter = null;
    private ObjectName domainMbeanName = null;
    private String serverName = null;
    /**
     * Holds the names of registered applications. A name is added even when its pattern was
     * already claimed by another application.
     */
    private Set<String> deployedApplications =
        ConcurrentHashMap.newKeySet();
    /**
     * Maps each resource pattern to the first application that registered it. Later registrations
     * never overwrite an entry. The notification listener removes entries.
     */
    Map<String, String> mapResourcePattern =
        new ConcurrentHashMap<String, String>();

    /**
     * Relies on m_pmbf, which the static initializer creates when the class loads.
     */
    private MBeanServer getMBeanServer() throws Exception {
        return m_pmbf.getMBeanServer();
    }

    /**
     * Creates the single instance lazily, which registers the JMX listener. Synchronized so that
     * concurrent registrations share one instance and one listener.
     */
    public static synchronized boolean registerApplication(String resourcePortPattern,
                                              String appName) throws Exception {
        if (wlsWsAdapter == null) {
            wlsWsAdapter = new WLSWsDeploymentListenerManager();
        }
        return wlsWsAdapter.addApplicationToRegisteredList(resourcePortPattern,
                                                           appName);
    }

    /**
     * Returns true only for the first registration of a pattern. If A registers P, the result is
     * true. If B then registers P, the result is false, B is still added to deployedApplications,
     * and P stays mapped to A, so undeploying B undeploys nothing for P. The check and the put are
     * not atomic, but registerApplication's lock serializes them.
     */
    private boolean addApplicationToRegisteredList(String resourcePortPattern,
                                                   String appName) {
        if (mapResourcePattern.get(resourcePortPattern) != null) {
            deployedApplications.add(appName);
            return false;
        }
        mapResourcePattern.put(resourcePortPattern,
                               appName);
        deployedApplications.add(appName);
        return true;
    }

    /**
     * Builds the server MBean name from the platform server name and reads that MBean's Parent. It
     * queries the MBean names matching the parent and uses the parent as the listener target only
     * if the first match has Type "Domain". The filter is checked before the listener receives
     * anything.
     */
    private void registerListener() throws Exception {
        MBeanServer mBeanServer = getMBeanServer();
        PlatformSupport platformSupport =
            PortableMBeanFactory.getEnvironmentPlatformSupport();
        if (platformSupport != null) {
            serverName = platformSupport.getServerName();
            String serverMbeanName =
                String.format("com.bea:Name=%s,Type=Server", serverName);
            ObjectName parent =
                (ObjectName)mBeanServer.getAttribute(new ObjectName(serverMbeanName),
                                                     "Parent");
            Set<ObjectName> names = mBeanServer.queryNames(parent,
                                                           null);
            // Only the first name returned by the query is examined.
            ObjectName domain = names.iterator().next();
            String type = (String)mBeanServer.getAttribute(domain,
                                                           TYPE);
            if (DOMAIN.equals(type)) {
                domainMbeanName = parent;
            }
        }
        // These are inner classes, not static ones, so they can read this instance's collections.
        appListener = new ApplicationNotificationListener();
        listenerFilter = new ApplicationNotificationFilter();
        mBeanServer.addNotificationListener(domainMbeanName,
                                            appListener,
                                            listenerFilter,
                                            null);
    }

    // Private and parameterless to disallow programmatic
    // creation of multiple instances (singleton pattern)
    private WLSWsDeploymentListenerManager() throws Exception {
        registerListener();
    }

    // Inner class that implements the listener.
    class ApplicationNotificationListener implements
                                         NotificationListener {

        private final static String NAME = "Name";

        /**
         * Assumes both attribute values are ObjectName arrays. Each application name comes from
         * the ObjectName's "Name" key property.
         */
        public void handleNotification(Notification notification,

                                       Object handback) {
            if (TRACE.isLoggable(Level.FINEST)) {

                TRACE.finest("WLSWsDeploymentListenerManager : Inside handleNotification:");
            }
            if (notification instanceof AttributeChangeNotification) {

                AttributeChangeNotification mn =
                    (AttributeChangeNotification)notification;
                ObjectName[] oldval =
                    (ObjectName[])mn.getOldValue();
                ObjectName[] newval =
                    (ObjectName[])mn.getNewValue();
                String applicationUndeployed = null;
                Set<String> newValApps =
                    new HashSet<String>();
                Set<String> oldValApps =
                    new HashSet<String>();
                // Changes where the list stays the same length or grows are ignored.
                if (oldval.length > newval.length) {
                    for (int j = 0; j < newval.length; j++) {
                        String keyProperty = newval[j].getKeyProperty(NAME);
                        newValApps.add(keyProperty);
                    }
                    // The loop stops at the first old name missing from the new list. With old A,
                    // B, C and new A, it picks B.
                    for (int i = 0; i < oldval.length; i++) {
                        String keyProperty = oldval[i].getKeyProperty(NAME);
                        oldValApps.add(keyProperty);
                        if (!newValApps.contains(keyProperty)) {
                            applicationUndeployed = keyProperty;
                            break;
                        }
                    }
                    // Applications that never registered through this class are ignored.
                    if (null != applicationUndeployed &&
                        deployedApplications.contains(applicationUndeployed)) {
                        final ConfigurationManager configInstance =
                            ConfigurationManager.getInstance();
                        if (TRACE.isLoggable(Level.FINEST)) {

                            TRACE.finest("WLSWsDeploymentListenerManager : Removing application:" +
                                         applicationUndeployed);
                        }
                        // The application is removed before its patterns are processed.
                        deployedApplications.remove(applicationUndeployed);
                        // copy of the keys, since entries are removed while iterating
                        final Set<String> resourcePatternKeySet =
                            new HashSet<String>(mapResourcePattern.keySet());
                        for (final String resourcePatternPort :
                             resourcePatternKeySet) {
                            if (applicationUndeployed.equals(mapResourcePattern.get(resourcePatternPort))) {
                                // The repository accessor for the pattern is obtained inside a
                                // privileged block, so the listener thread's own permissions are
                                // not what is checked.
                                final PolicyAccessPoint policyAccessPoint =
                                    new PolicyAccessPoint(AccessController.doPrivileged(new PrivilegedAction<IRepositoryAccessor>() {
                                                   @Override
                                                   public IRepositoryAccessor run() {
                                                       return configInstance.getRepositoryAccessor(new ResourcePattern(resourcePatternPort));
                                                   }
                                               }));
                                if (TRACE.isLoggable(Level.FINEST)) {

                                    TRACE.finest("WLSWsDeploymentListenerManager : Removing usage statistics for resource pattern:" +
                                                 resourcePatternPort);
                                }
                                AccessController.doPrivileged(new PrivilegedAction<Object>() {
                                    @Override
                                    public Object run() {
                                        policyAccessPoint.undeployApplication(resourcePatternPort);
                                        return null;
                                    }
                                });
                                // The mapping is removed only after undeployApplication returns,
                                // so if that call throws, the entry stays.
                                mapResourcePattern.remove(resourcePatternPort);
                            }
                        }
                    }
                } else {
                    return;
                }
            }

        }

    }
    /**
     * The MBean server calls this filter before the listener and lets through only shrinking
     * AppDeployments changes.
     */
    class ApplicationNotificationFilter implements
                                          NotificationFilter {
        private static final String APP_DEPLOYMENTS =
            "AppDeployments";
        private static final long serialVersionUID =
            1L;

        public boolean isNotificationEnabled(Notification n) {
            if (n instanceof AttributeChangeNotification) {
                AttributeChangeNotification acn =
                    (AttributeChangeNotification)n;
                String aname = acn.getAttributeName();
                if (APP_DEPLOYMENTS.equals(aname)) {
                    ObjectName[] oldval =
                        (ObjectName[])acn.getOldValue();
                    ObjectName[] newval =
                        (ObjectName[])acn.getNewValue();
                    TRACE.log(Level.FINE,
                              "Old values are" + oldval);
                    TRACE.log(Level.FINE,
                              "New values are" + newval);
                    // This is the same length check the listener makes again before looking for
                    // the removed name.
                    if (oldval.length > newval.length) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    /**
     * Created once when the class loads. If construction fails, the stack trace is printed and the
     * field stays null.
     */
    private static final PortableMBeanFactory m_pmbf;

    static {
        PortableMBeanFactory instance = null;
        try {
            instance = new PortableMBeanFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        m_pmbf = instance;
    }
}
