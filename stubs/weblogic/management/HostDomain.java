// Stand-in for the host server's management MBeans on the platform MBean server: the server MBean
// com.bea:Name=<server>,Type=Server, whose attribute Parent names the domain MBean, and that domain
// MBean, which lists the deployed applications (AppDeployments) and sends an
// AttributeChangeNotification when the list changes. The host is not rebuilt here; the server name
// is the "weblogic.Name" system property.
package weblogic.management;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.AttributeChangeNotification;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

public class HostDomain {

    private static Domain domain;

    /** Registers the server and domain MBeans once per process and returns the domain. */
    public static synchronized Domain start(String domainName) throws JMException {
        if (domain == null) {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName domainMBean = new ObjectName("com.bea:Name=" + domainName + ",Type=Domain");
            Domain created = new Domain();
            server.registerMBean(created, domainMBean);
            server.registerMBean(new Server(domainMBean), new ObjectName(
                    "com.bea:Name=" + System.getProperty("weblogic.Name") + ",Type=Server"));
            domain = created;
        }
        return domain;
    }

    public interface ServerMBean {
        ObjectName getParent();
    }

    public static class Server implements ServerMBean {
        private final ObjectName parent;

        Server(ObjectName parent) {
            this.parent = parent;
        }

        public ObjectName getParent() {
            return parent;
        }
    }

    public interface DomainMBean {
        String getType();

        ObjectName[] getAppDeployments();
    }

    public static class Domain extends NotificationBroadcasterSupport implements DomainMBean {
        private final List<ObjectName> apps = new ArrayList<ObjectName>();
        private long sequence;

        public String getType() {
            return "Domain";
        }

        public synchronized ObjectName[] getAppDeployments() {
            return apps.toArray(new ObjectName[0]);
        }

        public void deploy(String appName) throws JMException {
            change(appName, true);
        }

        public void undeploy(String appName) throws JMException {
            change(appName, false);
        }

        private void change(String appName, boolean deploy) throws JMException {
            ObjectName app = new ObjectName("com.bea:Name=" + appName + ",Type=AppDeployment");
            ObjectName[] before;
            ObjectName[] after;
            synchronized (this) {
                before = getAppDeployments();
                if (deploy) {
                    apps.add(app);
                } else {
                    apps.remove(app);
                }
                after = getAppDeployments();
            }
            sendNotification(new AttributeChangeNotification(this, ++sequence,
                    System.currentTimeMillis(), "AppDeployments changed", "AppDeployments",
                    ObjectName[].class.getName(), before, after));
        }
    }
}
