// Stand-in for IAIK-CMS's iaik.cms.SignedDataInOutStream, which no registry here serves: a
// SignedData parsed to be written out again with added attributes.
package iaik.cms;

public class SignedDataInOutStream extends SignedDataStream {

    /**
     * @param detachedContent the signed content when it is not encapsulated, else null
     */
    public SignedDataInOutStream(byte[] encoded, byte[] detachedContent) throws CMSParsingException {
        super(encoded, detachedContent);
    }
}
