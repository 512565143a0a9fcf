/*
 * Authenticates a username and password for Spring Security and, on success, returns a token whose
 * details hold a JWT from JwtUtil.generateToken. Two accounts whose names and passwords come from
 * configuration properties are checked first, by comparing the raw password directly. Any other
 * name is looked up through OrgService and accepted when the MD5 of the submitted password equals
 * the stored password. Every success path returns the name as principal with null credentials.
 */
package edu.bratato.platform.security.jwt;

import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.service.org.OrgService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class JwtAuthenticationProvider implements AuthenticationProvider {

	@Autowired
	OrgService orgService;
    @Value("${admin.password}")
	private String adminPassword;
    @Value("${admin.name}")
	private String adminName;
    @Value("${modeller.name}")
	private String modellerName;
    @Value("${modeller.password}")
	private String modellerPassword;

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		String name = authentication.getName();
		if (name == null || authentication.getCredentials() == null) {
			throw new BadCredentialsException("密码或密码不能为空！");
		}
		String password = authentication.getCredentials().toString();
		// The digest is computed before the branches because only the stored-user check uses it,
		// comparing it with User.getPassword(); the configured accounts compare the raw password
		// instead.
		String md5Password = JwtUtil.MD5(password);


		// 下面是admin和modeller登陆
		if (name.equals(adminName) && password.equals(adminPassword)) {
			// Credentials are null, so the submitted password is not carried in the returned
			// token; the JWT travels in details instead.
			Authentication auth = new UsernamePasswordAuthenticationToken(name, null);
			((UsernamePasswordAuthenticationToken) auth).setDetails(JwtUtil.generateToken(name));
			return auth;
		}else if(name.equals(modellerName) && password.equals(modellerPassword)){
			Authentication auth = new UsernamePasswordAuthenticationToken(name, null);
			((UsernamePasswordAuthenticationToken) auth).setDetails(JwtUtil.generateToken(name));
			return auth;
		}

		// Reached only when neither configured account matched, so a stored user with the same
		// name as a configured account is still checked here when the configured password differs.
		User user = orgService.getUserByName(name);

		if (user == null) {
			throw new BadCredentialsException("用户不存在!");
		} else if (md5Password.equals(user.getPassword())) {
			List<GrantedAuthority> roles = (List) authentication.getAuthorities();
			String role = null;
			if (roles.size() != 0) {
				role = roles.get(0).getAuthority();
			}
			List<Group> groups = orgService.getUserGroups(name);
			List<String> group_names = new ArrayList<>();
			for (Group group : groups) {
				group_names.add(group.getName());
			}
			// Built the same way as the configured-account tokens, so callers see one result shape
			// whichever branch succeeded.
			Authentication auth = new UsernamePasswordAuthenticationToken(name, null);
			((UsernamePasswordAuthenticationToken) auth).setDetails(JwtUtil.generateToken(name));
			return auth;
		} else {
			throw new BadCredentialsException("密码错误！");
		}
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Uses equals rather than isAssignableFrom, so subclasses of
		// UsernamePasswordAuthenticationToken are not accepted.
		return authentication.equals(UsernamePasswordAuthenticationToken.class);
	}
}
