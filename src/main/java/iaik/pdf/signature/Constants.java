package iaik.pdf.signature;

/**
 * Names of the PDF signature dictionary.
 */
public class Constants {

    /**
     * The /SubFilter values, each with its PDF name.
     */
    public enum SubFilter {
        ETSI_CADES_DETACHED("ETSI.CAdES.detached"),
        ADBE_PKCS7_DETACHED("adbe.pkcs7.detached"),
        ADBE_PKCS7_SHA1("adbe.pkcs7.sha1");

        private final String name;

        SubFilter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
