// Stand-in for XSECT's iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp, which no registry here serves.
package iaik.xml.crypto.xades;

public interface IndividualDataObjectsTimeStamp extends XAdESTimeStamp {
}
