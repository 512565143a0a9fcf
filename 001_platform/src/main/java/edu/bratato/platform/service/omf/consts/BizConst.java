/*
 * String keys for session, vault, description and source-file values, plus the codes part2part,
 * part2doc and doc2doc.
 */
package edu.bratato.platform.service.omf.consts;

public class BizConst {
    public static final String SESSION_OID = "sessionOid";
    public static final String VAULT_OID = "vaultOid";
    public static final String DESCRIPTION = "description";
    public static final String PartToPart = "part2part";
    public static final String PartToDoc = "part2doc";
    public static final String DocToDoc = "doc2doc";
    public static final String ISSOURCEFILE = "issourcefile";
}
