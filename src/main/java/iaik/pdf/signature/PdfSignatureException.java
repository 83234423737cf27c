package iaik.pdf.signature;

/**
 * A PDF signature or its validation data could not be made.
 */
public class PdfSignatureException extends Exception {

    public PdfSignatureException(String msg) {
        super(msg);
    }
}
