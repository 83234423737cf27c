// Stand-in for IAIK-CMS's iaik.cms.RevocationInfoChoices, which no registry here serves.
package iaik.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The CRLs and other revocation information of a SignedData.
 */
public class RevocationInfoChoices {

    private final List<RevocationInfoChoice> choices = new ArrayList<>();

    public void addRevocationInfoChoices(RevocationInfoChoice[] revocationInfoChoices) {
        choices.addAll(Arrays.asList(revocationInfoChoices));
    }

    public RevocationInfoChoice[] getRevocationInfoChoices() {
        return choices.toArray(new RevocationInfoChoice[0]);
    }
}
