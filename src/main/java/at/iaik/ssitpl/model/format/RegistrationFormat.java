/*
 * Loads a registration transaction from a JSON file and answers the template checker's questions
 * about it: whether the credential, data map or user entry exist, what the credential text is,
 * whether the Ed25519 linked-data signature over the whole transaction matches a resolved public
 * key, and whether a named zero-knowledge proof verifies. The constructor reads the file as raw
 * text, as a JSON-LD object for the signature check and via Gson as a TransactionJsonLD for field
 * access, and later calls read only these. Paths longer than the root go, minus their first
 * element, to the sub-parser that element names.
 */
package at.iaik.ssitpl.model.format;

import at.iaik.ssitpl.transaction.TransactionJsonLD;
import at.evtavel.zok_compiler.specialKeywords.APIexception.HornApiException;
import at.evtavel.zok_compiler.specialKeywords.APIexception.UnexpectedArgumentException;
import at.evtavel.zok_compiler.specialKeywords.IAtvApiListener;
import at.evtavel.zok_compiler.ZokratesCompiler;
import at.evtavel.zok_compiler.zokrates.ZokratesException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import eu.garrevia.verifier.model.format.AbstractFormatParser;
import eu.garrevia.verifier.model.format.FormatParser;
import eu.garrevia.verifier.model.report.Report;
import eu.garrevia.verifier.model.report.ReportStatus;

import foundation.identity.jsonld.JsonLDException;
import foundation.identity.jsonld.JsonLDObject;

import info.weboftrust.ldsignatures.verifier.Ed25519Signature2020LdVerifier;

