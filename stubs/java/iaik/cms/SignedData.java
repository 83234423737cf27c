// Stand-in for IAIK-CMS's iaik.cms.SignedData, which no registry here serves: a SignedData held
// in memory.
package iaik.cms;

public class SignedData extends SignedDataStream {

    /**
     * @param detachedContent the signed content when it is not encapsulated, else null
     */
    public SignedData(byte[] encoded, byte[] detachedContent) throws CMSParsingException {
        super(encoded, detachedContent);
    }
}
