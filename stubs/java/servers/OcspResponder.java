// Stand-in for an OCSP responder (RFC 6960 over HTTP), which can't be had here: serves on
// 127.0.0.1 and signs with the CA key it is started with. Each certificate asked about is
// "good" unless its serial was listed as revoked at start, or "unknown" if another CA issued it.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OcspResponder {

    /**
     * Starts answering on 127.0.0.1 at port (0: any free port; the server tells which).
     */
    public static HttpServer start(PrivateKey caKey, X509Certificate caCert, int port, Set<BigInteger> revoked) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // Only the request body is read, whatever the HTTP method, so an RFC 6960 GET request,
            // which carries the request base64-encoded in the URL path, gets a malformedRequest
            // answer here rather than a status.
            send(exchange, "application/ocsp-response", answer(exchange.getRequestBody().readAllBytes(), caKey, caCert, revoked));
        });
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] answer(byte[] encodedRequest, PrivateKey caKey, X509Certificate caCert, Set<BigInteger> revoked) throws IOException {
        try {
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, sign(new OCSPReq(encodedRequest), caKey, caCert, revoked)).getEncoded();
        } catch (Exception e) {
            try {
                return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
            } catch (OCSPException never) {
                throw new IOException(never);
            }
        }
    }

    private static BasicOCSPResp sign(OCSPReq request, PrivateKey caKey, X509Certificate caCert, Set<BigInteger> revoked) throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        X509CertificateHolder ca = new JcaX509CertificateHolder(caCert);
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caCert.getPublicKey(), digests.get(CertificateID.HASH_SHA1));
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            if (!id.matchesIssuer(ca, digests)) {
                builder.addResponse(id, new UnknownStatus());
            } else if (revoked.contains(id.getSerialNumber())) {
                // The revocation time given is the moment of the query, not a date recorded when
                // the certificate was revoked, as a real responder would report.
                builder.addResponse(id, new RevokedStatus(new Date(), CRLReason.unspecified));
            } else {
                // Each entry is added with no nextUpdate time, so a client cannot tell from it how
                // long the answer stays current.
                builder.addResponse(id, CertificateStatus.GOOD);
            }
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        String algorithm = "SHA256with" + ("EC".equals(caKey.getAlgorithm()) ? "ECDSA" : caKey.getAlgorithm());
        return builder.build(new JcaContentSignerBuilder(algorithm).build(caKey), new X509CertificateHolder[] {ca}, new Date());
    }

    /**
     * Arguments: CA key (PEM), CA certificate (PEM), port, and the revoked serials in decimal.
     */
    public static void main(String[] args) throws Exception {
        Set<BigInteger> revoked = new HashSet<>();
        for (int i = 3; i < args.length; i++) {
            revoked.add(new BigInteger(args[i]));
        }
        HttpServer server = start(readKey(args[0]), readCertificate(args[1]), Integer.parseInt(args[2]), revoked);
        System.out.println("OCSP responder on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static PrivateKey readKey(String path) throws IOException {
        try (PEMParser parser = new PEMParser(new FileReader(path))) {
            Object key = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            return key instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) key).getPrivate()
                    : converter.getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) key);
        }
    }

    static X509Certificate readCertificate(String path) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(path))) {
            return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) parser.readObject());
        }
    }
}
