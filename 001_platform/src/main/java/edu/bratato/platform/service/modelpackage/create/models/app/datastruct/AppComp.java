/*
 * Holds one node of a tree: a MetaClassDO, two QueryOprConfig references and a list of child nodes
 * of the same type. The setters store the given references as they are, so the tree is built by
 * linking lists of these nodes.
 */
package edu.bratato.platform.service.modelpackage.create.models.app.datastruct;

import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.MetaClassDO;

import java.util.List;

public class AppComp {
    MetaClassDO module;
    QueryOprConfig folder;
    QueryOprConfig opr;
    /**
     * Stays null until setChildren is called, because nothing here creates the list.
     */
    List<AppComp> children;

    public MetaClassDO getModule() {
        return module;
    }

    public void setModule(MetaClassDO module) {
        this.module = module;
    }

    public QueryOprConfig getFolder() {
        return folder;
    }

    public void setFolder(QueryOprConfig folder) {
        this.folder = folder;
    }

    public QueryOprConfig getOpr() {
        return opr;
    }

    public void setOpr(QueryOprConfig opr) {
        this.opr = opr;
    }

    public List<AppComp> getChildren() {
        return children;
    }

    public void setChildren(List<AppComp> children) {
        this.children = children;
    }
}
