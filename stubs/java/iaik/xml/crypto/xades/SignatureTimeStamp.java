// Stand-in for XSECT's iaik.xml.crypto.xades.SignatureTimeStamp, which no registry here serves.
package iaik.xml.crypto.xades;

public interface SignatureTimeStamp extends XAdESTimeStamp {
}
