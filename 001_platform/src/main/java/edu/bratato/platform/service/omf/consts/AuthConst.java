/*
 * Permission code strings for creating, editing, reading and deleting objects, modules and
 * operations; the values differ from the constant names, e.g. READ is CommonOpAuth.
 */
package edu.bratato.platform.service.omf.consts;

public class AuthConst {
    public static final String CREATE = "CreateObjects";
    public static final String UPDATE = "EditObjects";
    public static final String READ = "CommonOpAuth";
    public static final String DELETE = "DeleteObj";

    public static final String MODULE_CREATE = "SaveModules";
    public static final String MODULE_UPDATE = "EditModules";
    public static final String MODULE_DELETE = "DeleteModules";

    public static final String OPERATION_CREATE = "SaveOperations";
    public static final String OPERATION_UPDATE = "EditOperations";
    public static final String OPERATION_DELETE = "DeleteOperations";


}
