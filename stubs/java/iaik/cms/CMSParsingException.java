// Stand-in for IAIK-CMS's iaik.cms.CMSParsingException, which no registry here serves.
package iaik.cms;

/**
 * A CMS structure could not be parsed.
 */
public class CMSParsingException extends CMSException {

    public CMSParsingException(String message) {
        super(message);
    }
}
