// Stand-in for the agent library's resource pattern: the terms that name a policy subject, written
// as "TERM=value" pairs joined by ';', always in the order of Term.
package oracle.wsm.policy.util;

import java.util.EnumMap;
import java.util.Map;
import java.util.StringJoiner;

public class ResourcePattern {

    public enum Term {
        DOMAIN, SERVER, APPLICATION, IMPLEMENTATION, MODULE, SUBJECT_TYPE, REFERENCE, SERVICE, PORT
    }

    public enum SubjectType {
        WLS_REFERENCE, WLS_SERVICE
    }

    private final Map<Term, String> terms = new EnumMap<Term, String>(Term.class);

    public ResourcePattern(String pattern) {
        for (String pair : pattern.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                terms.put(Term.valueOf(pair.substring(0, equals).trim()), pair.substring(equals + 1));
            }
        }
    }

    public ResourcePattern(Map<String, String> termValues) {
        for (Map.Entry<String, String> term : termValues.entrySet()) {
            if (term.getValue() != null) {
                terms.put(Term.valueOf(term.getKey()), term.getValue());
            }
        }
    }

    public String getTerm(Term term) {
        return terms.get(term);
    }

    public String getResourcePattern() {
        StringJoiner pattern = new StringJoiner(";");
        for (Map.Entry<Term, String> term : terms.entrySet()) {
            pattern.add(term.getKey() + "=" + term.getValue());
        }
        return pattern.toString();
    }
}
