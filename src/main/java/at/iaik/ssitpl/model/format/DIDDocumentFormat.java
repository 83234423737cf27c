/*
 * Parses a DID document from the transaction's string form and exposes the multibase public key of
 * its first authentication method to the template checks. The constructor does all the parsing, so
 * later calls only read the stored key. resolveObj hands that key out under the "pk" label as
 * still-encoded multibase text, and onExtract reports only that key as present at the root. Longer
 * paths go to the sub-parser named by their first element.
 */
package at.iaik.ssitpl.model.format;

import at.evtavel.zok_compiler.specialKeywords.APIexception.HornApiException;
import at.evtavel.zok_compiler.specialKeywords.IAtvApiListener;

import eu.garrevia.verifier.model.format.AbstractFormatParser;
import eu.garrevia.verifier.model.format.FormatParser;
import eu.garrevia.verifier.model.report.Report;

import foundation.identity.did.DIDDocument;
import foundation.identity.did.VerificationMethod;

import io.ipfs.multibase.Multibase;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class DIDDocumentFormat extends AbstractFormatParser {
    private static Logger logger = Logger.getLogger(DIDDocumentFormat.class);
    private static final String FORMAT_ID = "ssiDIDdoc";

    public static final String PUB_KEY = "pk";

    // DID Document data
    private DIDDocument didDocument;
    final String publicKey;
    byte[] publicKeyBytes;

    public DIDDocumentFormat(Object transaction, Report report) {
        super(transaction, report);
        logger.info("DIDDOC FOrmat");
        logger.info("transaction: " + transaction);

        didDocument = DIDDocument.fromJson(transaction.toString());
        // Needs at least one authentication method: List.get(0) throws IndexOutOfBoundsException
        // on an empty list, so construction fails rather than leaving the key unset.
        VerificationMethod authVerifyMethod = didDocument.getAuthenticationVerificationMethods().get(0);
        String publicKeyMultibase = authVerifyMethod.getPublicKeyMultibase();

        this.publicKey = publicKeyMultibase;
        logger.info("Pub Key: " + publicKeyMultibase);
        this.publicKeyBytes = decodeKey(publicKeyMultibase);

        logger.info("Returning key " + authVerifyMethod.getId());
    }

    @Override
    public String getFormatId() {
        return FORMAT_ID;
    }

    @Override
    public void init() throws Exception {
           logger.info("INIT");
    }

    @Override
    public boolean onExtract(TPLPath path, TPLStr query, TPLPath output) throws HornApiException {
        logger.info("onExtract DIDDoc");
        logger.info("query mValue: " + query.mValue);

        // Only the root path with query "pk" is answered, with a plain true rather than the base
        // class's extraction; every other path or query yields false.
        if (path.length() == 0) {
            switch (query.mValue) {
                case (PUB_KEY): {
                    logger.info("Pub key found");
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ResolvedObj resolveObj(TPLPath path) {
        logger.info("resolveObj @ " + getFormatId() + ": " + String.join(".", path.mPath));

        logger.info("DID  resolveObj");
        // A path such as a.pk names sub-parser a by its first element and passes the remainder,
        // here pk, on to it.
        if (path.length() > 1) {
            System.out.println("REGISTER  resolveObj path > 1");
            String parserId = path.getBegin();
            FormatParser parser = getParser(parserId);
            return parser.resolveObj(path.pop());
        }

        String pathElement = path.getBegin();
        IAtvApiListener.ResolvedObj cachedResolvedObj;
        switch (pathElement) {
            case PUB_KEY:
                logger.info("DID PubK");
                // The value is the multibase text, not publicKeyBytes;
                // RegistrationFormat.onVerifySignature accepts only objects typed "pk" and decodes
                // this text itself.
                return genResolvedObj(publicKey,PUB_KEY);
            default:
                logger.info("REGISTER cachedResolvedObj");
                cachedResolvedObj = getCachedResolvedObj(path);
        }
        return cachedResolvedObj;
    }

    @Override
    public boolean onVerifySignature(TPLPath pathToSubject, TPLPath pathToCert) throws HornApiException {
        logger.info("DID: onVerifySignature");
        logger.info("pathToSubject" + pathToSubject.mPath);
        logger.info("pathToCert" + pathToCert.mPath);
        logger.info("length " + pathToSubject.length());

        if (pathToSubject.length() == 0) {
            // a DID document carries no proof of its own to check against the key
            return false;
        }
        return super.onVerifySignature(pathToSubject, pathToCert);
    }

     /**
      * Multibase.decode removes the base prefix character and the first two decoded bytes are then
      * dropped, so 34 decoded bytes become a 32-byte array; a decoded array shorter than two bytes
      * makes copyOfRange throw.
      */
     public static byte[] decodeKey(String keyMultibase) {
        byte[] keyWithPrefix = Multibase.decode(keyMultibase);
        // cut away multicodec prefix
        return Arrays.copyOfRange(keyWithPrefix, 2, keyWithPrefix.length);
    }

}
