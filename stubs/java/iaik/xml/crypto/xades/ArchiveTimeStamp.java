// Stand-in for XSECT's iaik.xml.crypto.xades.ArchiveTimeStamp, which no registry here serves.
package iaik.xml.crypto.xades;

public interface ArchiveTimeStamp extends XAdESTimeStamp {
}
