/*
 * REST endpoints under dwf/v1/auth maintain authorization groups in MetaModelService. They cover
 * batch create, update and delete of groups, linking and unlinking authorization items, and adding
 * or removing a child group under a parent. Each endpoint validates all of its input first and
 * throws PlatformException on the first failure. Only then does it call the service methods that
 * write, so a rejected request leaves stored data untouched by this controller. Groups and items
 * are found by English name (groupId, authorityId) through getAuthGroByName and getAuthItemByName.
 * The two private guards share these lookups across endpoints.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.AuthGro2GroDO;
import edu.bratato.platform.domain.modeler.AuthItem2GroDO;
import edu.bratato.platform.domain.modeler.AuthItemGroDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 控制器 - 授权组
 */
@Api(tags = "授权组")
@RestController
@RequestMapping(value = {"dwf/v1/auth"})
public class AuthGroupController {

    @Autowired
    MetaModelService metaModelService;

    /**
     * 批量新增授权组
     *
     * @param authGroupList 授权组对象列表
     * @return 插入操作结果
     */
    @ApiOperation(value = "批量新增授权组")
    @PostMapping(path = {"groups-create"})
    synchronized public ResponseMsg<List<AuthItemGroDO>> addAuthGroupList(@ApiParam(value = "授权组对象列表", required = true) @RequestBody List<AuthItemGroDO> authGroupList) {
        // batchNames catches names repeated inside the request, which the store lookup cannot see
        // because nothing is saved yet. For ids ["g1","g2","g1"], the third add returns false and
        // the whole list is rejected.
        Set<String> batchNames = new HashSet<>();
        authGroupList.forEach(authGroup -> {
            String authGroupName = authGroup.getGroupId();
            if(authGroupName.trim().equals("")|| authGroup.getDisplayName().trim().equals("")){
                throw new PlatformException("授权组英文名及显示名不能为空");
            }else{
                if(!batchNames.add(authGroupName) || metaModelService.getAuthGroByName(authGroupName)!=null){
                    throw new PlatformException("已存在名为"+authGroupName+"的授权组");
                }
            }
        });
        // The method is synchronized, so on this controller instance one call's checks and its
        // CreateAuthorityGroupList cannot interleave with another call to this method.
        return new ResponseMsg<>(metaModelService.CreateAuthorityGroupList(authGroupList));
    }

    /**
     * 批量更新授权组
     *
     * @param authGroupList 授权组对象列表
     * @return 更新操作结果
     */
    @ApiOperation(value = "批量更新授权组")
    @PostMapping(path = {"groups-update"})
    public ResponseMsg updateAuthGroup(@ApiParam(value = "授权组对象列表", required = true) @RequestBody List<AuthItemGroDO> authGroupList) {
        // Each group must already exist under its groupId and carry a non-blank display name. The
        // first failing group rejects the list before updateAuthGroList runs.
        authGroupList.forEach(authGroup -> {
            String groupName = authGroup.getGroupId();
            if(metaModelService.getAuthGroByName(groupName)==null) {
                throw new PlatformException("更新授权组失败: 授权组"+groupName+"不存在");
            }
            else if(authGroup.getDisplayName().trim().equals("")){
                throw new PlatformException("授权组显示名不能为空");
            }
        });
        return new ResponseMsg<>(metaModelService.updateAuthGroList(authGroupList));
    }

    /**
     * 批量删除授权组
     *
     * @param groupNames 授权组名称列表
     * @return 删除操作结果
     */
    @ApiOperation(value = "批量删除授权组")
    @PostMapping(path = {"groups-delete"})
    public ResponseMsg deleteAuthGroup(@ApiParam(value = "授权组名称列表", required = true) @RequestBody List<String> groupNames) {
        // Each name must be non-blank and stored; the first failure stops the request before
        // DeleteAuthorityGroupList is called with any of the names.
        groupNames.forEach(this::checkAuthGroupExists);
        return new ResponseMsg<>(metaModelService.DeleteAuthorityGroupList(groupNames));
    }

    /**
     * 批量将授权项关联到授权组
     *
     * @param groupName 授权组名
     * @param authItemToGroupList 授权项到授权组对象列表
     * @return 更新操作结果
     */
    @ApiOperation(value = "批量将授权项关联到授权组")
    @PostMapping(path = {"groups/{groupName}/items-create"})
    public ResponseMsg<List<AuthItem2GroDO>> addItemsToAuthGroup(@ApiParam(value = "授权组名称", required = true) @PathVariable String groupName,
                                          @ApiParam(value = "授权项到授权组对象列表", required = true) @RequestBody List<AuthItem2GroDO> authItemToGroupList) {
        checkAuthGroupExists(groupName);
        // Each item must exist and must not already be linked to groupName. Any failure rejects
        // the list before AddAuthItemstoGroup runs. Every link is stored under groupName.
        authItemToGroupList.forEach(authItemToGroup -> {
            // Any groupId the client put in the body is overwritten with the path's groupName
            // before the checks run.
            authItemToGroup.setGroupId(groupName);
            String authorityId = authItemToGroup.getAuthorityId();
            checkAuthItemExists(authorityId);
            if (metaModelService.hasAuthByGro(authorityId,groupName)){
                throw  new PlatformException("授权项"+ authorityId + "已属于授权组" + groupName);
            }
        });
        return new ResponseMsg<>(metaModelService.AddAuthItemstoGroup(authItemToGroupList));
    }


