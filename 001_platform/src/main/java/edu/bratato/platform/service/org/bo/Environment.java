/*
 * Holds per-request context in one string-keyed map: user oid, name, remote address, display name,
 * and workflow process and task oids, which the typed getters read back.
 */
package edu.bratato.platform.service.org.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Environment
  implements Serializable
{
  public static final String USER_OID = "userOid";
  public static final String REMOTE_ADDR = "remoteAddr";
  public static final String USER_NAME = "userName";
  public static final String PROCESS_OID = "processOid";
  public static final String TASK_OID = "taskOid";
  public static final String USER_DISPLAY_NAME = "displayName";
  /**
   * Single shared instance, so put or setProcess on it changes the values seen by every user of
   * ADMIN_ENV.
   */
  public static final Environment ADMIN_ENV = new Environment("9C92E891E9AE534DB685737DE467A9D0", "admin", "localhost", "管理员");
  protected Map<String, Object> attrMap = new HashMap();

  /**
   * Returns the live map, so changes made to the result change this Environment.
   */
  public Map<String, Object> toMap()
  {
    return this.attrMap;
  }

  /**
   * Copies the given map, so later changes to the argument do not reach this object; a null map
   * throws.
   */
  public void fromMap(Map<String, Object> map) {
    this.attrMap = new HashMap(map);
  }

  @JsonIgnore
  public Object get(String name) {
    return this.attrMap.get(name);
  }

  public void put(String name, Object val) {
    this.attrMap.put(name, val);
  }

  public Environment(String userOid, String userName, String remoteAddr)
  {
    put("userOid", userOid);
    put("userName", userName);
    put("remoteAddr", remoteAddr);
  }

  public Environment(String userOid, String userName, String remoteAddr, String displayName)
  {
    put("userOid", userOid);
    put("userName", userName);
    put("remoteAddr", remoteAddr);
    put("displayName", displayName);
  }

  /**
   * Each getter casts the stored value to String, so a non-String value under the key throws
   * ClassCastException and a missing key gives null.
   */
  public String getUserOid()
  {
    return (String)get("userOid");
  }

  public String getUserName() {
    return (String)get("userName");
  }

  public String getRemoteAddr()
  {
    return (String)get("remoteAddr");
  }

  public String getUserDisplayName()
  {
    return (String)get("displayName");
  }

  @JsonIgnore
  public String getProcessOid()
  {
    return (String)get("processOid");
  }

  @JsonIgnore
  public String getTaskOid()
  {
    return (String)get("taskOid");
  }

  public void setProcess(String processOid, String taskOid)
  {
    put("processOid", processOid);
    put("taskOid", taskOid);
  }
}
