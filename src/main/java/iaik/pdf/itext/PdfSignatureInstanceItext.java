/*
 * Signs a PDF through iText's external-container flow. initSign stores source, password,
 * destination, key, chain and parameters, and sign must come after it. sign encodes the CRLs,
 * fetches an OCSP response when configured, estimates the space to reserve, and lets iText call
 * signature with the bytes of the byte range. signature builds a Bouncy Castle CMS SignedData
 * whose signed attributes are the parameters' attributes, content type, message digest and, when
 * revocation data exists, adbe-revocationInfoArchival. timeStamped then adds a signature
 * time-stamp when a TSA URL is set.
 */
package iaik.pdf.itext;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.OcspResponseUtil;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs a PDF with iText: the signature field is reserved, and a CMS SignedData over its byte
 * range is made with the signed attributes the parameters give, the signer's OCSP response and
 * the CRLs (as adbe-revocationInfoArchival), and a signature time-stamp when a TSA is given.
 */
public class PdfSignatureInstanceItext {

    /**
     * Adobe's signed attribute for revocation data.
     */
    private static final ASN1ObjectIdentifier REVOCATION_INFO_ARCHIVAL = new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");

    /**
     * All set by initSign and read by sign and its helpers; before initSign they are null.
     */
    private String src;
    private byte[] password;
    private String dest;
    private PrivateKey key;
    private X509Certificate[] chain;
    private PdfSignatureParameters params;

    /**
     * @param password the owner password of an encrypted source, or null
     * @param chain the signer's certificate first
     */
    public void initSign(String fileToBeSigned, byte[] password, String outputFile, PrivateKey key, Certificate[] chain,
                         PdfSignatureParameters params) throws GeneralSecurityException {
        this.src = fileToBeSigned;
        this.password = password;
        this.dest = outputFile;
        this.key = key;
        // Converted to IAIK certificates; chain[0] is the signing certificate and chain[1] serves
        // as the issuer for the OCSP request.
        this.chain = Util.convertCertificateChain(chain);
        this.params = params;
    }

    public void sign() throws GeneralSecurityException, IOException, PdfSignatureException {
        // The CRLs are encoded once and used both for the size estimate and inside the signing
        // callback.
        List<byte[]> crls = new ArrayList<>();
        for (CRL crl : params.getCrls()) {
            crls.add(((X509CRL) crl).getEncoded());
        }
        byte[] ocsp = ocspResponse();
        // Bytes reserved for /Contents: 8192, plus 10 over each CRL's and each certificate's
        // length, plus 4192 each for OCSP and time-stamp. One 1000-byte CRL, an OCSP response, no
        // TSA and certificates of 1200 and 900 bytes give 8192 + 1010 + 4192 + 1210 + 910 = 15514.
        // The finished container must fit in this space.
        int size = 8192 + crls.stream().mapToInt(c -> c.length + 10).sum() + (ocsp == null ? 0 : 4192)
                + (params.getTsaUrl() == null ? 0 : 4192);
        for (X509Certificate certificate : chain) {
            size += certificate.getEncoded().length + 10;
        }

        // Opens the source, passing the owner password for an encrypted file.
        PdfReader reader = new PdfReader(src, password);
        try (OutputStream out = new FileOutputStream(dest)) {
            // The '\0' version character keeps the source's PDF version.
            PdfSignatureAppearance appearance = PdfStamper.createSignature(reader, out, '\0').getSignatureAppearance();
            appearance.setReason(params.getSignatureReason());
            appearance.setLocation(params.getSignatureLocation());
            // iText fixes the byte range, then calls sign with the bytes outside /Contents and
            // writes the returned container into the reserved space.
            MakeSignature.signExternalContainer(appearance, new ExternalSignatureContainer() {
                @Override
                public byte[] sign(InputStream data) throws GeneralSecurityException {
                    return signature(data, crls, ocsp);
                }

                @Override
                public void modifySigningDictionary(PdfDictionary signDic) {
                    // The dictionary names Adobe.PPKLite as handler and the parameters'
                    // /SubFilter, so the chosen SubFilter decides how verifiers read the
                    // container.
                    signDic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
                    signDic.put(PdfName.SUBFILTER, new PdfName(params.getSubFilter().getName()));
                }
            }, size);
        } catch (DocumentException e) {
            // Only the message of the DocumentException is kept in the new exception.
            throw new PdfSignatureException("PDF could not be signed: " + e.getMessage());
        } finally {
            // Closing in finally releases the reader even when signing fails.
            reader.close();
        }
    }

    /**
     * The signer's OCSP response when the parameters name a responder, else null.
     */
    private byte[] ocspResponse() throws IOException, GeneralSecurityException, PdfSignatureException {
        // An OCSP request needs both a responder URL and the issuer in chain[1]; otherwise no OCSP
        // part is archived and no space is reserved for one.
        if (params.getOcspUrl() == null || chain.length < 2) {
            return null;
        }
        try {
            OCSPResponse response = OcspResponseUtil.createOcspResponse(chain[0], chain[1], params.getOcspUrl());
            // A null response from the utility is treated the same as having no responder.
            return response == null ? null : response.getEncoded();
        } catch (OperatorException | org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new PdfSignatureException("OCSP request failed: " + e.getMessage());
        }
    }

