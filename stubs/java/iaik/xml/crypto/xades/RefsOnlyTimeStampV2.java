// Stand-in for XSECT's iaik.xml.crypto.xades.RefsOnlyTimeStampV2, which no registry here serves.
package iaik.xml.crypto.xades;

public interface RefsOnlyTimeStampV2 extends XAdESTimeStamp {
}
