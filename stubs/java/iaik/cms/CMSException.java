// Stand-in for IAIK-CMS's iaik.cms.CMSException, which no registry here serves.
package iaik.cms;

/**
 * A CMS structure could not be built or processed.
 */
public class CMSException extends Exception {

    public CMSException(String message) {
        super(message);
    }
}
