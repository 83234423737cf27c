// Stand-in for XSECT's iaik.xml.crypto.xades.TimeStampValidationData, which no registry here
// serves: the validation data of a time stamp (XAdES 1.4.1).
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

import org.w3c.dom.Node;

public interface TimeStampValidationData extends XMLStructure {

    CertificateValues getCertificateValues();

    RevocationValues getRevocationValues();

    String getURI();

    String getId();

    String getLocalName();

    String getNamespace();

    String getType();

    Node getHere();
}
