// Stand-in for IAIK-JCE's iaik.x509.ocsp.OCSPResponse, which no registry here serves: an OCSP
// response over BouncyCastle's OCSPResp.
package iaik.x509.ocsp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {

    private final OCSPResp response;

    public OCSPResponse(byte[] encoded) throws IOException {
        response = new OCSPResp(encoded);
    }

    public int getResponseStatus() {
        return response.getStatus();
    }

    /**
     * The basic response it carries, or null if it carries none.
     */
    public Response getResponse() {
        try {
            Object basic = response.getResponseObject();
            return basic instanceof BasicOCSPResp ? new BasicOCSPResponse((BasicOCSPResp) basic) : null;
        } catch (OCSPException e) {
            return null;
        }
    }

    public byte[] getEncoded() {
        try {
            return response.getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OCSPResponse && Arrays.equals(getEncoded(), ((OCSPResponse) o).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
