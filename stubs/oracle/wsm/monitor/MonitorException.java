// Stand-in for the agent library's monitoring exception.
package oracle.wsm.monitor;

public class MonitorException extends Exception {
    private static final long serialVersionUID = 1L;
}
