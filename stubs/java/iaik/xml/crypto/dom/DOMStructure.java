// Stand-in for XSECT's iaik.xml.crypto.dom.DOMStructure, which no registry here serves: an XML
// structure that marshals itself into a DOM tree.
package iaik.xml.crypto.dom;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public abstract class DOMStructure implements XMLStructure {

    /**
     * The key under which a structure with that Id is kept in a DOMCryptoContext.
     */
    public static Object newIDforLookUp(String id) {
        return "#id:" + id;
    }

    /**
     * Appends this structure's element to parent.
     */
    public abstract void marshal(Node parent, String prefix, DOMCryptoContext context) throws MarshalException;

    @Override
    public boolean isFeatureSupported(String feature) {
        if (feature == null) {
            throw new NullPointerException();
        }
        return false;
    }
}
