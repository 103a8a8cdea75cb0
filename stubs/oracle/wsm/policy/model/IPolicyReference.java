// Stand-in for the agent library's reference to a policy by its URI.
package oracle.wsm.policy.model;

public interface IPolicyReference {
    String getURI();
}
