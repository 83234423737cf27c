package iaik.pdf.cmscades;

/**
 * A CMS/CAdES structure could not be built or checked.
 */
public class CmsCadesException extends Exception {

    public CmsCadesException(String msg) {
        super(msg);
    }

    public CmsCadesException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
