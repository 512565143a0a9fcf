package edu.bratato.platform.service.modelpackage.showup;

import edu.bratato.platform.service.org.bo.Environment;

import org.springframework.stereotype.Component;

/**提供ShowUpItem展示信息的组件*/
@Component
public interface Showable {

    //获取展示项的信息
    ShowUpItem getOneItem(Environment env);

    //获取展示项的排序标识，数字越小排位越前
    Integer getShowNumber();

}
