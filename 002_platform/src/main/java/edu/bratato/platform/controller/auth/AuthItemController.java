/*
 * REST endpoints under dwf/v1/auth create, update and delete single authorization items through
 * MetaModelService, keyed by the item's English name (authorityId). Create needs a non-blank name
 * and display name, and a name not already stored. Update needs a stored name and a non-blank
 * display name, and delete needs a stored name. A failed check throws PlatformException before any
 * write.
 */
package edu.bratato.platform.controller.auth;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 控制器 - 授权项
 */
@Api(tags = "授权项")
@RestController
@RequestMapping(value = {"dwf/v1/auth"})
public class AuthItemController {

    @Autowired
    MetaModelService metaModelService;

    /**
     * 新增授权项
     *
     * @param authItem 授权项对象
     * @return 插入操作结果
     */
    @ApiOperation(value = "新增授权项")
    @PostMapping(path = {"items-create"})
    public ResponseMsg<AuthorityItemDO> addAuthItem(@ApiParam(value = "授权项对象", required = true) @RequestBody AuthorityItemDO authItem) {
        String authName = authItem.getAuthorityId();
        if(authName.trim().equals("")|| authItem.getDisplayName().trim().equals("")){
            throw new PlatformException("授权项英文名及显示名不能为空");
        }else{
            // Uniqueness is checked by name against stored items only. A name that passes here is
            // handed with the whole object to CreateAuthorityItem.
            if (metaModelService.getAuthItemByName(authName)!=null){
                throw new PlatformException("已存在名为"+authName+"的授权项");
            }
        }
        return new ResponseMsg<>(metaModelService.CreateAuthorityItem(authItem));
    }

    /**
     * 更新授权项
     *
     * @param authItem 授权项对象
     * @return 更新操作结果
     */
    @ApiOperation(value = "更新授权项")
    @PostMapping(path = {"items-update"})
    public ResponseMsg updateAuthItem(@ApiParam(value = "授权项对象", required = true) @RequestBody AuthorityItemDO authItem) {
        String authName = authItem.getAuthorityId();
        if(metaModelService.getAuthItemByName(authName)==null){
            throw new PlatformException("更新授权项失败: 授权项"+authName+"不存在");
        }else{
            if(authItem.getDisplayName().trim().equals("")){
                throw new PlatformException("授权项显示名不能为空");
            }
        }
        // The body's id is replaced with the stored item's id, looked up again by name. This means
        // updateAuthItem gets the id of the record already saved under authName, whatever id the
        // client sent.
        authItem.setId(metaModelService.getAuthItemByName(authName).getId());
        return new ResponseMsg<>(metaModelService.updateAuthItem(authItem));
    }

    /**
     * 删除授权项
     *
     * @param authName 授权项名称
     * @return 更新操作结果
     */
    @ApiOperation(value = "删除授权项")
    @PostMapping(path = {"items-delete/{authName}"})
    public ResponseMsg deleteAuthItem(@ApiParam(value = "授权项名称", required = true) @PathVariable String authName) {
        // Blank or unknown names are rejected here, so DeleteAuthorityItem only runs for a name
        // that getAuthItemByName resolves.
        checkAuthItemExists(authName);
        return new ResponseMsg<>(metaModelService.DeleteAuthorityItem(authName));
    }

    // Blank names are reported with a separate message from names that have no stored item.
    private void checkAuthItemExists(String authName){
        if (authName.trim().equals("")) {
            throw new PlatformException("授权项名不能为空");
        }
        if (metaModelService.getAuthItemByName(authName) == null) {
            throw new PlatformException("授权项"+authName+"不存在");
        }
    }
}
