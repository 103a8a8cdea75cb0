// Stand-in for the host server's security-policy handler type, which the host loads for an
// endpoint or a client. The host is not rebuilt here.
package weblogic.wsee.jaxws.owsm;

import javax.xml.rpc.handler.Handler;

public interface SecurityPolicyHandler extends Handler {
}
