// Stand-in for the JMX framework's view of the platform this code runs on.
package oracle.as.jmx.framework;

public interface PlatformSupport {
    String getServerName();
}
