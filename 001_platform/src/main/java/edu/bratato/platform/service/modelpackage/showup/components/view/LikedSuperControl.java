/*
 * Builds the favourite super-control branch of the show-up tree. It is a Category root with one
 * flat level of FavoriteSuperControl items, one for each view returned by getSuperControl(), and
 * unlike the other branches it has no group or class level in between.
 */
package edu.bratato.platform.service.modelpackage.showup.components.view;

import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.bo.MetaViewBO;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 喜欢的超级控件
 */
@Component
public class LikedSuperControl implements ViewComponent {

    @Autowired
    CustomViewService customViewService;

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem superItem = new ShowUpItem();
        superItem.setKeyInType("FavoriteSuperControl");
        superItem.setTitle("收藏的超级控件");
        superItem.setType("Category");

        List<MetaViewBO> metaViewBOList = customViewService.getSuperControl();
        for (MetaViewBO viewBO : metaViewBOList) {
            ShowUpItem viewItem = new ShowUpItem();
            // Items are keyed by view oid and titled by display name alone, without the name :
            // displayName pattern.
            viewItem.setKeyInType(viewBO.getOid());
            viewItem.setTitle(viewBO.getDisplayName());
            viewItem.setType("FavoriteSuperControl");
            superItem.getChildren().add(viewItem);
        }

        return superItem;
    }
}
