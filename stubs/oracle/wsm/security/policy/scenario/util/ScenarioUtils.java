// Stand-in for the agent library's subject conversion: the server subject is a new subject with
// the same principals and credentials.
package oracle.wsm.security.policy.scenario.util;

import javax.security.auth.Subject;

public class ScenarioUtils {

    public static Subject getWebLogicSubject(Subject subject) {
        if (subject == null) {
            throw new IllegalArgumentException("There is no subject to convert");
        }
        return new Subject(false, subject.getPrincipals(), subject.getPublicCredentials(),
                           subject.getPrivateCredentials());
    }
}
