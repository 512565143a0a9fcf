/*
 * Per-type dependency analyser: maps one item to the items it needs.
 */
package edu.bratato.platform.service.modelpackage.dependency;

import java.util.Set;

public interface Analysable {
    String getType();

    Set<DependencyItem> analyseDependency(DependencyItem item);
}
