/*
 * Contract for resource sources: a fixed rank plus one built tree node.
 */
package edu.bratato.platform.service.modelpackage.showup.components.resource;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

public interface ResourceComponent {
    int getOrder();

    ShowUpItem getOneItem();
}
