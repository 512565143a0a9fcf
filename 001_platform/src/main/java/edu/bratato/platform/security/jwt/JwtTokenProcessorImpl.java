/*
 * Turns a bearer JWT back into user information: it reads the subject from the signed claims, then
 * looks that name up through OrgService. The returned map holds username, displayName and the
 * token exactly as passed in. Null is returned when parsing fails, the subject is empty, or no
 * user matches.
 */
package edu.bratato.platform.security.jwt;

import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.security.ITokenProcessor;
import edu.bratato.platform.service.org.OrgService;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

 public class JwtTokenProcessorImpl implements ITokenProcessor {

	 @Autowired
	 OrgService orgService;
	 private static final Logger logger = LoggerFactory.getLogger(JwtTokenProcessorImpl.class);

	 /**
	  * 解析JWT，返回用户名、显示名和token
	  */
	 @Override
	 public Map<String, String> parseToken(String token)  {
		 String user = null;
		 try{
			 // Every occurrence of "Bearer " is removed before parsing. Any parse or signature
			 // exception leaves user null and only logs a warning.
			 user = Jwts.parser().setSigningKey("<JWT_SIGNING_KEY>").parseClaimsJws(token.replace("Bearer ", "")).getBody().getSubject();
		 }catch (Exception e){
			 logger.warn("The System is being Accessed by UnPrivileged Token!");
		 }
		 if(user == null || user.length() == 0){//为空意味着解析错误，说明是来历不明的token
			 return null;
		 }
		 Map<String, String> retMap = new HashMap<>();
		 retMap.put("username", user);
		 // Single quotes are doubled so the name stays inside the quoted literal of the condition
		 // string; if several users match, the first supplies displayName.
		 List<User> users = orgService.getUsersByCondition("and name='" + user.replace("'", "''") + "'");
		 if(users == null || users.isEmpty()){
			 return null;
		 }
		 retMap.put("displayName", users.get(0).getDisplayName());
		 retMap.put("token", token);
		 return retMap;
	 }
 }
