// Stand-in for the agent library's exception, with its SOAP fault code.
package oracle.wsm.common.sdk;

import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;

public class WSMException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final QName FAULTCODE_QNAME_GENERIC =
        new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Server");

    private final QName faultCode;

    public WSMException(String code, Object[] args) {
        super(code + ": " + Arrays.toString(args));
        this.faultCode = null;
    }

    public WSMException(QName faultCode, Throwable cause) {
        super(cause);
        this.faultCode = faultCode;
    }

    public WSMException(Throwable cause) {
        this(null, cause);
    }

    public QName getFaultCodeAsQName() {
        return faultCode;
    }
}
