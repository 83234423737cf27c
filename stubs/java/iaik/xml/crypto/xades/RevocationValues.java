// Stand-in for XSECT's iaik.xml.crypto.xades.RevocationValues, which no registry here serves.
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

import org.w3c.dom.Element;

/**
 * xades:RevocationValues: the encoded CRLs and OCSP responses, and other values as elements.
 */
public interface RevocationValues extends XMLStructure {

    List<byte[]> getEncapsulatedCRLValues();

    List<byte[]> getEncapsulatedOCSPValues();

    List<Element> getOtherValues();
}
