/*
 * Wraps Bouncy Castle's signature-policy-identifier structure as an IAIK attribute value,
 * converting between the two libraries with toBC and fromBC on decoding and encoding. A value is
 * either built from a policy OID, a hash algorithm and a policy hash, or starts empty and is
 * filled by decode.
 */
package iaik.pdf.asn1objects;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.AttributeValue;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The signature-policy-identifier attribute (1.2.840.113549.1.9.16.2.15) of CAdES-EPES: the
 * policy's OID and the hash of the policy document.
 */
public class SignaturePolicyIdentifier extends AttributeValue {

    /**
     * The attribute type OID is taken from Bouncy Castle's PKCS constants, so both libraries name
     * the same attribute.
     */
    public static final ObjectID oid = new ObjectID(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId(), "SignaturePolicyIdentifier");

    private org.bouncycastle.asn1.esf.SignaturePolicyIdentifier value;

    /**
     * Leaves the value unset for decode to fill.
     */
    public SignaturePolicyIdentifier() {
    }

    public SignaturePolicyIdentifier(ObjectID policyId, AlgorithmID hashAlgorithm, byte[] policyHash) throws CodingException {
        // The IAIK algorithm ID is converted to its Bouncy Castle form. The hash bytes are wrapped
        // in an OCTET STRING without any check of their length against the algorithm.
        value = new org.bouncycastle.asn1.esf.SignaturePolicyIdentifier(new SignaturePolicyId(new ASN1ObjectIdentifier(policyId.getID()),
                new OtherHashAlgAndValue(AlgorithmIdentifier.getInstance(hashAlgorithm.toASN1Object().toBC()), new DEROctetString(policyHash))));
    }

    @Override
    public void decode(ASN1Object object) throws CodingException {
        try {
            value = org.bouncycastle.asn1.esf.SignaturePolicyIdentifier.getInstance(object.toBC());
        } catch (IllegalArgumentException e) {
            // Bouncy Castle reports a structure that does not match with IllegalArgumentException.
            // That exception is turned into the CodingException the attribute API declares.
            throw new CodingException("Not a SignaturePolicyIdentifier: " + e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        // Encodes from the Bouncy Castle value in its current state, whether it came from the
        // constructor or from decode.
        return ASN1Object.fromBC(value);
    }

    @Override
    public ObjectID getAttributeType() {
        return oid;
    }

    @Override
    public boolean multipleAllowed() {
        return false;
    }
}
