/*
 * Resolves an access token into user information through two GET calls that both send the token.
 * The user-info URL supplies the account name, display name and department names. The user-group
 * URL, queried with the system ID, supplies function names. Both name lists are joined with commas
 * into the result map, which also holds username, displayName and the Bearer-prefixed token. Null
 * is returned when the user-info reply is not JSON or lacks Dept_Info; a failed group call only
 * leaves groupNames empty.
 */
package edu.bratato.platform.security.tianyuan;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.security.ITokenProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class TianYuanTokenProcessorImpl implements ITokenProcessor {

    @Value("${auth.tianyuan.sysi_id}")
    private String SysI_ID;//系统ID

    @Value("${auth.tianyuan.userinfo.url}")
    private String userInfoUrl; //根据TianYuan的Token获取用户信息的地址

    @Value("${auth.tianyuan.usergroup.url}")
    private String userGroupUrl; //从云平台获取权限地址

    static Logger logger = LoggerFactory.getLogger(TianYuanTokenProcessorImpl.class);

    @Override
    public Map<String, String> parseToken(String token) {
        logger.debug("Function: parseToken");
        // A null token passes through unchanged; otherwise the prefix is added only when it is
        // absent, so callers may send either raw or prefixed tokens.
        if(token != null && !token.startsWith("Bearer ")){
            token = "Bearer " + token;
        }
        // This map stays empty for the user-info call and is used there only in the log message.
        Map<String, String> params = new HashMap<>();
        //Restful获取用户信息
        String str = "";
        // Makes up to three attempts and sleeps one second after each failure, including the last.
        // If all three fail, str stays "" and the parse below returns null.
        int retry = 3;
        while (retry > 0) {
            try {
                str = HttpUtil.startGet(userInfoUrl, params, token);
                break;
            } catch (Exception e) {
                logger.error("通过Token获取UserInfo出错：url:{}  params:{}. retry = {}", userInfoUrl, params.toString(), retry);
                retry--;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        ObjectMapper objectMapper = new ObjectMapper();
        Map jsonMap;
        try {
            jsonMap = objectMapper.readValue(str, HashMap.class);
        }catch (Exception e){
            return null;
        }

        // String.valueOf yields the text "null" for an absent field, so username and displayName
        // are never null references.
        String username = String.valueOf(jsonMap.get("Acnt_Name"));
        String displayName = String.valueOf(jsonMap.get("Oprt_Name"));

        List<Object> deptInfo = (List<Object>) jsonMap.get("Dept_Info");
        if (deptInfo == null) {
            return null;
        }
        List<String> extGroupNames = new ArrayList<>();
        for (Object obj: deptInfo){
            // Each Dept_Info entry is cast to a map; an entry whose Dept_Name is null or empty is
            // skipped, so departments [{"Dept_Name":"A"},{"Dept_Name":""}] give extGroupNames "A".
            Map tempMap = (Map<String, String>)obj;
            String groupName = (String)tempMap.get("Dept_Name");
            if (groupName != null && groupName.length() != 0){
                extGroupNames.add(groupName);
            }
        }

        //向云平台申请用户权限
        params = new HashMap<>();
        params.put("SysI_ID",SysI_ID);
        try {
            str = HttpUtil.startGet(userGroupUrl, params, token);
        }catch (Exception e){
            logger.error("获取用户权限出错：url:{}  params:{}", userGroupUrl, params.toString(), e);
            // Resetting to "" makes the parse below throw, so a failed call leaves groupNames
            // empty rather than reusing the user-info reply.
            str = "";
        }
        List<String> groupNames = new ArrayList<>();
        try{
            jsonMap = objectMapper.readValue(str, HashMap.class);
            List<Object> funcInfo = (List<Object>) jsonMap.get("FuncInfo");
            // An absent FuncInfo makes this loop throw NullPointerException; the catch swallows
            // it, and groupNames keeps whatever was added before.
            for (Object obj: funcInfo){
                Map tempMap = (Map<String, String>)obj;
                groupNames.add((String)tempMap.get("Func_Name"));
            }
        }catch (Exception e){
            System.out.println(e.getMessage());
        }

        // For an empty list String.join returns "", so both group keys are always present in the
        // map.
        String groupNamesStr = String.join(",", groupNames);
        String extGroupNamesStr = String.join(",", extGroupNames);
        Map<String, String> retMap = new HashMap<>();
        retMap.put("displayName", displayName);
        retMap.put("extGroupNames",extGroupNamesStr);
        retMap.put("groupNames",groupNamesStr);
        retMap.put("username",username);
        retMap.put("token",token);

        return retMap;
    }
}
