/*
 * Signs a PDF from iText-style arguments through an IAIK signing instance. The subfilter chooses
 * the parameter type. Reason, location, an optional OCSP URL, CRLs found for the chain and TSA
 * details are then set before initSign and sign run in that order.
 */
package iaik.pdf.itext;

import com.itextpdf.text.pdf.security.MakeSignature;

import iaik.pdf.cmscades.OcspResponseUtil;
import iaik.pdf.parameters.PadesBESParameters;
import iaik.pdf.parameters.PadesBasicParameters;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.signature.PdfSignatureException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

public class MakeSignatureIAIK {


    public static void signDetached(String src, String dest, Certificate[] chain, PrivateKey pk,
                                 String hashAlgorithm, MakeSignature.CryptoStandard subfilter, String reason, String location,
                                 Collection crlList, boolean ocsp, String tsaUrl, String tsaUsername, String tsaPw,
                                 int estimatedSize)
            throws GeneralSecurityException, IOException, PdfSignatureException {

        PdfSignatureInstanceItext signInstance = new PdfSignatureInstanceItext();
        PdfSignatureParameters parameters;

        // CADES selects PadesBESParameters, and any other subfilter gets
        // PadesBasicParameters(true); a null subfilter throws NullPointerException here.
        if (subfilter.equals(MakeSignature.CryptoStandard.CADES)) {
            //Dictionary Entry:  ETSI.CAdES.detached
            parameters = new PadesBESParameters();
            parameters.setDigestAlgorithm(hashAlgorithm);
        } else {
            parameters = new PadesBasicParameters(true);
            parameters.setDigestAlgorithm(hashAlgorithm);
        }

        parameters.setSignatureReason(reason);
        parameters.setSignatureLocation(location);

        if (ocsp) {
            // chain[0] is taken as the signer certificate and must be an IAIK X509Certificate, or
            // the cast throws ClassCastException.
            parameters.setOcspUrl(OcspResponseUtil.getOcspUrl((X509Certificate)chain[0]));
        }

        if (crlList != null) {
            // the CRLs of every certificate of the chain, each one once
            Collection<byte[]> crloflist = new TreeSet<>(Arrays::compare);
            for (int i = 0; i < chain.length; i++) {
                Collection<byte[]> crlsOfCertificate = MakeSignature.processCrl(chain[i], crlList);
                // processCrl may return null for a certificate; that certificate adds nothing.
                if (crlsOfCertificate != null) {
                    crloflist.addAll(crlsOfCertificate);
                }
            }

            // When no CRL is found for any certificate, setCrls is never called.
            if (!crloflist.isEmpty()) {
                // Each collected entry is parsed as a CRL.
                CRL[] crls = new CRL[crloflist.size()];
                int j = 0;
                // j advances together with the iterator, so crls is filled in the set's byte
                // order.
                for (Iterator<byte[]> it = crloflist.iterator(); it.hasNext(); j++) {
                    crls[j] = new X509CRL(it.next());
                }
                parameters.setCrls(crls);
            }

        }

        if (tsaUrl != null) {
            parameters.setTsaDetails(tsaUrl, tsaUsername, tsaPw);
        }

        // Every setter has already run, so the parameters are complete when initSign receives
        // them, and sign follows only after initSign.
        signInstance.initSign(src, null, dest, pk, chain, parameters);
        signInstance.sign();
    }

}
