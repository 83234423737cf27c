package iaik.pdf.parameters;

import iaik.pdf.signature.Constants;

/**
 * Parameters of a PAdES basic (PKCS#7) signature.
 */
public class PadesBasicParameters extends PdfSignatureParameters {

    /**
     * @param detached true for /adbe.pkcs7.detached, false for /adbe.pkcs7.sha1 (the signature
     *                 holds the SHA-1 digest of the signed bytes)
     */
    public PadesBasicParameters(boolean detached) {
        setSubFilter(detached ? Constants.SubFilter.ADBE_PKCS7_DETACHED : Constants.SubFilter.ADBE_PKCS7_SHA1);
    }
}
