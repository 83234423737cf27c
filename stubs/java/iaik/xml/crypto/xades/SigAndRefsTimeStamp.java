// Stand-in for XSECT's iaik.xml.crypto.xades.SigAndRefsTimeStamp, which no registry here serves.
package iaik.xml.crypto.xades;

public interface SigAndRefsTimeStamp extends XAdESTimeStamp {
}
