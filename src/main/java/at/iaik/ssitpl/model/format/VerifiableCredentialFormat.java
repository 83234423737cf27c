/*
 * Wraps one JSON-LD verifiable credential, given as a transaction, and answers the verifier's
 * predicates about it. The constructor reads the same text three ways: as a JSON-LD object for
 * signature checks, as a Jackson-mapped VerifiableCredential for field access, and as a Gson tree
 * for the required-field check. It rejects the input if the type or fields are wrong. The
 * predicates calculateAge and resolve store results in age, didDocSubject and didDocIssuer, and
 * resolveObj later returns those fields, so a value is only filled once its predicate has run.
 * Paths with more segments than this class handles go to the sub-parser named by their first
 * segment.
 */
package at.iaik.ssitpl.model.format;

import at.iaik.ssitpl.vc.VerifiableCredential;
import at.evtavel.zok_compiler.specialKeywords.APIexception.HornApiException;
import at.evtavel.zok_compiler.specialKeywords.APIexception.UnexpectedArgumentException;
import at.evtavel.zok_compiler.specialKeywords.IAtvApiListener;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.garrevia.verifier.model.format.AbstractFormatParser;
import eu.garrevia.verifier.model.format.FormatParser;
import eu.garrevia.verifier.model.report.Report;
import eu.garrevia.verifier.model.report.ReportStatus;

import foundation.identity.did.DIDDocument;
import foundation.identity.jsonld.JsonLDException;
import foundation.identity.jsonld.JsonLDObject;

import info.weboftrust.ldsignatures.verifier.Ed25519Signature2020LdVerifier;

import io.ipfs.multibase.Multibase;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uniresolver.ResolutionException;
import uniresolver.client.ClientUniResolver;
import uniresolver.result.ResolveRepresentationResult;

/**
 * Parser registered under the id "verifiableCredential"; the per-credential state below lives as
 * long as the instance.
 */
public class VerifiableCredentialFormat extends AbstractFormatParser {
    private static final String FORMAT_ID = "verifiableCredential";
    private static final String PATH_DIDSUBJECT = "didSubject";
    private static final String PATH_DIDISSUER = "didIssuer";
    private static Logger logger= Logger.getLogger(VerifiableCredentialFormat.class);
    public Map<String, Object> vCredential;
    private VerifiableCredential verifiableCredential = null;
    /**
     * Kept whole, proof included, because the Ed25519 verifier checks the signature against this
     * object.
     */
    private JsonLDObject totalVCLDObject;
    /**
     * Raw text that checkRequiredFields parses again to see which top-level members are present.
     */
    private String totalVcString;
    /**
     * Stays null until onCalculateAge succeeds; resolveObj returns it for the path "birthDate".
     */
    private Integer age;
    /**
     * Set only by resolveDID; resolveObj returns these documents for the didSubject and didIssuer
     * paths.
     */
    private DIDDocument didDocSubject;
    private DIDDocument didDocIssuer;

    /**
     * transaction.toString() must be the credential's JSON. Every rejection, whether unreadable
     * JSON, the wrong first type or a missing field, surfaces as an IllegalArgumentException.
     */
    public VerifiableCredentialFormat(Object transaction, Report report) {
        super(transaction, report);
        ObjectMapper objectMapper = new ObjectMapper();
        // Turning this off lets credentials carry members that VerifiableCredential does not
        // declare.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.totalVCLDObject = JsonLDObject.fromJson(transaction.toString());
        this.totalVcString = transaction.toString();
        try {
            Map<String, Object> map = objectMapper.readValue(transaction.toString().getBytes(), Map.class);
            this.verifiableCredential = objectMapper.convertValue(map, VerifiableCredential.class);

        } catch (IOException e) {
            throw new IllegalArgumentException("Error reading verifiable credential: " + e.getMessage(), e);
        }
        //check if the problem is a VC
        if (!verifiableCredential.type[0].equalsIgnoreCase("verifiableCredential")) {
            System.out.println("Problem is not a VC");
            throw new IllegalArgumentException("Type of the VC: " + verifiableCredential.type[0] + ",  expected: VerifiableCredential");
        }
        // check required fields of a VC exist
        List<String> missingFields = checkRequiredFields();
        // If issuer and proof are both missing, the builder holds "issuer, proof, " and the
        // message becomes "issuer, proof,  are missing!".
        if (!missingFields.isEmpty()) {
            System.out.println("One or more fields are missing in the VC");
            StringBuilder totalMissingFields = new StringBuilder();
            for (String missingField : missingFields) {
                totalMissingFields.append(missingField);
                totalMissingFields.append(", ");
            }
            if (missingFields.size() > 1) {
                throw new IllegalArgumentException(totalMissingFields + " are missing!");
            }
            throw new IllegalArgumentException(totalMissingFields + " is missing!");
        }
        // Copies credentialSubject's id into subject so resolve can use it as the subject DID;
        // without an id entry, subject keeps whatever Jackson set.
        for (Map.Entry<String, String> entry : verifiableCredential.credentialSubject.entrySet()) {
            if (entry.getKey().equals("id")) {
                verifiableCredential.subject = entry.getValue();
            }
        }
    }

