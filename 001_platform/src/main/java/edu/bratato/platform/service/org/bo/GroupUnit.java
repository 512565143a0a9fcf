/*
 * Serializable pair of group names filled from Group objects; each setter keeps only the name of
 * the group passed in, and a null group throws.
 */
package edu.bratato.platform.service.org.bo;

import edu.bratato.platform.domain.itemclass.org.Group;

import java.io.Serializable;

public class GroupUnit
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String groupName;
  private String parentName;

  public String getGroupName()
  {
    return this.groupName;
  }

  public void setGroupName(Group group) {
    this.groupName = group.getName();
  }

  public String getParentName() {
    return this.parentName;
  }

  public void setParentName(Group parentGroup) {
    this.parentName = parentGroup.getName();
  }
}
