// Stand-in for IAIK-CMS's iaik.cms.SDSEncodeListener, which no registry here serves.
package iaik.cms;

/**
 * Called while a SignedDataStream is encoded, once its signature values exist.
 */
public abstract class SDSEncodeListener {

    public abstract void afterComputeSignature(SignedDataStream signedData) throws CMSException;
}
