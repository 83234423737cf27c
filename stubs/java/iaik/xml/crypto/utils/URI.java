// Stand-in for XSECT's iaik.xml.crypto.utils.URI, which no registry here serves: a URI
// reference over java.net.URI.
package iaik.xml.crypto.utils;

import java.net.URISyntaxException;

public class URI {

    private final java.net.URI uri;

    public URI(String uri) throws URIException {
        try {
            this.uri = new java.net.URI(uri);
        } catch (URISyntaxException e) {
            throw new URIException(e.getMessage());
        }
    }

    /**
     * True for a same-document reference: a fragment and nothing else, e.g. "#xyz".
     */
    public boolean isReference() {
        return uri.getScheme() == null && uri.getRawAuthority() == null
                && uri.getRawPath().isEmpty() && uri.getRawQuery() == null && uri.getRawFragment() != null;
    }

    /**
     * The fragment, without its "#".
     */
    public String getReference() {
        return uri.getFragment();
    }
}
