/*
 * Enumerates data source kinds, pairing each constant with a package-name key and a class-name
 * fragment, both fixed at construction and exposed through getters.
 */
package edu.bratato.platform.domain.dwf3s.valuetype;

public enum DataSourceType {
    HDFS_FS("hdfs.fs","HDFS"),
    HDFS("hdfs.file","HDFSCsv"),
    HDFS_CSV_DIR("hdfs.csvDir","BlockCsv"),
    MYSQL("mysql","MySQL"),
    POSTGRESQL("postgresql","Postgresql"),
    SQLSERVER("sqlserver","Sqlserver"),
    DB2("db2","DB2"),
    ORACLE("oracle","Oracle"),
    HIVE("hive","Hive"),
    HBASE("hbase","HBase"),
    PARATSDB("paratsdb","Paratsdb"),
    IOTDB("iotdb","iotdb");
    /**
     * Dotted keys place the three HDFS variants under one hdfs prefix.
     */
    private String packageName;
    /**
     * Class names do not follow the constant names; for example, HDFS maps to HDFSCsv and
     * HDFS_CSV_DIR maps to BlockCsv.
     */
    private String className;

    private DataSourceType(String packageName,String className){
        this.packageName=packageName;
        this.className=className;
    }

    public String getPackageName(){
        return packageName;
    }
    public String getClassName(){
        return className;
    }
}
