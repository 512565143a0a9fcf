package edu.bratato.platform.service.modeler.bo;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import edu.bratato.platform.domain.app.AppInfoDO;

import java.util.List;

/**
 * One app with its modules. Like ModuleTree, the app's fields are flattened into the node's JSON
 * next to children.
 */
public class AppTree {
	@JsonUnwrapped
	AppInfoDO app;
	List<ModuleTree> children;

	public AppInfoDO getApp() {
		return app;
	}

	public void setApp(AppInfoDO app) {
		this.app = app;
	}

	public List<ModuleTree> getChildren() {
		return children;
	}

	public void setChildren(List<ModuleTree> children) {
		this.children = children;
	}
}
