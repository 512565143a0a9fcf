/*
 * A three-field JSON bean with no validation of its own. The selection is not a separate list: it
 * is read from the checked flags inside wholeNodes, so the tree is sent whole.
 */
package edu.bratato.platform.service.modelpackage.create.datastruct;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.List;

/**
 * createModelPackage 的请求体: 包头, 整棵选项树(勾选信息在节点的checked中), 以及释放后执行的sql脚本.
 */
public class PackageParam {
    Header header;
    List<ShowUpItem> wholeNodes;
    /** 释放后执行的sql脚本, 可为空 */
    String script;

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public List<ShowUpItem> getWholeNodes() {
        return wholeNodes;
    }

    public void setWholeNodes(List<ShowUpItem> wholeNodes) {
        this.wholeNodes = wholeNodes;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
