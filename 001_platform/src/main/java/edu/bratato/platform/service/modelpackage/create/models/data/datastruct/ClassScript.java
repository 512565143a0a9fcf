/*
 * Holds one class's Script2Class link together with its ScriptCodeDO script code record as a plain
 * mutable pair with no logic; both fields stay null until their setters are called.
 */
package edu.bratato.platform.service.modelpackage.create.models.data.datastruct;

import edu.bratato.platform.domain.itemclass.script.Script2Class;
import edu.bratato.platform.domain.modeler.ScriptCodeDO;

/*
处理类的脚本的结构
 */
public class ClassScript {
    Script2Class script2Class;
    ScriptCodeDO scriptCodeDO;

    public Script2Class getScript2Class() {
        return script2Class;
    }

    public void setScript2Class(Script2Class script2Class) {
        this.script2Class = script2Class;
    }

    public ScriptCodeDO getScriptCodeDO() {
        return scriptCodeDO;
    }

    public void setScriptCodeDO(ScriptCodeDO scriptCodeDO) {
        this.scriptCodeDO = scriptCodeDO;
    }
}
