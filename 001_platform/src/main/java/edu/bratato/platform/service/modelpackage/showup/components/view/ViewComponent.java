package edu.bratato.platform.service.modelpackage.showup.components.view;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

/**
 * 视图信息接口
 */
public interface ViewComponent {

    /**
     * 排序条件
     */
    int getOrder();

    /**
     * 得到一个展示项
     */
    ShowUpItem getOneItem();
}
