/*
 * Contract for user-related sources: a fixed rank and one node built for a given Environment.
 */
package edu.bratato.platform.service.modelpackage.showup.components.user;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.bo.Environment;

public interface UserComponent {

    int getOrder();

    ShowUpItem getOneItem(Environment environment);

}
