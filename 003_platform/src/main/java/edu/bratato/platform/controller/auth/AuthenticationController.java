/*
 * Issues a JWT for a user name and password sent as query parameters on a GET request. The admin
 * credentials injected from configuration are checked first; otherwise OrgService decides whether
 * the login is valid. The method either returns the token wrapped in ResponseMsg or throws
 * PlatformException.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.security.jwt.JwtUtil;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="身份验证")
@RestController
@RequestMapping("dwf/v1")
public class AuthenticationController {

	@Autowired
	OrgService orgService;

	@Autowired
	EnvironmentBuilder buildEnvironment;
	
	/**
	 * The admin user name and password come from the admin.name and admin.password properties, and
	 * a login is matched against them exactly.
	 */
	@Value("${admin.name}")
	private String adminName;
	
	@Value("${admin.password}")
	private String adminPassword;

	@GetMapping(path="app/login")
	@ApiOperation("移动端登陆，获取token")
	public ResponseMsg<String> getUserToken(@ApiParam(value="用户名",required=true) @RequestParam String userName,@ApiParam(value="密码",required=true) @RequestParam String password) {
		// The admin pair is checked before OrgService is called, so matching admin credentials
		// never reach validateLogin. In both success cases the token subject equals the submitted
		// user name. Anything else throws PlatformException, whose message says the token could
		// not be obtained, possibly because of a wrong user name or password or a frozen user.
		if(adminName.equals(userName) && adminPassword.equals(password))
			return new ResponseMsg<String>(JwtUtil.generateToken(adminName));
		else if(orgService.validateLogin(userName, password))
			return new ResponseMsg<String>(JwtUtil.generateToken(userName));
		else 
			throw new PlatformException("获取token失败，可能是用户名、密码输入错误，或用户已被冻结");
	}

}
