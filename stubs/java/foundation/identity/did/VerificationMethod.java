// Stand-in for did-common-java's VerificationMethod, which no registry here serves.
package foundation.identity.did;

import java.net.URI;
import java.util.Map;

public class VerificationMethod {

    private final Map<String, Object> jsonObject;

    VerificationMethod(Map<String, Object> jsonObject) {
        this.jsonObject = jsonObject;
    }

    public URI getId() {
        return jsonObject.get("id") == null ? null : URI.create(jsonObject.get("id").toString());
    }

    public String getPublicKeyMultibase() {
        return (String) jsonObject.get("publicKeyMultibase");
    }
}
