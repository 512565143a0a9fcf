/*
 * Builds the "全局操作" category as a flat list. Each global query operation from OperationService
 * becomes one child keyed by its oid and titled "authority : display name".
 */
package edu.bratato.platform.service.modelpackage.showup.components.app;

import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GlobalFunc implements AppComponent {
    @Autowired
    OperationService operationService;
    /**
     * Order value 2; the sibling components return 1, 3 and 4.
     */
    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem globalFunction = new ShowUpItem();
        globalFunction.setKeyInType("GlobalFunction");
        globalFunction.setTitle("全局操作");
        globalFunction.setType("Category");
        // No grouping is applied; children keep the order of the returned list.
        List<QueryOprConfig> realData = operationService.getGlobalOperationsCollection();
        for (QueryOprConfig queryOprConfig:realData){
            ShowUpItem temp = new ShowUpItem();
            temp.setKeyInType(queryOprConfig.getOid());
            temp.setTitle(queryOprConfig.getAuthority()+" : "+queryOprConfig.getDisplayName());
            // Leaves here are typed "GlobalFunction" rather than "Opr", unlike the operation
            // leaves of the other categories.
            temp.setType("GlobalFunction");
            globalFunction.getChildren().add(temp);

        }
        return globalFunction;
    }
}
