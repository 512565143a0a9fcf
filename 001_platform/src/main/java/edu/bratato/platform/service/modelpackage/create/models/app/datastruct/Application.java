/*
 * Pairs one AppInfoDO with the top-level AppComp nodes under it; each AppComp carries its own
 * children, so the whole hierarchy is reached from this list.
 */
package edu.bratato.platform.service.modelpackage.create.models.app.datastruct;

import edu.bratato.platform.domain.app.AppInfoDO;

import java.util.List;

/*
*Application是一个自定义的结构体，
* 1.包含一个AppInfoDO信息
* 2.应用的层次结构
* */
public class Application {
    AppInfoDO appInfoDO;
    List<AppComp> children;

    public AppInfoDO getAppInfoDO() {
        return appInfoDO;
    }

    public void setAppInfoDO(AppInfoDO appInfoDO) {
        this.appInfoDO = appInfoDO;
    }

    public List<AppComp> getChildren() {
        return children;
    }

    public void setChildren(List<AppComp> children) {
        this.children = children;
    }
}
