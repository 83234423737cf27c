/*
 * Builds a CAdES signature with a signature time-stamp through MakeSignatureIAIK, then takes its
 * CMS bytes and signed byte ranges out of the PDF. It adds an archive time-stamp with
 * CadesLTAParameters and checks the result. For both the v3 and the older ATS hash index, the
 * tests compare the ArchiveTimeStampv3 attribute against an index built from the signed data, and
 * the imprint from calculateArchiveTimestampImprint against the token's. They verify the token
 * against the TSA certificate, cover the stream case, and check that bad settings fail early. Each
 * test instance starts its own TSA server on a free port and stops it after the test.
 */
package iaik.pdf.parameters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.sun.net.httpserver.HttpServer;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.TestPki;
import iaik.pdf.asn1objects.AbstractAtsHashIndex;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.AtsHashIndex;
import iaik.pdf.asn1objects.AtsHashIndexv3;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.itext.MakeSignatureIAIK;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import servers.TimeStampAuthority;

class CadesLTAParametersTest {

    @TempDir
    Path dir;

    final TestPki pki = new TestPki();
    final KeyPair tsaKeys = TestPki.keyPair();
    /**
     * Converted to the IAIK certificate type that the IAIK CMS and TSP calls expect.
     */
    final X509Certificate tsaCert = Util.convertCertificate(pki.tsa(tsaKeys));
    final HttpServer tsa = TimeStampAuthority.start(tsaKeys.getPrivate(), tsaCert, 0);
    final String tsaUrl = "http://127.0.0.1:" + tsa.getAddress().getPort() + "/";

    /**
     * The empty constructor exists to declare throws Exception for the field initializers, which
     * issue certificates and start the server.
     */
    CadesLTAParametersTest() throws Exception {
    }

    @AfterEach
    void stop() {
        tsa.stop(0);
    }

    /**
     * The CMS signature, with its signature time-stamp, that MakeSignatureIAIK puts in a PDF,
     * and the bytes it signs.
     */
    byte[][] signature() throws Exception {
        KeyPair signerKeys = TestPki.keyPair();
        Certificate[] chain = Util.convertCertificateChain(new Certificate[] {
            pki.issue("CN=Signer", signerKeys, BigInteger.TWO, null, false, null), pki.ca});
        String dest = dir.resolve("signed.pdf").toString();
        MakeSignatureIAIK.signDetached(TestPki.pdf(dir), dest, chain, signerKeys.getPrivate(), "SHA-256",
                MakeSignature.CryptoStandard.CADES, null, null, null, false, tsaUrl, null, null, 0);
        AcroFields fields = new PdfReader(dest).getAcroFields();
        PdfDictionary dictionary = fields.getSignatureDictionary(fields.getSignatureNames().get(0));
        // Contents holds the CMS followed by zero padding. readObject reads only the first DER
        // object, and getEncoded returns just those bytes without the padding.
        byte[] contents = dictionary.getAsString(PdfName.CONTENTS).getOriginalBytes();
        byte[] cms = new ASN1InputStream(contents).readObject().getEncoded();
        // ByteRange is [offset1, length1, offset2, length2]: the whole file except the Contents
        // value. Joining the two parts gives the detached data the CMS signs.
        PdfArray range = dictionary.getAsArray(PdfName.BYTERANGE);
        byte[] pdf = Files.readAllBytes(Path.of(dest));
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(pdf, range.getAsNumber(0).intValue(), range.getAsNumber(1).intValue());
        signed.write(pdf, range.getAsNumber(2).intValue(), range.getAsNumber(3).intValue());
        return new byte[][] {cms, signed.toByteArray()};
    }

