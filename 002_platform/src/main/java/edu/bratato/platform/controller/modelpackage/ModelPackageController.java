/*
 * Exposes model package operations as REST endpoints under dwf/v1/modelpackage/v2, each handler
 * forwarding its request body, query parameter or uploaded file to one injected service and
 * returning the result. Option listing goes to ShowUpManager, dependency completion to
 * DependencyManager, package creation to CreateManager and the release log to ReleaseManager.
 * Release, listing, detail, upload, delete and download all go to BalanceCode. Most handlers wrap
 * the service result in a raw ResponseMsg, while the log and download handlers return void and
 * leave writing the HTTP response to the service. The controller holds no state beyond the
 * injected services and enforces no call order between endpoints.
 */
package edu.bratato.platform.controller.modelpackage;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.service.modelpackage.balanceOldAndNewVersion.BalanceCode;
import edu.bratato.platform.service.modelpackage.create.CreateManager;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.dependency.DependencyManager;
import edu.bratato.platform.service.modelpackage.release.ReleaseManager;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.showup.ShowUpManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "模型包管理")
@RestController
@RequestMapping("dwf/v1/modelpackage/v2")
public class ModelPackageController {

	@Autowired
	ShowUpManager showUpManager;

	@Autowired
	DependencyManager dependencyManager;

	@Autowired
	CreateManager createManager;

	@Autowired
	ReleaseManager releaseManager;
	
	@Autowired
	BalanceCode balanceCode;

	@ApiOperation("获取系统所有信息的树形结构")
	@GetMapping(path = "getOptions")
	public ResponseMsg<?> getOptions() {
		return new ResponseMsg(showUpManager.getOptions());
	}

	@ApiOperation("种子模型依赖补全")
	@PostMapping(path = "findDependency")
	public ResponseMsg<?> findDependency(
			@ApiParam(value = "自动依赖补全的参数", required = true) @RequestBody List<ShowUpItem> wholeNodes) {
		// The JSON array in the request body is bound to a list of ShowUpItem and passed whole to
		// analyse, and the analysed result becomes the response data.
		return new ResponseMsg(dependencyManager.analyse(wholeNodes));
	}

	@ApiOperation("生成模型包")
	@PostMapping(path = "createModelPackage")
	public ResponseMsg<?> createModelPackage(
			@ApiParam(value = "生成模型包的参数", required = true) @RequestBody PackageParam packageParam) {
		return new ResponseMsg(createManager.createPackage(packageParam));
	}

	@ApiOperation("冲突检测及释放")
	@PostMapping(path = "conflictDetectionAndRelease")
	public ResponseMsg<?> conflictDetectionAndRelease(
			@ApiParam(value = "释放模型包的参数", required = true) @RequestBody ReleaseParam releaseParam) throws Exception {
		// Declared throws Exception, so whatever releaseModelPackage throws propagates out of this
		// method unwrapped.
		return new ResponseMsg(balanceCode.releaseModelPackage(releaseParam));
	}

	@ApiOperation("获取模型包释放的log文件")
	@GetMapping(path = "getReleaseLog")
	public void getFailureData(@ApiParam(value = "模型包UUID", required = true) @RequestParam String uuid,
			HttpServletResponse res) {
		releaseManager.getReleaseLog(uuid, res);
	}
	
	@ApiOperation("获取所有模型包")
	@GetMapping(path="getAllModelPackage")
	public ResponseMsg<?> getAllModelPackage(){
		return new ResponseMsg(balanceCode.getAllModelPackage());
	}
	
	@ApiOperation("获取详细信息和脚本")
	@PostMapping(path="getInitScriptAndModelPackageTree")
	public ResponseMsg<?> getInitScriptAndModelPackageTree(@ApiParam(value = "模型包UUID", required = true) @RequestParam String UUID){
		return new ResponseMsg(balanceCode.getInitScriptAndModelPackageTree(UUID));
	}
	
	@ApiOperation("上传模型包")
	@PostMapping(path = "uploadModelPackage")
	public ResponseMsg<?> uploadModelPackage(
			@ApiParam(value = "模型包YAML文件", required = true) @RequestParam MultipartFile modelPackageYamlFile) throws Exception {
		return new ResponseMsg(balanceCode.uploadModelPackage(modelPackageYamlFile));
	}
	
	@ApiOperation("删除模型包")
	@PostMapping(path = "deleteModelPackage")
	public ResponseMsg<?> deleteModelPackage(
			@ApiParam(value = "模型包UUID", required = true) @RequestParam String UUID) {
		return new ResponseMsg(balanceCode.deleteModelPackage(UUID));
	}
	
	@ApiOperation("下载模型包")
	@GetMapping(path = "downloadModelPackage")
	public void downloadModelPackage(@ApiParam(value = "模型包UUID", required = true) 
			@RequestParam String UUID, HttpServletResponse res) throws Exception{
		// Like getReleaseLog, this writes its output to res through the service and returns
		// nothing itself.
		balanceCode.downloadModelPackage(UUID,res);
	}
}
