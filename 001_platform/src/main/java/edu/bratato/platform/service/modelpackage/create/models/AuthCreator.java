/*
 * Builds the authModel section from all injected AuthComponent beans, called in ascending
 * getOrder. Each component gets the same PackageParam and its result is filed under the
 * component's name.
 */
package edu.bratato.platform.service.modelpackage.create.models;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.auth.AuthComponent;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthCreator implements ModelCreator {
    private final List<AuthComponent> authComponentList;

    @Autowired
    public AuthCreator(List<AuthComponent> authComponentList) {
        // Sorting happens once, in place, at construction; the stable sort leaves tied order
        // values in injection order.
        Collections.sort(authComponentList, Comparator.comparing(AuthComponent::getOrder));
        this.authComponentList = authComponentList;
    }

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public String getName() {
        return "authModel";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        Map<String, Object> authModel = new LinkedHashMap<>();
        for (AuthComponent authComponent : authComponentList) {
            // A LinkedHashMap preserves call order; when two components share a name the later
            // result replaces the earlier one in its original position.
            authModel.put(authComponent.getName(), authComponent.getModels(packageParam));
        }
        return authModel;
    }
}