    @Override
    public boolean onBuildInPredicate(String predicateName, Object... args) throws HornApiException {
        switch (predicateName) {
            case "resolve":
                System.out.println("ResolveDID");
                return wrapOnResolveDID(args);
            case "calculateAge":
                System.out.println("calculateAge");
                return wrapOnCalculateAge(args);
            default:
                return super.onBuildInPredicate(predicateName, args);
        }
    }

    /**
     * Accepts exactly two arguments, a variable and then a path; any other shape throws
     * UnexpectedArgumentException.
     */
    private boolean wrapOnCalculateAge(Object[] args) throws HornApiException {
        if (args != null && args.length == 2 && args[0] instanceof IAtvApiListener.TPLVar && args[1] instanceof IAtvApiListener.TPLPath) {
            return this.onCalculateAge((IAtvApiListener.TPLVar) args[0], (IAtvApiListener.TPLPath) args[1]);
        } else {
            throw new UnexpectedArgumentException();
        }
    }

    /**
     * Both arguments must be paths; only the first one is used to choose which DID gets resolved.
     */
    private boolean wrapOnResolveDID(Object[] args) throws HornApiException {
        if (args != null && args.length == 2 && args[0] instanceof IAtvApiListener.TPLPath && args[1] instanceof IAtvApiListener.TPLPath) {
            return this.onResolveDID((IAtvApiListener.TPLPath) args[0], (IAtvApiListener.TPLPath) args[1]);
        } else {
            throw new UnexpectedArgumentException();
        }
    }
    /**
     * Checks only that top-level member names exist, not their values, so a member set to JSON
     * null still counts as present. Missing names come back in the order issuer,
     * credentialSubject, proof.
     */
    public List<String> checkRequiredFields() {
        List<String> requiredFields = new ArrayList<>();
        requiredFields.add("issuer");
        requiredFields.add("credentialSubject");
        requiredFields.add("proof");
        JsonObject obj = JsonParser.parseString(totalVcString).getAsJsonObject();
        Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();//will return members of your object
        for (Map.Entry<String, JsonElement> entry : entries) {
            requiredFields.removeIf(requiredField -> requiredField.equals(entry.getKey()));
        }
        return requiredFields;
    }

    /**
     * This is a substring test of the lowercased query against the lowercased second type. With
     * type[1] "Date", the query "birthDate" becomes "birthdate", which contains "date", so the
     * result is true. A credential with fewer than two types returns false.
     */
    public boolean checkIfRequiredSubjectExist(String query) {
        String queryStr = query.toLowerCase();
        if (verifiableCredential.type == null || verifiableCredential.type.length < 2 || verifiableCredential.type[1] == null) {
            return false;
        }
        String type = verifiableCredential.type[1].toLowerCase();
        System.out.println("query " + queryStr + " 1");
        System.out.println("type  " + type);
        if (queryStr.contains(type)) {
            System.out.println("true");
            return true;
        }
        return false;
    }

