// Stand-in for the JMX framework's MBean factory: the platform MBean server, and the platform
// support of the server named by the "weblogic.Name" system property (null outside a server).
package oracle.as.jmx.framework;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

public class PortableMBeanFactory {

    public MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    public static PlatformSupport getEnvironmentPlatformSupport() {
        final String serverName = System.getProperty("weblogic.Name");
        return serverName == null ? null : () -> serverName;
    }
}
