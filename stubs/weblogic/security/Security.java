// Stand-in for the host server's security API: the host runs a call under Subject.doAs, so the
// current subject is the one of the calling thread's access-control context.
package weblogic.security;

import java.security.AccessController;

import javax.security.auth.Subject;

public class Security {

    @SuppressWarnings("removal")
    public static Subject getCurrentSubject() {
        return Subject.getSubject(AccessController.getContext());
    }
}