    @Override
    public boolean onExtract(IAtvApiListener.TPLPath path, IAtvApiListener.TPLStr query, IAtvApiListener.TPLPath output) throws HornApiException {
        System.out.println("query mValue: " + query.mValue);
        if (path.length() == 0) {
            switch (query.mValue) {
                case "birthDate":
                    return checkIfRequiredSubjectExist("birthDate");
                case PATH_DIDSUBJECT:
                    return true;
                case PATH_DIDISSUER:
                    return true;
            }
        }
        String parserId = path.getBegin();
        logger.info("delegating to parser: " + parserId);
        return getParser(parserId).onBuildInPredicate("extract", path.pop(), query, output);
    }

    @Override
    public IAtvApiListener.ResolvedObj resolveObj(IAtvApiListener.TPLPath path) {
        logger.info("resolveObj @ " + getFormatId() + ": " + String.join(".", path.mPath));
        logger.info("VC resolveObj");
        if (path.length() > 1) {
            String parserId = path.getBegin();
            FormatParser parser = getParser(parserId);
            return parser.resolveObj(path.pop());
        } else {
            logger.info("VC :" + path.getBegin());
            switch (path.getBegin()) {
                case "birthDate":
                    logger.info("VC :" + path.getBegin());
                    // The birthDate path yields the computed age in years, tagged INT, not the
                    // date itself.
                    return genResolvedObj(age, "INT");
                case PATH_DIDSUBJECT:
                    logger.info("REGISTER PATH_VC");
                    return genResolvedObj(didDocSubject, "didSubject");
                case PATH_DIDISSUER:
                    logger.info("Resolve Object DID Issuer");
                    return genResolvedObj(didDocIssuer, "didIssuer");
            }
        }
        return null;
    }
    @Override
    public String getFormatId() {
        return FORMAT_ID;
    }

