/*
 * Serves REST endpoints under dwf/v1/meta that read script events (ScriptAction) and the scripts
 * bound to a class for an event, delegating every lookup to ScriptCodeService. Endpoints that take
 * an event name first confirm it exists through checkScriptActionExists, which raises
 * PlatformException for an unknown name. The per-class endpoint has no such check because it
 * iterates over the events the service lists.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.script.Script2Class;
import edu.bratato.platform.domain.itemclass.script.ScriptAction;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.ScriptCodeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "脚本")
@RestController
@RequestMapping(value = "dwf/v1/meta")
public class ScriptCodeCommonController {

	@Autowired
	ScriptCodeService scriptCodeService;

	@ApiOperation(value = "获取所有事件")
	@GetMapping(path = "script-actions")
	public ResponseMsg<List<ScriptAction>> getAllScriptActions() {
		return new ResponseMsg<>(scriptCodeService.getAllScriptActions());
	}

	@ApiOperation(value = "获取某个事件")
	@GetMapping(path = "script-actions/{actionName}")
	public ResponseMsg<ScriptAction> getScriptActionByName(@PathVariable @ApiParam(value = "事件名称", required = true) String actionName) {
		// The existence check fetches the event once and the return fetches it again, so the
		// service is asked twice per request.
		this.checkScriptActionExists(actionName);
		return new ResponseMsg<>(scriptCodeService.getScriptActionByName(actionName));
	}

	@ApiOperation(value = "获取X类绑定的所有脚本")
	@GetMapping(path = "classes/{className}/scripts")
	public ResponseMsg<Map<String, String>> getAllScriptsOfClass(@PathVariable @ApiParam(value = "类英文名", required = true) String className) {
		// Maps each event name to its script text. For every known event it asks whether the class
		// has a binding; events without one are left out, so a class with no bindings yields an
		// empty map.
		Map<String, String> res = new HashMap<>();
		scriptCodeService.getAllScriptActions().forEach(item -> {
					String action = item.getAction();
					Script2Class script2Class = scriptCodeService.getScript2ClassByCA(className, action);
					if (script2Class != null) {
						res.put(action, scriptCodeService.getScriptById(script2Class.getId()));
					}
				});

		return new ResponseMsg<>(res);
	}

	@ApiOperation(value = "获取X类在X事件中绑定的脚本")
	@GetMapping(path = "classes/{className}/scripts/{actionName}")
	public ResponseMsg<String> getScript2ClassByCA(@PathVariable @ApiParam(value = "类英文名", required = true) String className,
												   @PathVariable @ApiParam(value = "事件名称，取值应为BeforeCreate, AfterCreate, BeforeUpdate, AfterUpdate, BeforeDelete, AfterDelete中的一个", required = true) String actionName) {
		// An unknown event raises PlatformException before any binding lookup. A known event with
		// no binding for the class returns an empty string instead of an error.
		this.checkScriptActionExists(actionName);
		Script2Class script2Class = scriptCodeService.getScript2ClassByCA(className, actionName);
		if (script2Class != null) {
			return new ResponseMsg<>(scriptCodeService.getScriptById(script2Class.getId()));
		}
		return new ResponseMsg<>("");
	}

	/**
	 * Throws instead of returning a flag, so callers continue only when the service finds the
	 * event. The message includes the requested name.
	 */
	private void checkScriptActionExists(String name) {
		ScriptAction scriptAction = scriptCodeService.getScriptActionByName(name);
		if (scriptAction == null) {
			throw new PlatformException("事件" + name + "不存在");
		}
	}

}
