/*
 * Holds xades:CertificateValues as a list of encoded certificates, built from Java objects or
 * parsed from an existing DOM element, and writes it back as base64 EncapsulatedX509Certificate
 * children. Its package-level static helpers (element creation, Id handling, base64 child reading
 * and encoding) are also used by RevocationValuesImpl. Both classes therefore share the XAdES
 * 1.3.2 namespace, the xades prefix and the way Ids are registered with the DOMCryptoContext.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.CertificateValues;

import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the xades:CertificateValues-element: EncapsulatedX509Certificate children holding
 * the certificates base64-encoded.
 */
public class CertificateValuesImpl extends DOMStructure implements CertificateValues {

    /**
     * Every element that element creates uses this namespace and prefix, whatever prefix marshal
     * receives.
     */
    static final String XADES_NAMESPACE = "http://uri.etsi.org/01903/v1.3.2#";
    static final String XADES_PREFIX = "xades";

    private final List<byte[]> certificates;
    private final String id;

    /**
     * @param certificateValues certificates, as X509Certificate or encoded
     * @param id the Id attribute, or null
     */
    public CertificateValuesImpl(List certificateValues, String id) {
        // Objects are encoded once here; afterwards only byte arrays are kept.
        this.certificates = encodedAll(certificateValues);
        this.id = id;
    }

    public CertificateValuesImpl(DOMCryptoContext context, Node here) throws MarshalException {
        // The Id is registered in the context before the children are read.
        this.id = idOf((Element) here, context, this);
        this.certificates = contents((Element) here, "EncapsulatedX509Certificate");
    }

    @Override
    public List<byte[]> getEncapsulatedX509Certificates() {
        // Returns the internal list itself, so changes made through it show up when marshalling.
        return certificates;
    }

    @Override
    public void marshal(Node parent, String prefix, DOMCryptoContext context) throws MarshalException {
        // Each certificate becomes one child holding its base64 text without line breaks.
        Element element = element(parent, "CertificateValues", id, context, this);
        for (byte[] certificate : certificates) {
            element(element, "EncapsulatedX509Certificate", null, context, null)
                    .setTextContent(Base64.getEncoder().encodeToString(certificate));
        }
    }

    /**
     * A new xades element appended to parent, with its Id if given.
     */
    static Element element(Node parent, String localName, String id, DOMCryptoContext context, DOMStructure structure) {
        // The qualified name is "xades:" plus the local name.
        Element element = DOMUtils.getOwnerDocument(parent).createElementNS(XADES_NAMESPACE, XADES_PREFIX + ":" + localName);
        parent.appendChild(element);
        if (id != null) {
            element.setAttributeNS(null, "Id", id);
            // Marking Id as an ID attribute lets lookups by Id find the element; the context then
            // maps the key newIDforLookUp derives from the Id to the structure.
            element.setIdAttributeNS(null, "Id", true);
            context.put(newIDforLookUp(id), structure);
        }
        return element;
    }

    static String idOf(Element element, DOMCryptoContext context, DOMStructure structure) {
        // Without an Id attribute nothing is registered and the Id stays null.
        if (!element.hasAttributeNS(null, "Id")) {
            return null;
        }
        element.setIdAttributeNS(null, "Id", true);
        context.put(newIDforLookUp(element.getAttributeNS(null, "Id")), structure);
        return element.getAttributeNS(null, "Id");
    }

    /**
     * The decoded contents of the children of that name.
     */
    static List<byte[]> contents(Element element, String localName) throws MarshalException {
        List<byte[]> values = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct element children are read and only their local name is compared, so the
            // namespace is not checked.
            if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(child.getLocalName())) {
                try {
                    // Surrounding whitespace is trimmed, and the MIME decoder skips line breaks
                    // inside the text; text it still cannot decode becomes a MarshalException
                    // naming the element.
                    values.add(Base64.getMimeDecoder().decode(child.getTextContent().trim()));
                } catch (IllegalArgumentException e) {
                    throw new MarshalException(localName + " is not base64");
                }
            }
        }
        return values;
    }

    /**
     * The encodings of certificates, CRLs, OCSP responses (anything with getEncoded()) or byte
     * arrays.
     */
    static List<byte[]> encodedAll(List values) {
        List<byte[]> encoded = new ArrayList<>();
        // A null list yields an empty list.
        if (values != null) {
            for (Object value : values) {
                encoded.add(encoded(value));
            }
        }
        return encoded;
    }

    private static byte[] encoded(Object value) {
        try {
            // Byte arrays are kept as given, not copied.
            if (value instanceof byte[]) {
                return (byte[]) value;
            }
            if (value instanceof Certificate) {
                return ((Certificate) value).getEncoded();
            }
            if (value instanceof X509CRL) {
                return ((X509CRL) value).getEncoded();
            }
            // Any other type must have a public no-argument getEncoded returning byte[]; a
            // different return type ends in ClassCastException, and a null value throws
            // NullPointerException at getClass, which is not caught here.
            return (byte[]) value.getClass().getMethod("getEncoded").invoke(value);
        } catch (GeneralSecurityException | ReflectiveOperationException | ClassCastException e) {
            // Encoding and reflection failures reach the caller as IllegalArgumentException.
            throw new IllegalArgumentException("Cannot encode " + value, e);
        }
    }
}
