// Stand-in for the ASN.1 type tags of IAIK-JCE (iaik.asn1.ASN), which no registry here serves.
package iaik.asn1;

public enum ASN {
    SEQUENCE, SET, OCTET_STRING, OBJECT_ID, OTHER
}
