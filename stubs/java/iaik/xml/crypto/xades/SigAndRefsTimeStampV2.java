// Stand-in for XSECT's iaik.xml.crypto.xades.SigAndRefsTimeStampV2, which no registry here serves.
package iaik.xml.crypto.xades;

public interface SigAndRefsTimeStampV2 extends XAdESTimeStamp {
}
