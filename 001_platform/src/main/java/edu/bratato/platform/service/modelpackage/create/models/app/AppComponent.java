/*
 * Declares what each model-package component supplies: a sort order for output, a name, and the
 * model object it builds from a PackageParam.
 */
package edu.bratato.platform.service.modelpackage.create.models.app;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;

public interface AppComponent {
    //控制输出顺序
    int getOrder();

    //该组件的名称
    String getName();

    //取得该组件的模型对象
    Object getModels(PackageParam packageParam);
}
