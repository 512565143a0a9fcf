/*
 * Attribute names shared across items: the system fields, plus underscore-prefixed keys for custom
 * data and next create.
 */
package edu.bratato.platform.service.omf.consts;

import java.util.Arrays;
import java.util.List;

public class ItemConst {
    public static final String CREATOR = "creator";
    public static final String CREATETIME = "createTime";
    public static final String LAST_MODIFIER = "lastModifier";
    public static final String LAST_MODIFYTIME = "lastModifyTime";
    public static final String OID = "oid";
    public static final String ID = "id";

    public static final String CUSTOM_DATA = "_customdata";
    public static final String NEXT_CREATE = "_nextCreate";

    /**
     * Arrays.asList gives a fixed-size list, so set works but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> SYS_ATTRIBUTE = Arrays.asList(OID, ID, CREATETIME, CREATOR, LAST_MODIFYTIME, LAST_MODIFIER);
}
