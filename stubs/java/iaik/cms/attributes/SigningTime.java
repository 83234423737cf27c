// Stand-in for IAIK-CMS's iaik.cms.attributes.SigningTime, which no registry here serves.
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

import java.util.Date;

import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;

/**
 * The signing-time attribute (1.2.840.113549.1.9.5).
 */
public class SigningTime extends AttributeValue {

    private static final ObjectID TYPE = new ObjectID(CMSAttributes.signingTime.getId(), "SigningTime");

    private Time time;

    /**
     * Now.
     */
    public SigningTime() {
        time = new Time(new Date());
    }

    @Override
    public void decode(ASN1Object object) throws CodingException {
        try {
            time = Time.getInstance(object.toBC());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not a time: " + e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        return ASN1Object.fromBC(time);
    }

    @Override
    public ObjectID getAttributeType() {
        return TYPE;
    }

    @Override
    public boolean multipleAllowed() {
        return false;
    }
}
