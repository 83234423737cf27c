package at.iaik.ssitpl.vc;

import java.util.Map;

/**
 * A verifiable credential as Jackson reads it; the fields are named as the JSON keys.
 */
public class VerifiableCredential {

    public String[] type;
    public Map<String, String> credentialSubject;
    public String issuer;
    public Object proof;
    /**
     * Not in the JSON: the id of the credential's subject.
     */
    public String subject;
}
