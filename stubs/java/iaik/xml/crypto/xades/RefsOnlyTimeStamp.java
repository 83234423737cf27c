// Stand-in for XSECT's iaik.xml.crypto.xades.RefsOnlyTimeStamp, which no registry here serves.
package iaik.xml.crypto.xades;

public interface RefsOnlyTimeStamp extends XAdESTimeStamp {
}