    private byte[] signature(InputStream data, List<byte[]> crls, byte[] ocsp) throws GeneralSecurityException {
        try {
            // The whole byte range is read into memory.
            byte[] content = data.readAllBytes();
            // For adbe.pkcs7.sha1 the SHA-1 digest of the byte range becomes encapsulated content;
            // other SubFilters sign the byte range detached.
            boolean sha1Content = params.getSubFilter() == Constants.SubFilter.ADBE_PKCS7_SHA1;
            AlgorithmID digest = params.getDigestAlgorithm();

            ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
            // The parameters hand back IAIK attributes built from a fresh SignedDataStream and
            // SignerInfo; each is converted to its Bouncy Castle form through
            // toASN1Object().toBC().
            for (Object attribute : params.getSignedSignerInfoAttributes(new SignedDataStream(chain), new SignerInfo(digest), chain)) {
                signedAttributes.add(Attribute.getInstance(((iaik.asn1.structures.Attribute) attribute).toASN1Object().toBC()));
            }
            // The archival attribute is added only when there is at least one CRL or an OCSP
            // response.
            if (ocsp != null || !crls.isEmpty()) {
                signedAttributes.add(new Attribute(REVOCATION_INFO_ARCHIVAL, new DERSet(revocationInfoArchival(crls, ocsp))));
            }
            AttributeTable table = new AttributeTable(signedAttributes);
            // Replacing Bouncy Castle's attribute generator means exactly this table, plus content
            // type and message digest taken from the generator's parameters, is signed; those two
            // overwrite any entries with the same OIDs.
            CMSAttributeTableGenerator attributes = parameters -> {
                Hashtable<ASN1ObjectIdentifier, Object> all = table.toHashtable();
                all.put(CMSAttributes.contentType, new Attribute(CMSAttributes.contentType,
                        new DERSet((ASN1ObjectIdentifier) parameters.get(CMSAttributeTableGenerator.CONTENT_TYPE))));
                all.put(CMSAttributes.messageDigest, new Attribute(CMSAttributes.messageDigest,
                        new DERSet(new DEROctetString((byte[]) parameters.get(CMSAttributeTableGenerator.DIGEST)))));
                return new AttributeTable(all);
            };
            // JCA algorithm name: the digest name without hyphens, "with", and the key algorithm,
            // with EC written as ECDSA, so SHA-256 with an RSA key gives SHA256withRSA.
            String algorithm = digest.getName().replace("-", "") + "with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(attributes)
                    .build(new JcaContentSignerBuilder(algorithm).build(key), chain[0]));
            // The whole chain goes into the SignedData's certificate set.
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            // The second argument decides encapsulation, so only the SHA-1 variant carries its
            // content inside the container.
            CMSSignedData signed = generator.generate(new CMSProcessableByteArray(
                    sha1Content ? MessageDigest.getInstance("SHA-1").digest(content) : content), sha1Content);
            // The time-stamp is added after signing because it covers the finished signature
            // value.
            return (params.getTsaUrl() == null ? signed : timeStamped(signed)).getEncoded();
        } catch (IOException | OperatorException | org.bouncycastle.cms.CMSException | CmsCadesException | CMSException
                 | TspVerificationException e) {
            // Every failure is wrapped in GeneralSecurityException, the only checked exception the
            // container callback may throw.
            throw new GeneralSecurityException("Signature could not be made: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a SEQUENCE with the CRLs under explicit tag [0] and the OCSP response under explicit
     * tag [1], leaving out whichever part is empty.
     */
    private static DERSequence revocationInfoArchival(List<byte[]> crls, byte[] ocsp) throws IOException {
        ASN1EncodableVector archival = new ASN1EncodableVector();
        if (!crls.isEmpty()) {
            ASN1EncodableVector list = new ASN1EncodableVector();
            for (byte[] crl : crls) {
                list.add(ASN1Primitive.fromByteArray(crl));
            }
            archival.add(new DERTaggedObject(true, 0, new DERSequence(list)));
        }
        if (ocsp != null) {
            // The single OCSP response is wrapped in a one-element SEQUENCE.
            archival.add(new DERTaggedObject(true, 1, new DERSequence(ASN1Primitive.fromByteArray(ocsp))));
        }
        return new DERSequence(archival);
    }

    /**
     * Adds a time-stamp over the signature value as the signer's signature-time-stamp attribute.
     */
    private CMSSignedData timeStamped(CMSSignedData signed) throws GeneralSecurityException, IOException, CmsCadesException,
            TspVerificationException, CMSException {
        // The SignedData was built with one signer, so the first signer is the one to stamp.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        AlgorithmID digest = params.getDigestAlgorithm();
        // The imprint is the signature value hashed with the signature's own digest algorithm; the
        // name is passed so TimeStampTokenUtil resolves it again.
        byte[] token = TimeStampTokenUtil.getTimeStampToken(digest.getMessageDigestInstance().digest(signer.getSignature()),
                digest.getName(), params.getTsaUrl(), params.getTsaUsername(), params.getTsaPw()).getEncoded();
        // The token becomes the signer's only unsigned attribute; signed attributes and signature
        // value are untouched, so the signature stays valid.
        signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(new Attribute(
                PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token)))));
        // replaceSigners returns a new SignedData holding this single updated signer.
        return CMSSignedData.replaceSigners(signed, new SignerInformationStore(signer));
    }
}