    /**
     * 批量取消授权项到授权组的关联
     *
     * @param groupName 授权组名
     * @param authNameList 授权项英文名称数组
     * @return 更新操作结果
     */
    @ApiOperation(value = "批量取消授权项到授权组的关联")
    @PostMapping(path = {"groups/{groupName}/items-delete"})
    public ResponseMsg deleteItemsFromAuthGroup(@ApiParam(value = "授权组名称", required = true) @PathVariable String groupName,
                                   @ApiParam(value = "授权项名称列表", required = true) @RequestBody List<String> authNameList) {
        checkAuthGroupExists(groupName);
        // This mirrors the add check: each name must be an existing item that hasAuthByGro reports
        // as linked to groupName, otherwise no link in the list is removed.
        authNameList.forEach(authName -> {
            checkAuthItemExists(authName);
            if(!metaModelService.hasAuthByGro(authName,groupName)){
                throw  new PlatformException("授权项"+ authName + "不属于授权组" + groupName);
            }
        });
        return new ResponseMsg<>(metaModelService.DeleteAuthItemsfromGroup(groupName,authNameList));
    }

    /**
     * 新增授权组内授权子组
     *
     * @param groupName  父授权组名称
     * @param subGroup 子授权组对象
     * @return 插入操作结果
     */
    @ApiOperation(value = "新增授权组内授权子组")
    @PostMapping(path = {"groups/{groupName}/subgroups-create"})
    public ResponseMsg<AuthGro2GroDO> addSubgroupToAuthGroup(@ApiParam(value = "授权组名称", required = false) @PathVariable String groupName,
                                                @ApiParam(value = "授权子组对象", required = true) @RequestBody AuthItemGroDO subGroup) {
        // The parent must already exist and the child name must be new, because the child group is
        // created here rather than linked from an existing group.
        checkAuthGroupExists(groupName);
        String subGroupName = subGroup.getGroupId();
        if(subGroupName.trim().equals("")|| subGroup.getDisplayName().trim().equals("")){
            throw new PlatformException("授权组英文名及显示名不能为空");
        }else{
            if(metaModelService.getAuthGroByName(subGroupName)!=null){
                throw new PlatformException("已存在名为"+subGroupName+"的授权组");
            }
        }
        // There are two writes, in order: the child group is stored first, then an AuthGro2GroDO
        // with parentId=groupName and childId=subGroupName. The response carries only the link
        // result from addGro2Gro.
        metaModelService.CreateAuthorityGroup(subGroup);
        AuthGro2GroDO authSubgroupToGroup = new AuthGro2GroDO();
        authSubgroupToGroup.setParentId(groupName);
        authSubgroupToGroup.setChildId(subGroupName);
        return new ResponseMsg<>(metaModelService.addGro2Gro(authSubgroupToGroup));
    }

    /**
     * 删除授权组内授权子组
     *
     * @param groupName  父授权组名称
     * @param subgroupName 子授权组名称
     * @return 删除操作结果
     */
    @ApiOperation(value = "删除授权组内授权子组")
    @PostMapping(path = {"groups/{groupName}/subgroups-delete/{subgroupName}"})
    public ResponseMsg deleteSubgroupToAuthGroup(@ApiParam(value = "授权组名称", required = true) @PathVariable String groupName,
                                    @ApiParam(value = "授权子组名称", required = true)@PathVariable String subgroupName) {
        // Both groups must exist before their parent relationship is checked.
        checkAuthGroupExists(groupName);
        checkAuthGroupExists(subgroupName);
        // The child belongs to groupName only when getParentAuthGro returns a group whose groupId
        // equals it. For example, child c stored under p2 but requested under p1 fails, and so
        // does a child with no parent.
        if(metaModelService.getParentAuthGro(subgroupName)==null||!metaModelService.getParentAuthGro(subgroupName).getGroupId().equals(groupName)){
            throw  new PlatformException("授权组"+ subgroupName + "不属于授权组" + groupName );
        }else {
            return new ResponseMsg<>(metaModelService.deleteGro2Gro(groupName,subgroupName));
        }
    }

    // Blank or whitespace-only names get their own message before the store lookup, so an empty
    // name is reported as empty rather than as missing.
    private void checkAuthGroupExists(String groupName){
        if (groupName.trim().equals("")) {
            throw new PlatformException("授权组名不能为空");
        }
        if (metaModelService.getAuthGroByName(groupName) == null) {
            throw new PlatformException("授权组"+groupName+"不存在");
        }
    }

    // Items get the same two-step guard, used by both link endpoints so that hasAuthByGro is only
    // asked about an item name that resolves.
    private void checkAuthItemExists(String authName){
        if (authName.trim().equals("")) {
            throw new PlatformException("授权项名不能为空");
        }
        if (metaModelService.getAuthItemByName(authName) == null) {
            throw new PlatformException("授权项"+authName+"不存在");
        }
    }
}
