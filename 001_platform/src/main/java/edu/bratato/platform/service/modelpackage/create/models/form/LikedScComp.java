/*
 * Returns the favorite super control views that were picked. It loads every CustomViewDO whose
 * class name is * and whose view name ends in @SuperControl. It keeps those whose oid is the key
 * of a picked FavoriteSuperControl node. It reports order 1 and name favoriteSuperControl.
 */
package edu.bratato.platform.service.modelpackage.create.models.form;

import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
返回喜欢的超控OB
 */
@Component
public class LikedScComp implements FormComponent {

    @Autowired
    EntityManager em;

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getName() {
        return "favoriteSuperControl";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(pickedNodes,showUpItem -> "FavoriteSuperControl".equals(showUpItem.getType()));

        List<CustomViewDO> res = new LinkedList<>();
        // Repeated picks of the same oid collapse in the set, so each matching record is returned
        // once.
        Set<String> scOidSet = itemList.stream().map(item -> item.getKeyInType()).collect(Collectors.toSet());


        String queryString = "select obj from CustomViewDO obj where obj.className = '*' and obj.viewName like '%@SuperControl' order by obj.createTime";
        Query query = em.createQuery(queryString, CustomViewDO.class);
        List<CustomViewDO> result = query.getResultList();


        // Filtering walks the query result, so the output keeps createTime order rather than pick
        // order. Picked oids with no matching view are dropped.
        for(CustomViewDO customViewDO: result)
            if(scOidSet.contains(customViewDO.getOid()))
                res.add(customViewDO);

        return res;


    }
}
