// Stand-in for IAIK-JCE's iaik.x509.ocsp.Response, which no registry here serves: the response
// an OCSPResponse carries.
package iaik.x509.ocsp;

public interface Response {
}
