package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RefsOnlyTimeStampV2;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStampV2;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents the xades:TimeStampValidationData-element.
 * <pre>
 * &lt;xs:complexType name="ValidationDataType"&gt;
 *   &lt;xs:choice&gt;
 *     &lt;xs:element ref="xades:CertificateValues" minOccurs="0"/&gt;
 *     &lt;xs:element ref="xades:RevocationValues" minOccurs="0"/&gt;
 *     &lt;xs:element ref="xades:EncapsulatedCRLValues" minOccurs="0" maxOccurs="unbounded"/&gt;
 *     &lt;xs:element ref="xades:EncapsulatedOCSPValues" minOccurs="0" maxOccurs="unbounded"/&gt;
 *     &lt;xs:any namespace="##other" minOccurs="0" maxOccurs="unbounded"/&gt;
 *   &lt;/xs:choice&gt;
 *   &lt;xs:attribute name="Id" type="xs:ID" use="optional"/&gt;
 *   &lt;xs:attribute name="URI" type="xs:anyURI" use="optional"/&gt;
 * &lt;/xs:complexType&gt;
 * &lt;xs:element name="TimeStampValidationData" type="xades:ValidationDataType"/&gt;
 * </pre>
 */
public class TimeStampValidationDataImpl extends
		XadesDOMStructure implements TimeStampValidationData, DOMURIReference {

	private CertificateValues certificateValues;

	private RevocationValues revocationValues;

	private String id;

	// the URI of the element, may be null if not set
	private String uriReference;

	private XAdESTimeStamp timeStamp;

	/**
	 * Creates a <code>TimeStampValidationDataImpl</code> from the element
	 * <code>Node</code> in <code>TimeStampValidationData</code>.
	 *
	 * @param here pointer to the <code>TimeStampValidationData</code> element in
	 * the DOM tree.
	 * @param context the <code>DOMCryptoContext</code>.
	 * @exception MarshalException if unmarshalling of <code>TimeStampValidationData</code>
	 * element fails.
	 */
	public TimeStampValidationDataImpl(DOMCryptoContext context, Node here)
			throws MarshalException {
		// The node must be in place before unmarshal reads its children and attributes.
		super(here);

		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}

		unmarshal(context);
	}

	/**
	 * Creates a new <code>TimeStampValidationDataImpl</code> from the provided
	 * parameters.
	 *
	 * @param certificateValues list of the certificate values.
	 * @param crls list of the CRL values.
	 * @param ocsps list of the OCSP values.
	 * @param otherValidationData list of other revocation values.
	 * @param uri The URI to reference, a URI reference or <code>null</code>. <b>Note</b>: At the moment only barenames, i.e. URIs of the form "#xyz" are allowed.
	 * @param id the id.
	 * @throws IllegalArgumentException if <code>uri</code> is not a bare name.
	 */
	public TimeStampValidationDataImpl(List certificateValues, List crls, List ocsps, List otherValidationData, String uri, String id) {
		// Both wrappers are always built here, so neither child is null in the resulting
		// structure.
		this(new CertificateValuesImpl(certificateValues, null), new RevocationValuesImpl(crls, ocsps, otherValidationData, null), uri, id);
	}

	public TimeStampValidationDataImpl(CertificateValues certificateValues, RevocationValues revocationValues, String uri, String id) {
		this.certificateValues = certificateValues;
		this.revocationValues = revocationValues;
		// Runs before the id is assigned. An invalid uri throws IllegalArgumentException and no
		// object is created.
		setURI(uri);
		this.id = id;
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.XMLStructure#getType()
	 */
	public String getType() {
		return null;
	}

	/**
	 * Returns the <code>TimeStampValidationData</code> node.
	 * @return the <code>TimeStampValidationData</code> node.
	 */
	@Override
	public Node getHere() {
		return super.getHere();
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.XMLStructure#getLocalName()
	 */
	public String getLocalName() {
		return "TimeStampValidationData";
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.XMLStructure#getNamespace()
	 */
	public String getNamespace() {
		// XAdES v1.4.1 namespace, which holds TimeStampValidationData.
		return "http://uri.etsi.org/01903/v1.4.1#";
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.XMLStructure#getId()()
	 */
	public String getId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.DOMURIReference#getURI()
	 */
	public String getURI() {
		// The stored value has no '#', so it is added back for callers and for the marshalled
		// attribute.
		return (uriReference != null)? "#" + uriReference:null;
	}

	// SDK method

	/**
	 * Returns the certificate values.
	 * @return the certificate values.
	 */
	public CertificateValues getCertificateValues() {
		return certificateValues;
	}

	/**
	 * Returns the revocation values.
	 * @return the revocation values.
	 */
	public RevocationValues getRevocationValues() {
		return revocationValues;
	}

	/**
	 * Returns the content as a list of child structures.
	 * @return the content of this element as a <code>List</code> of {@link javax.xml.crypto.XMLStructure}s. Must not be <code>null</code>.
	 */
	protected List getChildStructures() {
		// Entries follow those of the superclass: CertificateValues first, then RevocationValues.
		// Null fields are skipped.
		List childStructures = super.getChildStructures();

		if (certificateValues != null) {
			childStructures.add(certificateValues);
		}

		if (revocationValues != null) {
			childStructures.add(revocationValues);
		}

		return childStructures;
	}

	/**
	 * Puts provided child structure to the list of internal content elements.
	 *
	 * @param structure the child structure to add.
	 * @throws MarshalException if new structure is of unsupported type.
	 */
	protected void putChildStructure(DOMStructure structure)
			throws MarshalException {
		super.putChildStructure(structure);

		// A later child of the same type replaces an earlier one, so only the last of each is
		// kept.
		if (structure instanceof CertificateValues) {

			certificateValues = (CertificateValues) structure;

		} else if (structure instanceof RevocationValues) {
			revocationValues = (RevocationValues) structure;
		}
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.xades.impl.dom.DOMObject#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
	 */
	protected Attr marshalIDAttribute(DOMCryptoContext context, Element qualifierElement) {
		// The superclass result is discarded. The new Id attribute is returned without being
		// attached to the element here.
		super.marshalIDAttribute(context, qualifierElement);

		// marshal id
		if (id != null) {
			Attr attribute = qualifierElement.getOwnerDocument().createAttributeNS("", "Id");
			attribute.setValue(id);
			return attribute;
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.xades.impl.dom.DOMObject#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
	 */
	protected void marshalAttributes(DOMCryptoContext context, Element el) throws MarshalException {
		super.marshalAttributes(context, el);

		// marshal URI
		Document document = DOMUtils.getOwnerDocument(el);
		// Besides writing the attribute, this repeats the context lookup. Its result overwrites
		// any time stamp resolved earlier, even with null.
		if (uriReference != null) {
			Attr attribute = document.createAttributeNS("", "URI");
			attribute.setValue(getURI());
			el.setAttributeNodeNS(attribute);

			// check if time stamp contained in URI information has been unmarshalled
			timeStamp = (XAdESTimeStamp) context.get(DOMStructure.newIDforLookUp(uriReference));
		}
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.xades.impl.dom.DOMObject#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
	 */
	protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
		super.unmarshalAttributes(attributes, context);

		// The "URI" attribute wins; the "UR" attribute is read only when "URI" is absent.
		Attr urAttr = (Attr) attributes.getNamedItemNS(null, "UR");

		Attr uriAttr = (Attr) attributes.getNamedItemNS(null, "URI");
		if (uriAttr == null) {
			uriAttr = urAttr;
		}

		// unmarshal URI
		if (uriAttr != null) {
			try {
				setURI(uriAttr.getValue());

				// check if time stamp contained in URI information has been unmarshalled
				timeStamp = (XAdESTimeStamp) context.get(DOMStructure.newIDforLookUp(uriReference));
			} catch (ClassCastException e) {
				// An element under that id that is not an XAdESTimeStamp fails the cast. The
				// anonymous subclass keeps the ClassCastException reachable through getCause.
				throw new MarshalException(getLocalName() + " element doesn't contain a valid URI-attribute. " +
						"It MUST refer to a TimeStamp."){
					private final ClassCastException cause = e;
					public Throwable getCause() {
						return cause;
					}
				};
			} catch (IllegalArgumentException e) {
				// Raised by setURI when the value cannot be parsed or is not a bare name.
				throw new MarshalException(getLocalName() + " element doesn't contain a valid URI-attribute.");
			}
		}

		// unmarshal Id
		id = unmarshalIDAttribute(attributes, context, "Id");
	}

	/**
	 * Accepts only same-document bare names: "#ts-1" is stored as "ts-1", and getURI gives back
	 * "#ts-1". A URI without a fragment, or one whose fragment starts with "xpointer(" or
	 * "xmlns(", throws IllegalArgumentException. A null argument leaves any earlier reference as
	 * it was.
	 */
	public void setURI(String uri) {
		if (uri != null) {
			URI uriObject;

			try {
				uriObject = new URI(uri);
			} catch (URIException e) {
				throw new IllegalArgumentException(e.getMessage());
			}

			//check, if the provided URI is a valid barename XPointer
			String xPointer;
			if (uriObject.isReference()) {
				xPointer = uriObject.getReference();
				if (xPointer.startsWith("xpointer(") || xPointer.startsWith("xmlns(")) {
					throw new IllegalArgumentException("URI '" + uri + "' is not a valid barename XPointer.");
				}
			} else {
				throw new IllegalArgumentException("URI '" + uri + "' is not a valid barename XPointer.");
			}

			this.uriReference = xPointer;
		}
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("  " + getLocalName() + ":\n");
		result.append("    CertificateValues : " + getCertificateValues() + "\n");
		result.append("    DigestValue : " + getRevocationValues() + "\n");
		return result.toString();
	}

	/**
	 * This method provides internal usage and tries to resolve the time stamp chained
	 * to this <code>TimeStampValidationData</code>
	 * @return the time stamp related to this object or <code>null</code>
	 * if no such has been found.
	 */
	XAdESTimeStamp resolveTimeStamp(DOMStructure qualifyingProperties) throws MarshalException {
		// A resolved time stamp is kept, so later calls return it without looking again.
		if (timeStamp != null) {
			return timeStamp;
		}

		// A time stamp over the signature or its references is taken as the one this data belongs
		// to. Any other structure leaves the result null.
		if (qualifyingProperties instanceof XAdESTimeStamp) {
			if (qualifyingProperties instanceof SignatureTimeStamp ||
					qualifyingProperties instanceof RefsOnlyTimeStamp ||
					qualifyingProperties instanceof RefsOnlyTimeStampV2 ||
					qualifyingProperties instanceof SigAndRefsTimeStamp ||
					qualifyingProperties instanceof SigAndRefsTimeStampV2 ||
					qualifyingProperties instanceof ArchiveTimeStamp) {

				timeStamp = (XAdESTimeStamp) qualifyingProperties;
			} else if (uriReference == null && (qualifyingProperties instanceof IndividualDataObjectsTimeStamp
					|| qualifyingProperties instanceof AllDataObjectsTimeStamp)) {

				// throw new exception if there is no explicit URI declared
				// and TSVD is not qualified by its own by an IndividualDataObjectsTimeStamp and/or
				// AllDataObjectsTimeStamp

				throw new MarshalException("For IndividualDataObjectsTimeStamp or AllDataObjectTimeStamp " +
				"the URI attribute within the corresponding xadesv141:TimeStampValidationData element SHALL be used " +
				"to reference the specific signed container embedding time-stamp tokens whose validation data that element actually contains." );
			}
		}

		return timeStamp;
	}

	/**
	 * This method provides internal usage and tries to resolve the time stamp chained
	 * to this <code>TimeStampValidationData</code>
	 * @return the time stamp related to this object or <code>null</code>
	 * if no such has been found.
	 */
	XAdESTimeStamp resolveTimeStamp(DOMCryptoContext context) throws MarshalException {
		// Lookup only. Unlike the overload above, this never infers the time stamp from a
		// structure.
		if (timeStamp != null) {
			return timeStamp;
		}

		// look up the time stamp referenced by the URI attribute
		if (uriReference != null) {
			try {
				// Returns null while the referenced time stamp is not yet registered in the
				// context. The next call tries again.
				timeStamp = (XAdESTimeStamp) context.get(DOMStructure.newIDforLookUp(uriReference));
			} catch (ClassCastException e) {
				throw new MarshalException(getLocalName() + " element doesn't contain a valid URI-attribute. " +
				"It MUST refer to a TimeStamp."){
					private final ClassCastException cause = e;
					public Throwable getCause() {
						return cause;
					}
				};
			}
		}

		return timeStamp;
	}

}
