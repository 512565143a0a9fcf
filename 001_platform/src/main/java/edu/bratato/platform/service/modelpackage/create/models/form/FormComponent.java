package edu.bratato.platform.service.modelpackage.create.models.form;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;

/*
 模型文件中的组件
 */
public interface FormComponent {
    /*
    返回组件的顺序，其按照组件order大小顺序写入模型文件中
     */
    int getOrder();

    /*
    组件名称
     */
    String getName();

    /*
        根据节点信息，可以获取对应节点下的所有模型，并返回
     */
    Object getModels(PackageParam packageParam);
}
