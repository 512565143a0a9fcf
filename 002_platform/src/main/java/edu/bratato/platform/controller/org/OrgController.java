/*
 * REST endpoints for managing user groups and users, all under dwf/v1/org. Each handler reads the
 * caller's Authentication from SecurityContextHolder, turns it into an Environment through
 * EnvironmentBuilder, and passes that Environment with the request data to OrgService. Group
 * handlers first confirm through checkGroupExists that the referenced groups exist, and the user
 * update and delete handlers look the user's oid up first. Failed checks throw PlatformException
 * instead of returning an error code. Multi-item operations call OrgService once per item, so a
 * failure partway leaves the items already processed in place.
 */
package edu.bratato.platform.controller.org;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.org.bo.UserReq;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "组织模型")
@RestController

@RequestMapping("dwf/v1/org")

public class OrgController {

    @Autowired
    OrgService orgService;
    @Autowired
    EnvironmentBuilder environmentBuilder;

    @ApiOperation(value = "添加组")
    @PostMapping(path = "groups-create")
    public synchronized ResponseMsg<List<String>> groupsCreate(@RequestBody Group[] groups) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The false flag is passed through unchanged, and the returned ids are sent back in the
        // order OrgService supplies them.
        List<String> groupIds = orgService.addGroups(groups,environmentBuilder.buildEnvironment(authentication),false);
        return new ResponseMsg(200,groupIds);
    }

    @ApiOperation(value = "批量更新组")
    @PostMapping(path = "groups-update")
    public ResponseMsg updateBatchGroups(@RequestBody Group[] groups) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        orgService.updateGroups(groups,environmentBuilder.buildEnvironment(authentication));
        return new ResponseMsg();
    }

    @ApiOperation(value = "添加子组")
    @PostMapping(path = "groups/{oid}/subgroups-create")
    public ResponseMsg addGroupsToGroup(@ApiParam(value = "用户组oid", required = true) @PathVariable String oid,
                                        @RequestParam List<String> subOids) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Environment environment = environmentBuilder.buildEnvironment(authentication);
        // Checked before any lookup, so naming the group as its own child is rejected even when
        // oid does not exist.
        if(subOids.contains(oid)){
            throw new PlatformException("用户组不允许设置为自己的子组");
        }
        checkGroupExists(oid);

        // Snapshot of the group's current children, taken before any change; entries inside
        // subOids are not compared against each other here.
        List<String> oldSubgroupOids = new ArrayList<>();
        orgService.getChildrenGroups(oid).forEach(item->oldSubgroupOids.add(item.getOid()));
        // Every subOid is validated before anything is written, so one unknown or already-attached
        // id rejects the whole request; for example, subOids [b, c] with c already a child throws
        // before b is added.
        subOids.forEach(subOid->{
            checkGroupExists(subOid);
            if(oldSubgroupOids.contains(subOid)){
                throw new PlatformException(String.format("用户组%s已包含子组%s",orgService.getGroupByOid(oid).getName(),orgService.getGroupByOid(subOid).getName()));
            }
        });
        // Runs only after all per-item checks pass and before the first addGroupToGroup call.
        orgService.checkNoCycle(oid, subOids);


        // Adds are made one by one, and nothing in this method undoes earlier adds if a later one
        // throws.
        subOids.forEach(subOid->orgService.addGroupToGroup(subOid,oid,environment));
        return new ResponseMsg();
    }

    @ApiOperation(value = "添加用户到指定组")
    @PostMapping(path = "groups/{oid}/users-create")
    public ResponseMsg addUsersToGroup(@ApiParam(value = "用户组oid", required = true) @PathVariable String oid,
                                 @RequestBody String[] uids){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Environment environment = environmentBuilder.buildEnvironment(authentication);

        // Only the group is checked here; each uid goes to addUserToGroup without being validated
        // by this controller.
        checkGroupExists(oid);
        for (String uid : uids) {
            orgService.addUserToGroup(uid,oid,environment);
        }
        return new ResponseMsg();
    }
    @ApiOperation(value = "移除组中指定用户")
    @PostMapping(path="groups/{oid}/users-delete")
    public ResponseMsg deleteUsersFromGroup(@ApiParam(value = "用户组oid", required = true) @PathVariable String oid,
                                            @RequestBody String[] uids){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Environment environment = environmentBuilder.buildEnvironment(authentication);

        checkGroupExists(oid);
        int code = 200;
        // Stops at the first failed removal and returns 400 naming that uid; for example, uids
        // [u1, u2, u3] with u2 failing leaves u1 removed and never tries u3.
        for (String uid : uids) {
            boolean success = orgService.removeUserFromGroup(uid,oid,environment);
            if(!success){
                code = 400;
                String message = "Error when delete user: "+uid+" from ParentGroup: "+oid;
                return new ResponseMsg(code,message);
            }
        }
        // code is still 200 here, since any failure has already returned.
        return new ResponseMsg(code);
    }

    @ApiOperation(value = "删除组，cascade表示是否级联删除各级子用户组")
    @PostMapping(path = "groups-delete/{oid}")
    public ResponseMsg deleteGroups(@ApiParam(value = "用户组oid", required = true) @PathVariable String oid,
                              @RequestParam boolean cascade) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        checkGroupExists(oid);
        Environment environment = environmentBuilder.buildEnvironment(authentication);
        // cascade selects deleteGroupCascade, otherwise deleteGroupByOid handles the single oid;
        // the existence check above covers both paths.
        if(!cascade){
            orgService.deleteGroupByOid(oid, environment);
        }
        else {
            orgService.deleteGroupCascade(oid,environment);
        }
        return new ResponseMsg();
    }

    @ApiOperation(value = "添加用户")
    @PostMapping(path = "users-create")
    public ResponseMsg<List<String>> usersCreate(@RequestBody List<UserReq> users){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Environment environment = environmentBuilder.buildEnvironment(authentication);
        List<String> userIds = new ArrayList<>();

        // Users are created one at a time; if one fails, the earlier users remain created and the
        // collected oids are not returned.
        for (UserReq user : users) {
            User u = orgService.addUserWithGroupId(user,environment,false);
            userIds.add(u.getOid());
        }
        return  new ResponseMsg<>(userIds);
    }

    @ApiOperation(value="更新用户")
    @PostMapping(path = "users-update")
    public ResponseMsg updateUser(@RequestBody UserReq user){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Environment environment = environmentBuilder.buildEnvironment(authentication);
        String oid = user.getOid();
        // A null or empty oid is rejected before the lookup, and an oid with no stored user is
        // rejected next, so updateUserWithGroupId only receives an existing oid.
        if(oid==null||oid.isEmpty()){
            throw new PlatformException("更新失败: 请输入用户oid");
        }
        if(orgService.getUserByOid(oid)==null){
            throw new PlatformException(String.format("更新失败: oid %s不存在或与user的oid不一致",oid));
        }
        return new ResponseMsg(orgService.updateUserWithGroupId(user,environment));
    }

    @ApiOperation(value = "删除用户")
    @PostMapping(path = "users-delete/{oid}")
    public ResponseMsg deleteUser(@ApiParam(value = "用户oid", required = true) @PathVariable String oid) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Environment environment = environmentBuilder.buildEnvironment(authentication);
        User deletingUser = orgService.getUserByOid(oid);
        if(deletingUser==null){
            throw new PlatformException(String.format("不存在oid为%s的用户",oid));
        }
        // The name test is exact and case-sensitive, so only a user named admin is protected from
        // deletion.
        if(deletingUser.getName().equals("admin")){
            throw new PlatformException("admin用户不允许删除");
        }
        boolean success = orgService.deleteUserByOid(oid,environment);
        // A false result from deleteUserByOid becomes code 400 with no message rather than an
        // exception.
        if(success){
            return new ResponseMsg();
        }
        return new ResponseMsg(400);
    }



    /**
     * Null is rejected outright; any other value, including an empty string, must resolve to a
     * group through getGroupByOid, or a PlatformException is thrown.
     */
    private void checkGroupExists(String oid){
        if(oid==null){
            throw new PlatformException("请输入用户组的oid");
        }
        if(orgService.getGroupByOid(oid)==null){
            throw new PlatformException(String.format("不存在oid为%s的用户组",oid));
        }
    }
}
