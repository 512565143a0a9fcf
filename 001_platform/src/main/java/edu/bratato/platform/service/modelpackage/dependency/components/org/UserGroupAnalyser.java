/*
 * Gives the "group" dependency type an analyser that finds nothing further: each item it is handed
 * yields a new, empty set, so analysis does not go deeper from a group.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.org;

import edu.bratato.platform.service.modelpackage.dependency.Analysable;
import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class UserGroupAnalyser implements Analysable {
    @Override
    public String getType() {
        return "group";
    }
    @Override
    public Set<DependencyItem> analyseDependency(DependencyItem item) {
        return new HashSet<>();
    }
}
