/*
 * Contract for a source that reports a rank and builds one tree node.
 */
package edu.bratato.platform.service.modelpackage.showup.components.data;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

public interface DataComponent {
    int getOrder();
    ShowUpItem getOneItem();
}
