/*
 * Calling either empty method through the Spring proxy evicts the no-argument key from the
 * group-tree or user-tree cache.
 */
package edu.bratato.platform.controller.org;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Component;

@Component
public class OrgCacheFlusher {
    @CacheEvict(value = "group-tree")
    public void evictGroupTree(){
        return;
    }
    @CacheEvict(value = "user-tree")
    public void evictUserTree(){
        return;
    }
}
