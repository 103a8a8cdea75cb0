// Stand-in for the agent library's monitoring support.
package oracle.wsm.common.platformsupport.services;

public interface IMonitoringSupport {
    void createDmsNounforWLS(String path, String nounType);
}
