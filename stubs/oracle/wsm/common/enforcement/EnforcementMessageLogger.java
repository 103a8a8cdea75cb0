// Stand-in for the agent library's enforcement message logger. The method names are spelled as
// the handler calls them.
package oracle.wsm.common.enforcement;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EnforcementMessageLogger {
    private static final Logger LOGGER = Logger.getLogger(EnforcementMessageLogger.class.getName());

    public static void severeWLSAgentInitPropsFaied(String failedFields) {
        LOGGER.severe("The agent's initialization properties are missing or blank: " + failedFields);
    }

    public static void severeFailedToRetrieveWLSSubject(Exception e, boolean isClient) {
        LOGGER.log(Level.SEVERE, "The server subject could not be retrieved (client: " + isClient + ")", e);
    }
}
