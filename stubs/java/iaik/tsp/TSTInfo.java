// Stand-in for IAIK-TSP's iaik.tsp.TSTInfo, which no registry here serves: the content of a
// time-stamp token over BouncyCastle's TimeStampTokenInfo.
package iaik.tsp;

import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TSTInfo {

    private final TimeStampTokenInfo info;

    TSTInfo(TimeStampTokenInfo info) {
        this.info = info;
    }

    public MessageImprint getMessageImprint() {
        return new MessageImprint(info.getMessageImprintDigest());
    }
}
