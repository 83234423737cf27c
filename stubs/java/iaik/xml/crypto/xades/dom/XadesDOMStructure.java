// Stand-in for XSECT's iaik.xml.crypto.xades.dom.XadesDOMStructure, which no registry here
// serves: the frame that marshals a XAdES element (its Id, attributes and child structures) and
// reads it back, with hooks for subclasses.
package iaik.xml.crypto.xades.dom;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class XadesDOMStructure extends DOMStructure {

    private Node here;

    protected XadesDOMStructure() {
    }

    protected XadesDOMStructure(Node here) {
        this.here = here;
    }

    public Node getHere() {
        return here;
    }

    public abstract String getLocalName();

    public abstract String getNamespace();

    /**
     * Appends the element: the Id attribute, the other attributes, then the child structures.
     */
    @Override
    public void marshal(Node parent, String prefix, DOMCryptoContext context) throws MarshalException {
        Element element = DOMUtils.getOwnerDocument(parent).createElementNS(getNamespace(),
                prefix == null || prefix.isEmpty() ? getLocalName() : prefix + ":" + getLocalName());
        parent.appendChild(element);
        here = element;
        Attr id = marshalIDAttribute(context, element);
        if (id != null) {
            element.setAttributeNodeNS(id);
            element.setIdAttributeNode(id, true);
            context.put(newIDforLookUp(id.getValue()), this);
        }
        marshalAttributes(context, element);
        for (Object child : getChildStructures()) {
            ((DOMStructure) child).marshal(element, prefix, context);
        }
    }

    /**
     * Reads the attributes and the child elements of the element this structure was made from.
     * A child named N is read by the class NImpl beside the subclass, through its
     * (DOMCryptoContext, Node) constructor.
     */
    protected void unmarshal(DOMCryptoContext context) throws MarshalException {
        unmarshalAttributes(here.getAttributes(), context);
        for (Node child = here.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = getClass().getPackageName() + "." + child.getLocalName() + "Impl";
            try {
                putChildStructure((DOMStructure) Class.forName(name)
                        .getConstructor(DOMCryptoContext.class, Node.class).newInstance(context, child));
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof MarshalException ? (MarshalException) e.getCause()
                        : new MarshalException("Cannot read " + child.getLocalName(), e.getCause());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new MarshalException("Unsupported element " + child.getLocalName() + " in " + getLocalName());
            }
        }
    }

    /**
     * The child structures to marshal, in order; a new list each time.
     */
    protected List getChildStructures() {
        return new ArrayList<>();
    }

    protected void putChildStructure(DOMStructure structure) throws MarshalException {
    }

    /**
     * The Id attribute to set on the element, or null.
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        return null;
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    }

    /**
     * The value of the Id attribute of that name, or null; the element becomes findable by it.
     */
    protected String unmarshalIDAttribute(NamedNodeMap attributes, DOMCryptoContext context, String attributeName) {
        Attr id = (Attr) attributes.getNamedItemNS(null, attributeName);
        if (id == null) {
            return null;
        }
        ((Element) here).setIdAttributeNode(id, true);
        context.put(newIDforLookUp(id.getValue()), this);
        return id.getValue();
    }
}
