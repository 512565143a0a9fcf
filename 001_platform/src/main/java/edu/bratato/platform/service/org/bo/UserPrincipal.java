/*
 * Principal carrying a user's oid, login name and display name, filled either by the
 * three-argument constructor or by the setters.
 */
package edu.bratato.platform.service.org.bo;

import java.security.Principal;

public class UserPrincipal
  implements Principal
{
  String userDisplayName;
  String userName;
  String userOid;

  public UserPrincipal()
  {
  }

  public UserPrincipal(String oid, String name, String displayName)
  {
    this.userOid = oid;
    this.userName = name;
    this.userDisplayName = displayName;
  }

  /**
   * Returns the constant "user" for every instance rather than userName, so callers that need the
   * login name must use getUserName.
   */
  @Override
  public String getName()
  {
    return "user";
  }

  public String getUserDisplayName() {
    return this.userDisplayName;
  }

  public String getUserName() {
    return this.userName;
  }

  public String getUserOid() {
    return this.userOid;
  }

  public void setUserDisplayName(String userDisplayName) {
    this.userDisplayName = userDisplayName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setUserOid(String userOid) {
    this.userOid = userOid;
  }
}