    SignedData signedData() throws Exception {
        byte[][] signature = signature();
        return new SignedData(signature[0], signature[1]);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void addsArchiveTimeStampOverTheSignature(boolean v3) throws Exception {
        SignedData signedData = signedData();
        SignerInfo signerInfo = signedData.getSignerInfos()[0];
        // Captured before the archive time-stamp is added, because the expected hash index covers
        // the unsigned attributes that existed beforehand.
        Attribute[] unsignedBefore = signerInfo.getUnsignedAttributes();
        CadesLTAParameters parameters = new CadesLTAParameters(tsaUrl, null, null);
        parameters.setUseAtsHashIndexv3(v3);
        // Adds the TSA certificate, a CRL and an OCSP response to the signed data. Afterwards
        // there are 3 certificates (signer, CA, TSA) and 2 revocation entries (the CRL and the
        // OCSP response), as the asserts below check.
        parameters.addArchiveDetails(new X509Certificate[] {tsaCert}, new X509CRL[] {new X509CRL(pki.crl(BigInteger.TEN))},
                new OCSPResponse[] {new OCSPResponse(pki.ocsp(tsaCert))});
        parameters.addArchiveTimeStamp(signedData, signerInfo);

        Attribute[] archives = signerInfo.getUnsignedAttributes(ArchiveTimeStampv3.oid);
        // Exactly one archive time-stamp attribute must be added.
        assertEquals(1, archives.length);
        ArchiveTimeStampv3 archive = (ArchiveTimeStampv3) archives[0].getAttributeValue();
        AbstractAtsHashIndex index = archive.getAtsHashIndex();
        // Built from the certificate and revocation sets after the archive details were added,
        // plus the unsigned attributes captured earlier; the added index must equal it.
        AbstractAtsHashIndex expected = v3
                ? new AtsHashIndexv3(AlgorithmID.sha256, signedData.getCertificateSet().getCertificateChoices(),
                        signedData.getRevocationInfoChoices().getRevocationInfoChoices(), unsignedBefore)
                : new AtsHashIndex(AlgorithmID.sha256, signedData.getCertificateSet().getCertificateChoices(),
                        signedData.getRevocationInfoChoices().getRevocationInfoChoices(), unsignedBefore);
        assertEquals(expected, index);
        assertEquals(3, signedData.getCertificateSet().getCertificateChoices().length);
        assertEquals(2, signedData.getRevocationInfoChoices().getRevocationInfoChoices().length);
        // Both the index and the attribute must survive a round trip through their ASN.1 form
        // unchanged.
        assertEquals(index, v3 ? new AtsHashIndexv3(index.toASN1Object()) : new AtsHashIndex(index.toASN1Object()));
        assertEquals(archive, new ArchiveTimeStampv3(archive.toASN1Object()));

        byte[] imprint = CadesLTAParameters.calculateArchiveTimestampImprint(signedData, signerInfo, AlgorithmID.sha256,
                DerCoder.encode(index.toASN1Object()));
        // Recomputing the imprint over the signed data, signer info and DER index must give the
        // hash inside the time-stamp token.
        assertArrayEquals(imprint, archive.getTimeStampToken().getTSTInfo().getMessageImprint().getHashedMessage());
        new ArchiveTimeStampv3(archive.toASN1Object(), imprint).verifyTimeStampToken(tsaCert);
        // A different imprint fails with CmsCadesException. The right imprint checked against the
        // CA certificate instead of the TSA's fails with TspVerificationException.
        assertThrows(CmsCadesException.class, () -> new ArchiveTimeStampv3(archive.toASN1Object(), new byte[32]).verifyTimeStampToken(tsaCert));
        assertThrows(TspVerificationException.class,
                () -> new ArchiveTimeStampv3(archive.toASN1Object(), imprint).verifyTimeStampToken(Util.convertCertificate(pki.ca)));
    }

    @Test
    void addsArchiveTimeStampWhenAStreamIsEncoded() throws Exception {
        byte[][] signature = signature();
        SignedDataStream stream = new SignedDataStream(signature[0], signature[1]);
        new CadesLTAParameters(tsaUrl, null, null).addArchiveTimeStamp(stream, stream.getSignerInfos()[0]);
        // On a SignedDataStream the new attribute is not yet visible on the signer info. It
        // appears in the encoding, as the SignedData parsed from getEncoded shows.
        assertNull(stream.getSignerInfos()[0].getUnsignedAttributes(ArchiveTimeStampv3.oid));

        SignedData written = new SignedData(stream.getEncoded(), signature[1]);
        SignerInfo signerInfo = written.getSignerInfos()[0];
        ArchiveTimeStampv3 archive = (ArchiveTimeStampv3) signerInfo.getUnsignedAttributes(ArchiveTimeStampv3.oid)[0].getAttributeValue();
        byte[] imprint = CadesLTAParameters.calculateArchiveTimestampImprint(written, signerInfo, AlgorithmID.sha256,
                DerCoder.encode(archive.getAtsHashIndex().toASN1Object()));
        new ArchiveTimeStampv3(archive.toASN1Object(), imprint).verifyTimeStampToken(tsaCert);
    }

    @Test
    void refusesUnknownAlgorithmBeforeAskingTheTsa() throws Exception {
        SignedData signedData = signedData();
        // The TSA is stopped first, so getting NoSuchAlgorithmException shows the algorithm is
        // checked before any request is made.
        tsa.stop(0);
        CadesLTAParameters parameters = new CadesLTAParameters(tsaUrl, null, null, "NO-SUCH-HASH");
        assertThrows(java.security.NoSuchAlgorithmException.class, () -> parameters.addArchiveTimeStamp(signedData, signedData.getSignerInfos()[0]));
        // An empty TSA URL is rejected when the parameters are built.
        assertThrows(CmsCadesException.class, () -> new CadesLTAParameters("", null, null));
    }
}
