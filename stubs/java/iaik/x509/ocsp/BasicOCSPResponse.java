// Stand-in for IAIK-JCE's iaik.x509.ocsp.BasicOCSPResponse, which no registry here serves: a
// basic OCSP response over BouncyCastle's BasicOCSPResp.
package iaik.x509.ocsp;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class BasicOCSPResponse implements Response {

    private final BasicOCSPResp response;

    BasicOCSPResponse(BasicOCSPResp response) {
        this.response = response;
    }

    public byte[] getEncoded() throws IOException {
        return response.getEncoded();
    }

    public byte[] getSignature() {
        return response.getSignature();
    }
}
