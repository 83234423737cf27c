// Stand-in for XSECT's iaik.xml.crypto.utils.DOMUtils, which no registry here serves.
package iaik.xml.crypto.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DOMUtils {

    public static Document getOwnerDocument(Node node) {
        return node instanceof Document ? (Document) node : node.getOwnerDocument();
    }
}