import io.ipfs.multibase.Multibase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RegistrationFormat extends AbstractFormatParser {
    private static Logger logger = Logger.getLogger(RegistrationFormat.class);
    private static final String FORMAT_ID = "registrationFormat";
    private static final String PATH_VC = "verifiable_credential";

    private TransactionJsonLD transactionRequest;
    private final Gson gson;
    private String totalTransactionString;
    /**
     * The verifiable_credential member as JSON text, copied into transactionRequest after Gson
     * parsing.
     */
    private String totalCredentialString;
    /**
     * The whole file as a JSON-LD object; the signature verifier checks its proof, not the Gson
     * view.
     */
    private JsonLDObject totalTransactionLDObject;
    /**
     * Set only by checkIfUserExist and read by onPrint.
     */
    private String user;

    public RegistrationFormat(Object transaction, Report report) {
        super(transaction, report);

        // Only a File is accepted; any other transaction type throws IllegalArgumentException in
        // the else branch.
        if (transaction instanceof File) {
            logger.info("Path of the transaction: " + transaction.toString());
            logger.info("Constructor");

            logger.info("Path of the transaction: " + transaction.toString());

            gson = new Gson();
            JsonReader reader = null;
            try {
                // The file is opened twice: reader feeds Gson, while readAllBytes supplies the raw
                // text for credential extraction and the JSON-LD parse.
                reader = new JsonReader(new FileReader((File) transaction));
                totalTransactionString = new String( Files.readAllBytes(Paths.get(transaction.toString())));
                totalCredentialString = extractVC(totalTransactionString);
                totalTransactionLDObject = JsonLDObject.fromJson(totalTransactionString);
                transactionRequest = gson.fromJson(reader, TransactionJsonLD.class);
                reader.close();
            } catch (FileNotFoundException e) {
                logger.error("Error reading registration data: " + e.getMessage());
                throw new IllegalArgumentException(e);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (transactionRequest == null) {
                throw new IllegalArgumentException("Error reading registration data: Could not parse JSON.");
            }

            // transaction_type must equal "registrationFormat" exactly; Gson leaves a missing type
            // null, and equals then throws NullPointerException.
            if (!transactionRequest.transaction_type.equals(FORMAT_ID)) {
                logger.error("Type of the transaction: " + transactionRequest.transaction_type + ",  expected: registrationFormat");
                throw new IllegalArgumentException(
                        "Type of the transaction: " + transactionRequest.transaction_type + ",  expected: registrationFormat");
            }

            // Overwrites whatever Gson read for this field with the credential's JSON text, which
            // resolveObj hands out.
            transactionRequest.total_verifiable_credential_json = totalCredentialString;
            
        } else {
            logger.error("Transaction of type: " + transaction.getClass().toString() + ",  expected: File");
            throw new IllegalArgumentException(
                    "Transaction of type: " + transaction.getClass().toString() + ",  expected: File");
        }

    }

    /**
     * The credential's JSON text, whatever the layout of the transaction, or null without one.
     */
    public String extractVC(String totalTransStr){
        // Only the top-level verifiable_credential member is read; Objects.toString gives its JSON
        // text via JsonElement.toString, or null when absent, and getAsJsonObject throws if the
        // root is not a JSON object.
        String totalVCStr = Objects.toString(JsonParser.parseString(totalTransStr).getAsJsonObject().get(PATH_VC), null);
        logger.info(totalVCStr);
        return totalVCStr;
    }

    /**
     * Returns the start of the last match, or -1 if none; each search restarts one character after
     * a hit, so overlapping matches count. Example: "abcab" with "ab" finds 0, then 3, then
     * nothing from 4, giving 3; "aaa" with "aa" gives 1.
     */
    public int findWordIndex(String totalStr, String searchStr){
        int lastIndex = -1;
        int index = 0;

        while (index != -1){
            index = totalStr.indexOf(searchStr,index);
            if(index!= -1){
                lastIndex = index;
                index++;
            }
        }
        return lastIndex;
    }

    public boolean checkIfVcExist(String query){
        // Reparses the stored raw text on every call and compares only top-level keys; onExtract
        // passes "verifiable_credential".
        JsonObject obj = JsonParser.parseString(totalTransactionString).getAsJsonObject();

        Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();

        for (Map.Entry<String, JsonElement> entry: entries){
            if(query.equals(entry.getKey())){
                return true;
            }
        }
        return false;
    }

    public boolean checkIfDataExist(){
       // True when the Gson data map holds at least one entry.
       Map<String, String> data = transactionRequest.data;

        if(data.isEmpty()){
            return false;
        }
        return true;
    }

    public boolean checkIfUserExist() {
        // Stops at the key "user" and stores its value in the user field, a side effect onPrint
        // relies on.
        for (Map.Entry<String, String> entry : transactionRequest.data.entrySet()) {
            logger.info("Key: " + entry.getKey() + ", Value: " + entry.getValue());

            if(entry.getKey().equals("user")){
                user = entry.getValue();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onExtract(TPLPath path, TPLStr query, TPLPath output) throws HornApiException {
        logger.info("onExtract");
        logger.info("query: " + query.mValue);
        logger.info("path: " + path.mPath);

        // Only the root path is handled: a known query whose check passes goes to the base class's
        // extraction, a failing check or non-root path returns false, and an unknown query throws
        // HornApiException.
        if (path.length() == 0) {
            boolean outcome;

            switch (query.mValue) {
                case (PATH_VC): {
                    outcome = checkIfVcExist(query.mValue);
                    break;
                }
                case("data"):{
                    outcome = checkIfDataExist();
                    break;
                }
                case ("username"):{
                    outcome = checkIfUserExist();
                    break;
                }
                default:
                    logger.error("Detected unusual");
                    throw new HornApiException();
            }
            if (outcome) {
                return super.onExtract(path, query, output);
            }
        }
        return false;
    }

    @Override
    public ResolvedObj resolveObj(TPLPath path) {
        logger.info("resolveObj @ " + getFormatId() + ": " + String.join(".", path.mPath));


        // For a path a.b.c the parser registered as a receives b.c; a two-element path goes the
        // same way.
        if (path.length() > 1) {
            logger.info("REGISTER  resolveObj path > 1");
            String parserId = path.getBegin();
            FormatParser parser = getParser(parserId);
            return parser.resolveObj(path.pop());
        }

        String pathElement = path.getBegin();
        IAtvApiListener.ResolvedObj cachedResolvedObj;
        switch (pathElement) {
            // A single verifiable_credential element yields the credential's JSON text; any other
            // single element comes from the base class's cache.
            case PATH_VC:
                return genResolvedObj(transactionRequest.total_verifiable_credential_json, PATH_VC);
            default:
                cachedResolvedObj = getCachedResolvedObj(path);
        }
        return cachedResolvedObj;
    }

    @Override
    public boolean onVerifySignature(TPLPath pathToSubject, TPLPath pathToCert) throws HornApiException {

        logger.info("Form: onVerifySignature");
        logger.info("pathToSubject" + pathToSubject.mPath);
        logger.info("pathToCert" + pathToCert.mPath);
        logger.info("length " + pathToSubject.length());

        // At the root, the signature over this whole transaction is checked against the key found
        // at pathToCert, which is resolved through rootListener rather than this parser.
        if (pathToSubject.length() == 0) {
            logger.info("proof "+transactionRequest.proof);

            ResolvedObj sigObj = rootListener.resolveObj(pathToCert);
            logger.info("sigObj " + sigObj);
            logger.info("sigObj.mType " + (sigObj == null ? null : sigObj.mType));
            logger.info("sigObj.mvalue " + (sigObj == null ? null : sigObj.mValue));

            // The resolved object must carry type "pk", the label DIDDocumentFormat.resolveObj
            // passes with its key; otherwise a FAILED report line is added.
            if (sigObj == null || !sigObj.mType.equals("pk")) {
                logger.error("Could not resolve certificate from" + String.join(".", pathToCert.mPath));
                report.addLine("Signature Verification failed: PublicKey error.", ReportStatus.FAILED);
                return false;
            }
            // Registers Bouncy Castle as a JCA provider before Ed25519 verification;
            // Security.addProvider skips a provider whose name is already installed, so repeated
            // calls leave one instance.
            BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
            Security.addProvider(bouncyCastleProvider);

            // The resolved value is multibase text; decoding drops the two prefix bytes to leave
            // the raw key handed to the verifier.
            byte[] pubKeyBytes = decodeKey(sigObj.mValue.toString());
            logger.info("LEN: "+ pubKeyBytes.length);
            logger.info("Key: "+ pubKeyBytes);

            try {
                Ed25519Signature2020LdVerifier verifier = new Ed25519Signature2020LdVerifier(pubKeyBytes);
                boolean valid = verifier.verify(totalTransactionLDObject);

                // Only success adds a report line; a false result is returned without one.
                if (valid) {
                    logger.info("Trans Signature verified");
                    report.addLine("Signature Verification successful.");
                } else {
                    logger.info("Trans Signature failed");
                }
                return valid;
            } catch (GeneralSecurityException | JsonLDException | IOException e) {
                e.printStackTrace();
            }
        }
        else if (pathToSubject.length() >= 1) {
            // Any non-root path is sent to the sub-parser named by its first element as the
            // verify_signature built-in predicate, with that element removed.
            String parserId = pathToSubject.getBegin();
            logger.info("delegating to parser: " + parserId);
            return getParser(parserId).onBuildInPredicate("verify_signature", pathToSubject.pop(), pathToCert);
        }
        logger.warn("Invalid path: " + String.join(".", pathToSubject.mPath));
        return false;
    }

    /**
     * Same decoding as DIDDocumentFormat.decodeKey: multibase decode, then drop the first two
     * bytes, so 34 decoded bytes become 32.
     */
    public static byte[] decodeKey(String keyMultibase) {
        byte[] keyWithPrefix = Multibase.decode(keyMultibase);
        // cut away multicodec prefix
        return Arrays.copyOfRange(keyWithPrefix, 2, keyWithPrefix.length);
    }

    @Override
    public boolean onZokrates(String  predName, TPLPath tplPath) throws HornApiException {
        logger.info("Form: onZokrates");
        logger.info("pathToSubject" + tplPath.mPath);
        logger.info("length " + tplPath.length());

        // At the root, the proof is looked up by predicate name in the transaction's zk_proof map;
        // a missing entry, hash or path each adds a FAILED line and returns false before the
        // compiler runs.
        if (tplPath.length() == 0) {
            logger.info("zk proofs: "+ transactionRequest.zk_proof);
            ZokratesCompiler compiler = new ZokratesCompiler();
            TransactionJsonLD.ZKProofInfo presPredicate;

            presPredicate = transactionRequest.zk_proof.get(predName);
            if (presPredicate ==  null) {
                // we do not have this proof
                logger.info("Missing predicate in transaction: " + predName);
                report.addLine("Missing predicate in transaction: " + predName, ReportStatus.FAILED);
                return false;
            }

            report.addLine("Verifying " + predName + " proof: " + presPredicate);
            if (presPredicate.hash == null) {
                logger.info("Missing hash in zk predicate: " + predName);
                report.addLine("Missing hash in zk predicate: " + predName, ReportStatus.FAILED);
                return false;
            }
            if (presPredicate.path == null) {
                logger.info("Missing path in zk predicate: " + predName);
                report.addLine("Missing path in zk predicate: " + predName, ReportStatus.FAILED);
                return false;
            }

            try {
                // The proof file path and hash from the transaction go, with the predicate name,
                // to the Zokrates compiler; its outcome is reported and returned, and compiler,
                // I/O or interruption errors count as failure.
                boolean zkStatus = compiler.verifyProof(Path.of(presPredicate.path), presPredicate.hash, predName);
                report.addLine("Verification of zkTPL proof done: " + (zkStatus ? "success!" : "failure ..."));
                return zkStatus;
            } catch (ZokratesException | IOException | InterruptedException e) {
                logger.info(String.format("Failed to verify proof: %s", e));
                report.addLine(String.format("Failed to verify proof: %s", e), ReportStatus.FAILED);
                return false;
            }
        } else if (tplPath.length()>=1) {
            // Non-root paths drop their first element and pass the rest to that sub-parser's
            // onZkpPredicate.
            String parserId = tplPath.getBegin();
            logger.info("delegating to parser: " + parserId);
            return getParser(parserId).onZkpPredicate(predName, tplPath.pop());
        }
        logger.warn("Invalid path: " + String.join(".", tplPath.mPath));
        return false;
    }

    @Override
    public boolean onPrint(TPLVar printObj) throws HornApiException {
        logger.info("onPrint:");

        if (printObj instanceof TPLPath) {
            TPLPath p = (TPLPath) printObj;
            // The lone element username prints the user field, which holds a value only after
            // onExtract has handled the query "username" and found a "user" entry; before that the
            // line reads "username: null".
            if (p.length() == 1 && p.getBegin().equals("username")) {
                report.addLine("username: " + user, ReportStatus.PRINT);
                return true;
            }
            // Every other path, single-element ones included, names a sub-parser by its first
            // element and asks it to print the rest; a false status is logged and returned.
            FormatParser parser = getParser(p.getBegin());
            p = p.pop();
            logger.info("calling onPrint on " + parser.getClass().toString());
            boolean status = parser.onBuildInPredicate("print", p);
            if (!status)
                logger.error("Path " + String.join(".", p.mPath) + " not available in this format.");
            return status;
        } else {
            // Only TPLPath print targets are supported.
            throw new UnexpectedArgumentException();
        }
    }

    public String getFormatId() {
        return FORMAT_ID;
    }

    @Override
    public void init() throws Exception {
    }

}
