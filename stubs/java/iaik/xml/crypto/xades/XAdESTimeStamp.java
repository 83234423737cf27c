// Stand-in for XSECT's iaik.xml.crypto.xades.XAdESTimeStamp, which no registry here serves: a
// XAdES time-stamp property.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface XAdESTimeStamp extends XMLStructure {
}
