// Stand-in for IAIK-TSP's iaik.tsp.TimeStampToken, which no registry here serves: an RFC 3161
// time-stamp token over BouncyCastle's.
package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;

import java.io.IOException;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;

public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    public TimeStampToken(ASN1Object contentInfo) throws CodingException, CMSParsingException {
        try {
            token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(ContentInfo.getInstance(contentInfo.toBC())));
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not a ContentInfo: " + e.getMessage());
        } catch (TSPException | IOException | org.bouncycastle.cms.CMSException e) {
            throw new CMSParsingException("Not a time-stamp token: " + e.getMessage());
        }
    }

    public TSTInfo getTSTInfo() {
        return new TSTInfo(token.getTimeStampInfo());
    }

    public byte[] getEncoded() throws CMSException {
        try {
            return token.getEncoded();
        } catch (IOException e) {
            throw new CMSException("Cannot encode time-stamp token: " + e.getMessage());
        }
    }
}
