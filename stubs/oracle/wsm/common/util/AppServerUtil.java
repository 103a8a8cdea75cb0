// Stand-in for the agent library's platform check: the code runs inside the server when the
// "weblogic.Name" system property names the server.
package oracle.wsm.common.util;

public class AppServerUtil {

    public static boolean isJ2EE() {
        return System.getProperty("weblogic.Name") != null;
    }
}
