/*
 * Hook points before and after create, update and delete, each with a Chinese display name.
 */
package edu.bratato.platform.service.omf.consts;

public enum DefaultAction {
  BeforeCreate("创建前"),
  AfterCreate("创建后"),
  BeforeUpdate("更新前"),
  AfterUpdate("更新后"),
  BeforeDelete("删除前"),
  AfterDelete("删除后");

  private String displayName;

  DefaultAction(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Enum constants are single shared instances, so setting a name here changes it everywhere.
   */
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
}
