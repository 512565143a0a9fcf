/*
 * Contract for a show-up category: an order value and a builder for its root ShowUpItem.
 */
package edu.bratato.platform.service.modelpackage.showup.components.app;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.bo.Environment;

public interface AppComponent {
    int getOrder();
    ShowUpItem getOneItem(Environment env);
}
