// Stand-in for XSECT's iaik.xml.crypto.xades.AllDataObjectsTimeStamp, which no registry here serves.
package iaik.xml.crypto.xades;

public interface AllDataObjectsTimeStamp extends XAdESTimeStamp {
}
