// Stand-in for the agent library's HTTP transport context: the servlet request and response.
package oracle.wsm.common.sdk;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpTransportContext {
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public HttpTransportContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }
}
