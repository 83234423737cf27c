/*
 * Holds xades:RevocationValues as three lists: encoded CRLs, encoded OCSP responses and other DOM
 * elements. It reuses CertificateValuesImpl's helpers for encoding inputs, reading base64
 * children, registering the Id and creating elements. When parsing, child lets a missing
 * CRLValues, OCSPValues or OtherValues read as empty. marshal writes each wrapper only when its
 * list has entries.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import static iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl.contents;
import static iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl.element;
import static iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl.encodedAll;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.RevocationValues;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the xades:RevocationValues-element: CRLValues and OCSPValues holding the encoded
 * CRLs and OCSP responses base64-encoded, and OtherValues holding other elements.
 */
public class RevocationValuesImpl extends DOMStructure implements RevocationValues {

    private final List<byte[]> crls;
    private final List<byte[]> ocsps;
    private final List<Element> otherValues = new ArrayList<>();
    private final String id;

    /**
     * @param crls CRLs, as X509CRL or encoded
     * @param ocsps OCSP responses, as objects with getEncoded() or encoded
     * @param otherValidationData other values, as DOM elements
     * @param id the Id attribute, or null
     */
    public RevocationValuesImpl(List crls, List ocsps, List otherValidationData, String id) {
        // encodedAll turns a null list into an empty one and encodes each entry once.
        this.crls = encodedAll(crls);
        this.ocsps = encodedAll(ocsps);
        if (otherValidationData != null) {
            // Each entry must be an Element, otherwise the cast throws; elements are kept by
            // reference.
            otherValidationData.forEach(e -> otherValues.add((Element) e));
        }
        this.id = id;
    }

    public RevocationValuesImpl(DOMCryptoContext context, Node here) throws MarshalException {
        this.id = CertificateValuesImpl.idOf((Element) here, context, this);
        // When CRLValues is absent, child returns an empty element and contents yields an empty
        // list.
        this.crls = contents(child((Element) here, "CRLValues"), "EncapsulatedCRLValue");
        this.ocsps = contents(child((Element) here, "OCSPValues"), "EncapsulatedOCSPValue");
        // Only element children of OtherValues are kept; text and comment nodes are skipped.
        for (Node other = child((Element) here, "OtherValues").getFirstChild(); other != null; other = other.getNextSibling()) {
            if (other.getNodeType() == Node.ELEMENT_NODE) {
                otherValues.add((Element) other);
            }
        }
    }

    /**
     * The child of that name, or an empty element standing for it.
     */
    private static Element child(Element element, String localName) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(child.getLocalName())) {
                return (Element) child;
            }
        }
        // The created element is never appended, so the document stays unchanged, and having no
        // children it contributes no values.
        return element.getOwnerDocument().createElementNS(CertificateValuesImpl.XADES_NAMESPACE, localName);
    }

    @Override
    public List<byte[]> getEncapsulatedCRLValues() {
        return crls;
    }

    @Override
    public List<byte[]> getEncapsulatedOCSPValues() {
        return ocsps;
    }

    @Override
    public List<Element> getOtherValues() {
        // Like the other getters, returns the internal list itself.
        return otherValues;
    }

    @Override
    public void marshal(Node parent, String prefix, DOMCryptoContext context) throws MarshalException {
        Element element = element(parent, "RevocationValues", id, context, this);
        // The output order is always CRLValues, then OCSPValues, then OtherValues.
        marshalValues(element, "CRLValues", "EncapsulatedCRLValue", crls, context);
        marshalValues(element, "OCSPValues", "EncapsulatedOCSPValue", ocsps, context);
        if (!otherValues.isEmpty()) {
            Element others = element(element, "OtherValues", null, context, null);
            // importNode makes a deep copy owned by the target document, so elements from another
            // document can be written and the stored ones stay unchanged.
            otherValues.forEach(e -> others.appendChild(others.getOwnerDocument().importNode(e, true)));
        }
    }

    private static void marshalValues(Element element, String listName, String valueName, List<byte[]> values, DOMCryptoContext context) {
        // An empty list writes no wrapper at all.
        if (values.isEmpty()) {
            return;
        }
        Element list = element(element, listName, null, context, null);
        for (byte[] value : values) {
            element(list, valueName, null, context, null).setTextContent(Base64.getEncoder().encodeToString(value));
        }
    }
}
