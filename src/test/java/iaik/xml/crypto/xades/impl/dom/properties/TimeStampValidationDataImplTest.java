/*
 * Tests TimeStampValidationDataImpl, a XAdES 1.4.1 TimeStampValidationData property: marshalling
 * it under a DOM parent and parsing the element back gives the same Id, URI, certificate and
 * revocation values. The other tests check that resolveTimeStamp, given an all-data-objects time
 * stamp, returns null when a URI is set and throws MarshalException when none is, and that the
 * constructor rejects a URI other than '#' plus a bare name.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.pdf.TestPki;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class TimeStampValidationDataImplTest {

    @Test
    void marshalsAndReadsBackValidationData() throws Exception {
        TestPki pki = new TestPki();
        X509Certificate certificate = pki.issue("CN=TSA", TestPki.keyPair(), BigInteger.TWO, null, false, null);
        byte[] crl = pki.crl(BigInteger.TEN);
        byte[] ocsp = pki.ocsp(certificate);
        // As the assertions show, the last two arguments become the URI and Id attributes; the
        // fourth stays null.
        TimeStampValidationDataImpl data = new TimeStampValidationDataImpl(List.of(certificate),
                List.of(new X509CRL(crl)), List.of(new OCSPResponse(ocsp)), null, "#ts-1", "tsvd-1");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        Element root = document.createElementNS("urn:test", "root");
        document.appendChild(root);
        // DOMSignContext needs a key and a parent node; the same context serves for marshalling
        // and for parsing the element back.
        DOMSignContext context = new DOMSignContext(new SecretKeySpec(new byte[16], "HmacSHA256"), root);
        data.marshal(root, "xades141", context);

        // marshal appends the new element to root, which starts empty, so it is the first child.
        Element element = (Element) root.getFirstChild();
        assertEquals("http://uri.etsi.org/01903/v1.4.1#", element.getNamespaceURI());
        assertEquals("TimeStampValidationData", element.getLocalName());
        assertEquals("tsvd-1", element.getAttribute("Id"));
        assertEquals("#ts-1", element.getAttribute("URI"));
        // Certificate values come first and revocation values last.
        assertEquals("CertificateValues", element.getFirstChild().getLocalName());
        assertEquals("RevocationValues", element.getLastChild().getLocalName());

        TimeStampValidationDataImpl read = new TimeStampValidationDataImpl(context, element);
        assertEquals("tsvd-1", read.getId());
        assertEquals("#ts-1", read.getURI());
        // Values compare byte for byte with the DER encodings the test started from.
        assertArrayEquals(certificate.getEncoded(), read.getCertificateValues().getEncapsulatedX509Certificates().get(0));
        assertArrayEquals(crl, read.getRevocationValues().getEncapsulatedCRLValues().get(0));
        assertArrayEquals(ocsp, read.getRevocationValues().getEncapsulatedOCSPValues().get(0));
    }

    @Test
    void asksForUriOfDataObjectsTimeStampOnlyWithoutOne() throws Exception {
        // An AllDataObjectsTimeStamp that writes nothing when marshalled, enough to pass to
        // resolveTimeStamp.
        class DataObjectsTimeStamp extends DOMStructure implements AllDataObjectsTimeStamp {
            @Override
            public void marshal(Node parent, String prefix, DOMCryptoContext context) {
            }
        }
        // With the URI '#ts-1' set resolveTimeStamp returns null; without one, in the next
        // statement, it throws MarshalException.
        assertNull(new TimeStampValidationDataImpl(List.of(), List.of(), List.of(), null, "#ts-1", null)
                .resolveTimeStamp(new DataObjectsTimeStamp()));
        assertThrows(MarshalException.class, () -> new TimeStampValidationDataImpl(List.of(), List.of(), List.of(), null, null, null)
                .resolveTimeStamp(new DataObjectsTimeStamp()));
    }

    @Test
    void refusesUriThatIsNoBareName() {
        assertThrows(IllegalArgumentException.class, () -> new TimeStampValidationDataImpl(List.of(), List.of(), List.of(), null, "ts-1", null));
        // Starting with '#' is not enough: an XPointer expression is refused too.
        assertThrows(IllegalArgumentException.class, () -> new TimeStampValidationDataImpl(List.of(), List.of(), List.of(), null, "#xpointer(/)", null));
    }
}
