// Stand-in for IAIK-CMS's iaik.cms.SignerInfo, which no registry here serves: as far as signing
// needs it, the signer's digest algorithm.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

public class SignerInfo {

    private final AlgorithmID digestAlgorithm;

    public SignerInfo(AlgorithmID digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }
}
