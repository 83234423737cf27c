/*
 * Builds an RFC 3161 time-stamp request for a given hash, posts it to a time-stamp authority over
 * HTTP and returns the reply as an IAIK TimeStampToken. getTimeStampToken builds the request with
 * Bouncy Castle and hands its DER bytes to post. It then checks the Bouncy Castle response against
 * that request and decodes the token again with IAIK's DER coder. Transport and parsing failures
 * surface as CmsCadesException, while a response that does not match or carries no token surfaces
 * as TspVerificationException.
 */
package iaik.pdf.cmscades;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Asks a time-stamp authority (RFC 3161 over HTTP) to stamp a hash.
 */
public class TimeStampTokenUtil {

    /**
     * The token the TSA at tsaUrl gives for the imprint, checked against the request.
     *
     * @param messageImprint the hash to stamp
     * @param digestAlgorithmName the algorithm that made the hash
     * @param tsaUsername user for HTTP basic authentication, or null for none
     */
    public static TimeStampToken getTimeStampToken(byte[] messageImprint, String digestAlgorithmName, String tsaUrl,
                                                   String tsaUsername, String tsaPw) throws CmsCadesException, TspVerificationException {
        // The name is resolved through IAIK's registry, and its OID is then handed to Bouncy
        // Castle, so both libraries refer to the same algorithm.
        AlgorithmID algorithm = AlgorithmID.getAlgorithmID(digestAlgorithmName);
        if (algorithm == null) {
            throw new CmsCadesException("Unknown digest algorithm " + digestAlgorithmName);
        }
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asks the authority to put its signing certificate into the token.
        generator.setCertReq(true);
        // The nonce is 64 random bits, a non-negative value below 2^64, which the response must
        // echo for validate to pass.
        TimeStampRequest request = generator.generate(new ASN1ObjectIdentifier(algorithm.getAlgorithm().getID()),
                messageImprint, new BigInteger(64, new SecureRandom()));
        TimeStampResponse response;
        try {
            // The response constructor parses the returned bytes, so a malformed body ends here as
            // a TSPException, just like an HTTP failure.
            response = new TimeStampResponse(post(tsaUrl, request.getEncoded(), tsaUsername, tsaPw));
        } catch (IOException | TSPException e) {
            throw new CmsCadesException("Time-stamp authority " + tsaUrl + " gave no response.", e);
        }
        try {
            // validate compares the response with this request; a response without a token is left
            // to the null check below, whose message carries the authority's status text.
            response.validate(request);
        } catch (TSPException e) {
            throw new TspVerificationException("Time-stamp response does not match the request: " + e.getMessage());
        }
        if (response.getTimeStampToken() == null) {
            throw new TspVerificationException("Time-stamp authority refused: " + response.getStatusString());
        }
        try {
            // The Bouncy Castle token is re-encoded to DER and decoded by IAIK's DerCoder, turning
            // it into the IAIK type callers expect.
            return new TimeStampToken(DerCoder.decode(response.getTimeStampToken().getEncoded()));
        } catch (IOException | CodingException | CMSParsingException e) {
            throw new CmsCadesException("Time-stamp token could not be read.", e);
        }
    }

    /**
     * Sends one POST with the request as body and returns the whole response body; any status
     * other than 200 becomes an IOException naming the code.
     */
    private static byte[] post(String tsaUrl, byte[] request, String user, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(tsaUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        if (user != null) {
            // A null password counts as empty: user "u" with no password gives "u:", which is sent
            // as "Basic dTo=".
            String credentials = user + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // The body must be written and the stream closed before getResponseCode, which is what
        // sends the request and reads the status.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
