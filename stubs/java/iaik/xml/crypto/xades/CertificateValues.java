// Stand-in for XSECT's iaik.xml.crypto.xades.CertificateValues, which no registry here serves.
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * xades:CertificateValues: the encoded certificates.
 */
public interface CertificateValues extends XMLStructure {

    List<byte[]> getEncapsulatedX509Certificates();
}