    /**
     * The input must be the one-segment path "birthDate". The output argument is ignored, and the
     * result is stored in age.
     */
    public boolean onCalculateAge(IAtvApiListener.TPLVar input, IAtvApiListener.TPLPath output) throws HornApiException {
        logger.info("VC: onCalculateAge:");
        IAtvApiListener.TPLPath path = (IAtvApiListener.TPLPath) input;
        try {
            if (path.length() == 1 && path.getBegin().equals("birthDate")) {
                Iterator<Map.Entry<String, String>> iterator = this.verifiableCredential.credentialSubject.entrySet().iterator();
                Map.Entry<String, String> entry;
                // Walks credentialSubject until it reaches the key birthDate; if the iterator runs
                // out first, the predicate fails.
                do
                {
                    if (!iterator.hasNext()) {
                        return false;
                    }
                    entry = iterator.next();
                    logger.info(entry.getKey() + ": " + entry.getValue());
                } while (!entry.getKey().equals("birthDate"));
                // A value not in yyyy-MM-dd form throws ParseException, which the catch below
                // turns into false.
                Date birthDate = new SimpleDateFormat("yyyy-MM-dd").parse(entry.getValue());
                // The parser and this conversion both use the system default zone, so the local
                // date matches the written date.
                LocalDate startDate = birthDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate currentDate = LocalDate.now();
                // Period counts only whole years, so a person whose birthday falls tomorrow is
                // still one year younger than the year difference.
                this.age = Period.between(startDate, currentDate).getYears();
                logger.info("age: " + this.age);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Resolves either the subject DID, taken from credentialSubject's id, or the issuer DID. A
     * failed resolution or any other path gives false.
     */
    public boolean onResolveDID(IAtvApiListener.TPLPath tplPath, IAtvApiListener.TPLPath output) throws HornApiException {
        logger.info("VC onResolve @ " + getFormatId() + ":");
        printList("path", tplPath.mPath);

        if (tplPath.length() == 1) {
            switch (tplPath.getBegin()) {
                case "didSubject":
                    try {
                        this.resolveDID(PATH_DIDSUBJECT, verifiableCredential.subject);
                    } catch (ResolutionException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                case "didIssuer":
                    try {
                        this.resolveDID(PATH_DIDISSUER, verifiableCredential.issuer);
                    } catch (ResolutionException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean onVerifySignature(IAtvApiListener.TPLPath pathToSubject, IAtvApiListener.TPLPath pathToCert) throws HornApiException {
        logger.info("VC Form: onVerifySignature");
        logger.info("pathToSubject" + pathToSubject.mPath);
        logger.info("pathToCert" + pathToCert.mPath);
        logger.info("length " + pathToSubject.length());
        if (pathToSubject.length() == 0) {
            logger.info("proof " + verifiableCredential.proof);
            // The certificate path has to resolve, via the root listener, to an object of type
            // "pk" whose value is a multibase-encoded key.
            IAtvApiListener.ResolvedObj sigObj = rootListener.resolveObj(pathToCert);
            if (sigObj != null) {
                logger.info("sigObj.mType "+sigObj.mType);
                logger.info("sigObj.mvalue " + sigObj.mValue);
            }
            if (sigObj == null || !sigObj.mType.equals("pk")) {
                logger.error("Could not resolve certificate from" + String.join(".", pathToCert.mPath));
                report.addLine("Signature Verification failed: PublicKey error.", ReportStatus.FAILED);
                return false;
            }
            BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
            // Security.addProvider returns -1 and changes nothing when the provider is already
            // installed, so calling it on every verification does not stack providers.
            Security.addProvider(bouncyCastleProvider);
            byte[] pubKeyBytes = decodeKey(sigObj.mValue.toString());
            logger.info("Key: " + pubKeyBytes);
            try {
                Ed25519Signature2020LdVerifier verifier = new Ed25519Signature2020LdVerifier(pubKeyBytes);
                // A false result is only logged; the report gets a line only on success or when
                // the key cannot be resolved.
                boolean valid = verifier.verify(totalVCLDObject);
                if(valid){
                    logger.info("VC Signature verified");
                    report.addLine("Signature Verification successful.");
                }else{
                    logger.info("VC Signature failed");
                }
                return valid;
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (JsonLDException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (pathToSubject.length() >= 1) {

            String parserId = pathToSubject.getBegin();
            logger.info("delegating to parser: " + parserId);
            // The first segment chooses the parser, and the rest of the path goes with the
            // certificate path.
            return getParser(parserId).onBuildInPredicate("verify_signature", pathToSubject.pop(), pathToCert);

        }

        // Also reached when verification throws one of the caught exceptions, so those cases
        // return false with this same warning.
        logger.warn("Invalid path: " + String.join(".", pathToSubject.mPath));
        return false;
    }

    @Override
    public void init() throws Exception {
    }

    /**
     * Each call builds a new client and sends a request to the universal resolver, asking for a
     * DID document in JSON-LD. The query value decides which field receives the result, and any
     * other value discards it.
     */
    public void resolveDID(String query, String did) throws ResolutionException {
        final String RESOLVER_BASE = "https://dev.uniresolver.io";
        final String RESOLVER = RESOLVER_BASE + "/1.0/identifiers/";

        logger.info("Resolving DID " + did+ " ...");

        Map<String, Object> resolveOptions = new HashMap<String, Object>();
        resolveOptions.put("accept", "application/did+ld+json");
        ClientUniResolver uniResolver = new ClientUniResolver();
        uniResolver.setResolveUri(RESOLVER);

        ResolveRepresentationResult resolveRepresentationResult = uniResolver.resolveRepresentation(did, resolveOptions);

        if(query.equals(PATH_DIDSUBJECT)){
            this.didDocSubject = resolveRepresentationResult.toResolveDataModelResult().getDidDocument();
        }else if(query.equals(PATH_DIDISSUER)){
            this.didDocIssuer = resolveRepresentationResult.toResolveDataModelResult().getDidDocument();
        }
        // This fires whenever either document is still missing, for example right after resolving
        // only the subject.
        if(didDocSubject == null || didDocIssuer == null){
            logger.error("Issuer or Subject null!");
        }
    }


    /**
     * The key bytes left after the prefix are what onVerifySignature passes to the Ed25519
     * verifier. Input that decodes to fewer than two bytes makes copyOfRange throw
     * IllegalArgumentException.
     */
    public static byte[] decodeKey(String keyMultibase) {
        // Decode the multibase key
        byte[] keyWithPrefix = Multibase.decode(keyMultibase);

        // Drop the two leading prefix bytes
        return Arrays.copyOfRange(keyWithPrefix, 2, keyWithPrefix.length);
    }
}
