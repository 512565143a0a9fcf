/*
 * Serves read-only GET endpoints under dwf/v1/org for the organisation model: groups, users,
 * group-to-group and user-to-group links, counts, and parent-group trees. Each handler hands the
 * lookup to OrgService. Most list endpoints follow the same path: turn null flags into false,
 * fetch the full list, record its size, optionally slice out a page through a service helper, then
 * return either the bare list or a PagedRsp carrying a PageInfo. EnvironmentBuilder supplies the
 * caller's Environment for the current-user endpoint, the group-tree filter and one user query.
 * Condition queries catch any service failure and answer with an empty result and a warning
 * message instead of an error.
 */
package edu.bratato.platform.controller.org;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.modeler.rsp.PageInfo;
import edu.bratato.platform.controller.modeler.rsp.PagedRsp;
import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.domain.itemclass.org.Group2Group;
import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.domain.itemclass.org.User2Group;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.org.bo.GroupNode;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every path below is relative to dwf/v1/org, and the Api tag groups these operations under one
 * heading in the Swagger listing.
 */
@Api(tags = "组织模型")
@RestController
@RequestMapping("dwf/v1/org")
public class OrgCommonController {

    /**
     * All reads go through this service, including the getPaged* helpers that slice a list into
     * one page.
     */
    @Autowired
    OrgService orgService;

    /**
     * Gives the caller's Environment, whose userOid drives the group-tree filter and the
     * environment-aware user query. The Cacheable key on getGroupsTree resolves the bean
     * registered as environmentBuilder through SpEL, not this field.
     */
    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * Read on every call by the cache condition on getGroupsTree through
     * #root.target.cacheOrgTree. When it is false the tree is neither looked up in nor written to
     * the group-tree cache.
     */
    @Value("${dwf.cache.org.tree}")
    public Boolean cacheOrgTree;  //用户组树结构是否走缓存（false：不走缓存）

    /**
     * Used only to record condition queries that threw, together with the condition text that was
     * sent.
     */
    Logger logger = LoggerFactory.getLogger(OrgCommonController.class);

    @ApiOperation(value = "通过Token, 获取当前用户的Environment")
    @GetMapping(path = "current-user-environment")
    public ResponseMsg<Environment> getUserEnvironment() {
        // The Environment is built fresh for each request, and the controller returns it without
        // changes.
        return new ResponseMsg<>(environmentBuilder.buildEnvironment());
    }


    @ApiOperation(value = "获取角色组信息；若配置文件未填角色组名/角色组名无效，返回null")
    @GetMapping(path = "rolegroup")
    public ResponseMsg<Group> getRoleGroup(){
        // A null group is wrapped as-is, so the client gets an empty payload rather than an error
        // when no role group resolves.
        Group group = orgService.getRoleGroup();
        return new ResponseMsg<>(group);
    }

    @ApiOperation(value = "获取组信息")
    @GetMapping(path = "groups/{oid}")
    public ResponseMsg<Group> getGroupInfo(@ApiParam(value = "用户组oid", required = true) @PathVariable String oid) {
        // Throws PlatformException for a null or unknown oid. The lookup on the next line then
        // fetches the same group a second time.
        checkGroupExists(oid);
        Group group = orgService.getGroupByOid(oid);
        return new ResponseMsg<>(group);
    }

    @ApiOperation(value = "获取指定组的孩子组")
    @GetMapping(path = "groups/{oid}/subgroups")
    public ResponseMsg<List<Group>> getSubgroupFromGroup(
            @ApiParam(value = "用户组oid", required = true) @PathVariable String oid) {
        checkGroupExists(oid);
        // Checking first means an unknown oid gives an error message instead of whatever the
        // service would return for it.
        List<Group> groups = orgService.getChildrenGroups(oid);
        return new ResponseMsg<>(groups);
    }

    // The key holds the caller too, since the admin and other users get different trees.
    @Cacheable(value = "group-tree", condition = "#root.target.cacheOrgTree",
            key = "{@environmentBuilder.buildEnvironment()?.userOid, #p0, #p1, #p2, #p3}")
    @ApiOperation(value = "获取所有用户组(树形结构)")
    @GetMapping(path = "groups/tree")
    public ResponseMsg<?> getGroupsTree(@ApiParam(value = "开启分页") @RequestParam(required = false) Boolean isPaged,
                                        @ApiParam(value = "分页页码") @RequestParam(required = false) Integer pageIndex,
                                        @ApiParam(value = "每页数据条数") @RequestParam(required = false) Integer pageSize,
                                        @ApiParam(value = "返回分页信息") @RequestParam(required = false) Boolean withPageInfo) {

        // 处理参数
        if (isPaged == null) {
            // The cache key uses the raw arguments before these defaults are applied. A request
            // with isPaged missing and one with isPaged=false therefore get separate cache entries
            // even though they produce the same tree.
            isPaged = false;
        }

        if (withPageInfo == null) {
            withPageInfo = false;
        }

        // The full root list is always fetched first. It is kept only when the check below passes.
        List<Group> rootGroups = orgService.getRootGroups();
        //admin角色用户可获取所有树，非admin用户根据用户所属组树去重
        Environment env = environmentBuilder.buildEnvironment();
        // Only a caller whose userOid equals this fixed value keeps every root group. Any other
        // caller's roots become the service's distinct list of that user's groups, and each of
        // those groups is then expanded as a tree root below.
        if (!"9C92E891E9AE534DB685737DE467A9D0".equals(env.getUserOid())) {
            rootGroups = orgService.getUserGroupsDistinct(env.getUserOid());
        }

        // 分页根节点数
        int totalCount = rootGroups.size();
        // totalCount is taken before slicing, so PageInfo reports every root and not just the
        // page. With 23 roots, pageIndex 2 and pageSize 10, the list holds at most 10 roots while
        // totalCount stays 23.
        if (isPaged) {
            rootGroups = orgService.getPagedGroups(rootGroups, pageIndex, pageSize);
        }else {
            // Without paging, the response describes a single page holding everything. For 23
            // roots, PageInfo becomes (23, 0, 23).
            pageIndex = 0;
            pageSize = totalCount;
        }
        List<GroupNode> groupTrees = new ArrayList<>();
        // There is one getGroupTreeByRoot call per root that survived paging, so the cost of
        // building the trees grows with the page size, not with the total number of roots.
        for (Group rootGroup : rootGroups) {
            groupTrees.add(orgService.getGroupTreeByRoot(rootGroup.getOid()));
        }

        if (withPageInfo) {
            PagedRsp pagedRsp = new PagedRsp();
            pagedRsp.setData(groupTrees);
            // If paging was on but pageIndex or pageSize was omitted, these ternaries fall back to
            // 0 and totalCount, so PageInfo never receives a null.
            pagedRsp.setPageInfo(new PageInfo(BigInteger.valueOf(totalCount), pageIndex == null ? 0 : pageIndex, pageSize == null ? totalCount : pageSize)); // pageIndex 从0开始
            return new ResponseMsg<>(pagedRsp);
        }

        // The payload shape depends on withPageInfo, either a bare list or a PagedRsp, which is
        // why the method returns ResponseMsg<?>.
        return new ResponseMsg<>(groupTrees);
    }

    @ApiOperation(value = "获取所有用户组(树形结构，包含组内用户和无组织用户)")
    @GetMapping(path = "groups/user-tree")
    public ResponseMsg<GroupNode> getGroupsUsersTree(@ApiParam(value = "根组织名称，未填或无效则返回所有用户组树")
                                                     @RequestParam(required = false) String rootGroupName) {

        // Unlike groups/tree, this endpoint has no cache and does not filter the result by the
        // calling user.
        return new ResponseMsg<>(orgService.getGroupsUsersTree(rootGroupName, true));
    }

    @ApiOperation(value = "获取指定组用户")
    @GetMapping(path = "groups/{oid}/users")
    public ResponseMsg<?> getUsersFromGroup(@ApiParam(value = "全局唯一标识", required = true) @PathVariable String oid,
                                            @ApiParam(value = "开启分页") @RequestParam(required = false) Boolean isPaged,
                                            @ApiParam(value = "分页页码") @RequestParam(required = false) Integer pageIndex,
                                            @ApiParam(value = "每页数据条数") @RequestParam(required = false) Integer pageSize,
                                            @ApiParam(value = "返回分页信息") @RequestParam(required = false) Boolean withPageInfo) {

        // An unknown group fails here, before any paging arguments are looked at.
        checkGroupExists(oid);

        // 处理参数
        if (isPaged == null) {
            isPaged = false;
        }

        if (withPageInfo == null) {
            withPageInfo = false;
        }

        List<User> users = orgService.getGroupUsers(oid);

        // 分页用户数
        int totalCount = users.size();
        if (isPaged) {
            // The count is taken from the unsliced list, so PageInfo shows all members of the
            // group even when only one page is sent.
            users = orgService.getPagedUsers(users, pageIndex, pageSize);
        }else {
            pageIndex = 0;
            pageSize = totalCount;
        }
        // Passwords are cleared only on the users left after paging. This changes the User objects
        // in the list the service returned.
        for (User user : users) {
            user.setPassword(null);
        }

        if (withPageInfo) {
            PagedRsp pagedRsp = new PagedRsp();
            pagedRsp.setData(users);
            pagedRsp.setPageInfo(new PageInfo(BigInteger.valueOf(totalCount), pageIndex == null ? 0 : pageIndex, pageSize == null ? totalCount : pageSize)); // pageIndex 从0开始
            return new ResponseMsg<>(pagedRsp);
        }

        return new ResponseMsg<>(users);
    }

    @ApiOperation(value = "获取所有组/根据条件获取组")
    @GetMapping(path = "groups")
    public ResponseMsg<?> getAllGroups(@ApiParam(value = "查询条件") @RequestParam(required = false) String condition,
                                       @ApiParam(value = "开启分页") @RequestParam(required = false) Boolean isPaged,
                                       @ApiParam(value = "分页页码") @RequestParam(required = false) Integer pageIndex,
                                       @ApiParam(value = "每页数据条数") @RequestParam(required = false) Integer pageSize,
                                       @ApiParam(value = "返回分页信息") @RequestParam(required = false) Boolean withPageInfo) {
        // 处理参数
        if (isPaged == null) {
            isPaged = false;
        }

        if (withPageInfo == null) {
            withPageInfo = false;
        }

        // 捕获错误的condition
        boolean conditionException = false;
        List<Group> groups;
        // Any exception from the condition query is swallowed. The result becomes an empty list
        // and the flag records the failure for the response below.
        try {
            groups = orgService.getGroupsByConditionAndOid(condition);
        } catch (Exception e) {
            groups = new ArrayList<>();
            conditionException = true;
            // The raw condition string goes into the log line so the failing query can be
            // identified.
            logger.error("dwf/v1/org/groups查询失败，请检查查询条件是否正确（condition：" + condition + "）");
        }

        // 分页
        int totalCount = groups.size();
        if (isPaged) {
            groups = orgService.getPagedGroups(groups, pageIndex, pageSize);
        }else {
            pageIndex = 0;
            pageSize = totalCount;
        }

        if (withPageInfo) {
            PagedRsp pagedRsp = new PagedRsp();
            pagedRsp.setData(groups);
            pagedRsp.setPageInfo(new PageInfo(BigInteger.valueOf(totalCount), pageIndex == null ? 0 : pageIndex, pageSize == null ? totalCount : pageSize)); // pageIndex 从0开始
            // A failed query still yields a PagedRsp. When unpaged, pageSize was set from the
            // empty list, so PageInfo is (0, 0, 0), sent with code 200 and the warning text.
            if (conditionException) {
                return new ResponseMsg<>(200, "查询失败，请检查查询条件是否正确", pagedRsp);
            }
            return new ResponseMsg<>(pagedRsp);
        }

        if (conditionException) {
            // Without page info, a failed query returns an empty list plus the same warning.
            // Clients detect the failure from the message, not from the code.
            return new ResponseMsg<>(200, "查询失败，请检查查询条件是否正确", groups);
        }

        return new ResponseMsg<>(groups);

    }

    @ApiOperation(value = "获取所有组与组的关系（左子右父）")
    @GetMapping(path = "group-to-groups")
    public ResponseMsg<?> getAllGroup2Group(@ApiParam(value = "开启分页") @RequestParam(required = false) Boolean isPaged,
                                            @ApiParam(value = "分页页码") @RequestParam(required = false) Integer pageIndex,
                                            @ApiParam(value = "每页数据条数") @RequestParam(required = false) Integer pageSize,
                                            @ApiParam(value = "返回分页信息") @RequestParam(required = false) Boolean withPageInfo) {
        // 处理参数
        if (isPaged == null) {
            isPaged = false;
        }

        if (withPageInfo == null) {
            withPageInfo = false;
        }

        // Each Group2Group holds one link, child on the left and parent on the right. The list is
        // paged with its own helper.
        List<Group2Group> g2g = orgService.getAllGroup2Group();

        // 分页
        int totalCount = g2g.size();
        if (isPaged) {
            g2g = orgService.getPagedGroup2Group(g2g, pageIndex, pageSize);
        }else {
            pageIndex = 0;
            pageSize = totalCount;
        }

        if (withPageInfo) {
            PagedRsp pagedRsp = new PagedRsp();
            pagedRsp.setData(g2g);
            pagedRsp.setPageInfo(new PageInfo(BigInteger.valueOf(totalCount),pageIndex == null ? 0 : pageIndex, pageSize == null ? totalCount : pageSize)); // pageIndex 从0开始
            return new ResponseMsg<>(pagedRsp);
        }

        return new ResponseMsg<>(g2g);
    }


    @ApiOperation(value = "获取用户信息")
    @GetMapping(path = "users/{oid}")
    public ResponseMsg<User> getUserInfo(@ApiParam(value = "用户oid", required = true) @PathVariable String oid) {
        // Users are checked inline rather than through checkGroupExists, which only handles group
        // oids.
        User userById = orgService.getUserByOid(oid);
        if (userById == null)
            throw new PlatformException(String.format("不存在oid为%s的用户", oid));
        // The password is cleared before the user is serialised into the response.
        userById.setPassword(null);
        return new ResponseMsg<>(userById);
    }

    @ApiOperation(value = "获取用户参与的组")
    @GetMapping(path = "users/{oid}/groups")
    public ResponseMsg<?> getUserGroup(@ApiParam(value = "全局唯一标识", required = true) @PathVariable String oid,
                                       @ApiParam(value = "开启分页") @RequestParam(required = false) Boolean isPaged,
                                       @ApiParam(value = "分页页码") @RequestParam(required = false) Integer pageIndex,
                                       @ApiParam(value = "每页数据条数") @RequestParam(required = false) Integer pageSize,
                                       @ApiParam(value = "返回分页信息") @RequestParam(required = false) Boolean withPageInfo) {
        // An unknown user is reported as an error rather than as an empty group list.
        User user = orgService.getUserByOid(oid);
        if (user == null)
            throw new PlatformException(String.format("不存在oid为%s的用户", oid));

        // 处理参数
        if (isPaged == null) {
            isPaged = false;
        }

        if (withPageInfo == null) {
            withPageInfo = false;
        }

        // The groups here come from getUserGroups, without the distinct handling that
        // getGroupsTree uses for non-admin callers.
        List<Group> groups = orgService.getUserGroups(oid);

        // 分页
        int totalCount = groups.size();
        if (isPaged) {
            groups = orgService.getPagedGroups(groups, pageIndex, pageSize);
        }else {
            pageIndex = 0;
            pageSize = totalCount;
        }

        if (withPageInfo) {
            PagedRsp pagedRsp = new PagedRsp();
            pagedRsp.setData(groups);
            pagedRsp.setPageInfo(new PageInfo(BigInteger.valueOf(totalCount),pageIndex == null ? 0 : pageIndex, pageSize == null ? totalCount : pageSize)); // pageIndex 从0开始
            return new ResponseMsg<>(pagedRsp);
        }

        return new ResponseMsg<>(groups);
    }

    @ApiOperation(value = "获取所有用户与组的关系")
    @GetMapping(path = "user-to-groups")
    public ResponseMsg<?> getUserToGroups(@ApiParam(value = "开启分页") @RequestParam(required = false) Boolean isPaged,
                                          @ApiParam(value = "分页页码") @RequestParam(required = false) Integer pageIndex,
                                          @ApiParam(value = "每页数据条数") @RequestParam(required = false) Integer pageSize,
                                          @ApiParam(value = "返回分页信息") @RequestParam(required = false) Boolean withPageInfo) {

        // 处理参数
        if (isPaged == null) {
            isPaged = false;
        }

        if (withPageInfo == null) {
            withPageInfo = false;
        }

        // Every user-to-group link is loaded in full before paging.
        List<User2Group> u2g = orgService.getUserToGroups();

        // 分页
        int totalCount = u2g.size();
        if (isPaged) {
            u2g = orgService.getPagedUser2Group(u2g, pageIndex, pageSize);
        }else {
            pageIndex = 0;
            pageSize = totalCount;
        }

        if (withPageInfo) {
            PagedRsp pagedRsp = new PagedRsp();
            pagedRsp.setData(u2g);
            pagedRsp.setPageInfo(new PageInfo(BigInteger.valueOf(totalCount), pageIndex == null ? 0 : pageIndex, pageSize == null ? totalCount : pageSize)); // pageIndex 从0开始
            return new ResponseMsg<>(pagedRsp);
        }

        return new ResponseMsg<>(u2g);
    }

    @ApiOperation(value = "获取所有用户/根据条件获取用户")
    @GetMapping(path = "users")
    public ResponseMsg<?> getUserInfoByCondition(@ApiParam(value = "查询条件") @RequestParam(required = false) String condition,
                                                 @ApiParam(value = "偏移量") @RequestParam(required = false) Integer offset,
                                                 @ApiParam(value = "总数据条数") @RequestParam(required = false) Integer count,
                                                 @ApiParam(value = "开启分页") @RequestParam(required = false) Boolean isPaged,
                                                 @ApiParam(value = "分页页码") @RequestParam(required = false) Integer pageIndex,
                                                 @ApiParam(value = "每页数据条数") @RequestParam(required = false) Integer pageSize,
                                                 @ApiParam(value = "返回分页信息") @RequestParam(required = false) Boolean withPageInfo)  {
        // 处理参数
        if (isPaged == null) {
            isPaged = false;
        }

        if (withPageInfo == null) {
            withPageInfo = false;
        }

        List<User> users;
        boolean conditionException = false;

        try {
            // The ranged query runs only when both offset and count are given. With offset=20 and
            // count missing, the call falls back to the environment-aware query and offset is
            // ignored.
            if (offset != null && count != null) {
                users = orgService.getUsersByCondition(condition, offset, count);
            } else {
                // The caller's Environment is passed along, so this branch can return different
                // users for different callers.
                users = orgService.getUsersByConditionAndEnv(condition, environmentBuilder.buildEnvironment());
            }
        } catch (Exception e) {
            users = new ArrayList<>();
            conditionException = true;
            logger.error("dwf/v1/org/users查询失败，请检查查询条件是否正确（condition：" + condition + "）");
        }

        // 用户列表排除admin
        users = users.stream().filter(user -> !user.getName().equals("admin")).collect(Collectors.toList());

        // 分页
        int totalCount = users.size();
        // totalCount is taken after the user named admin has been removed, so neither counts nor
        // pages include it. In the ranged branch the filter runs after the service applied offset
        // and count, so a range of 10 that contains admin delivers 9.
        if (isPaged) {
            users = orgService.getPagedUsers(users, pageIndex, pageSize);
        }else {
            pageIndex = 0;
            pageSize = totalCount;
        }

        // Passwords are cleared on the User objects before they are turned into UsersToUserReqs
        // results.
        for (User user : users) {
            user.setPassword(null);
        }
        if (withPageInfo) {
            PagedRsp pagedRsp = new PagedRsp();
            // This endpoint returns the converted UsersToUserReqs form rather than the raw User
            // entities the other user endpoints send.
            pagedRsp.setData(orgService.UsersToUserReqs(users));
            pagedRsp.setPageInfo(new PageInfo(BigInteger.valueOf(totalCount), pageIndex == null ? 0 : pageIndex, pageSize == null ? totalCount : pageSize)); // pageIndex 从0开始
            if (conditionException) {
                return new ResponseMsg<>(200, "查询失败，请检查查询条件是否正确", pagedRsp);
            }
            return new ResponseMsg<>(pagedRsp);
        }

        if (conditionException) {
            // A failed query returns an empty converted list with the warning message and code
            // 200.
            return new ResponseMsg<>(200, "查询失败，请检查查询条件是否正确", orgService.UsersToUserReqs(users));
        }
        return new ResponseMsg<>(orgService.UsersToUserReqs(users));
    }

    @ApiOperation(value = "获取所有组数量")
    @GetMapping(path = "groups-count")
    public ResponseMsg<BigInteger> getGroupCount(@ApiParam(value = "查询条件") @RequestParam(required = false) String condition) {

        try {
            // A null condition goes straight to the service, which decides what a missing
            // condition counts.
            return new ResponseMsg<>(orgService.getGroupCountByCondition(condition));
        } catch (Exception e) {
            logger.error("dwf/v1/org/groups-count查询失败，请检查查询条件是否正确（condition：" + condition + "）");
            // A failed count becomes zero plus the warning message, in the same way as the list
            // queries.
            return new ResponseMsg<>(200, "查询失败，请检查查询条件是否正确", BigInteger.valueOf(0));
        }
    }

    @ApiOperation(value = "获取所有用户数量")
    @GetMapping(path = "users-count")
    public ResponseMsg<BigInteger> getUserCount(@ApiParam(value = "查询条件") @RequestParam(required = false) String condition) {

        try {
            // This behaves like groups-count. Any exception is turned into a zero count rather
            // than an error.
            return new ResponseMsg<>(orgService.getUserCountByCondition(condition));
        } catch (Exception e) {
            logger.error("dwf/v1/org/users-count查询失败，请检查查询条件是否正确（condition：" + condition + "）");
            return new ResponseMsg<>(200, "查询失败，请检查查询条件是否正确", BigInteger.valueOf(0));
        }

    }

    @ApiOperation(value = "获取指定用户的所有父母组")
    @GetMapping(path = "users/{oid}/all-groups")
    public ResponseMsg<?> getAllParentGroupsForUser(@ApiParam(value = "全局唯一标识", required = true) @PathVariable String oid) {
        User user = orgService.getUserByOid(oid);
        if (user == null) {
            throw new PlatformException(String.format("不存在oid为%s的用户", oid));
        }
        // getRecursiveParents is called with a User here and with a Group in the group endpoint
        // below.
        return new ResponseMsg<>(orgService.getRecursiveParents(user));
    }

    @ApiOperation(value = "获取指定组的所有父母组")
    @GetMapping(path = "groups/{oid}/all-parents")
    public ResponseMsg<?> getAllParentGroupsForGroup(@ApiParam(value = "全局唯一标识", required = true) @PathVariable String oid) {
        Group group = orgService.getGroupByOid(oid);
        if (group == null) {
            throw new PlatformException(String.format("不存在oid为%s的用户组", oid));
        }
        return new ResponseMsg<>(orgService.getRecursiveParents(group));
    }

    @ApiOperation(value = "获取指定用户的所有父母组（树形结构）")
    @GetMapping(path = "users/{oid}/all-groups-tree")
    public ResponseMsg<?> getAllParentGroupsTreeForUser(@ApiParam(value = "全局唯一标识", required = true) @PathVariable String oid) {
        User user = orgService.getUserByOid(oid);
        if (user == null) {
            throw new PlatformException(String.format("不存在oid为%s的用户", oid));
        }
        // The service takes a list of users, so the single user is wrapped in an immutable
        // one-element list.
        return new ResponseMsg<>(orgService.getAllParentsTreeByUsers(Collections.singletonList(user)));
    }

    @ApiOperation(value = "获取指定组的所有父母组（树形结构）")
    @GetMapping(path = "groups/{oid}/all-parents-tree")
    public ResponseMsg<?> getAllParentGroupsTreeForGroup(@ApiParam(value = "全局唯一标识", required = true) @PathVariable String oid) {
        Group group = orgService.getGroupByOid(oid);
        if (group == null) {
            throw new PlatformException(String.format("不存在oid为%s的用户组", oid));
        }
        // A new empty list is passed on each call, so nothing built for one request is shared with
        // another.
        return new ResponseMsg<>(orgService.getGroupTreeByChild(group, new ArrayList<>()));
    }

    @ApiOperation(value = "查询用户显示名，返回所有相关用户的父母组（树形结构）")
    @GetMapping(path = "users-all-parents-tree")
    public ResponseMsg<?> getUserGroupTreeByCondition(@ApiParam(value = "用户显示名", required = true) @RequestParam String displayName) {
        // displayName is required, and matching the name to users is left entirely to the service.
        return new ResponseMsg<>(orgService.getParentTreeByUserDisplayName(displayName));
    }

    @ApiOperation(value = "根据用户组名/显示名，获取相关用户组的父母组（树形结构）")
    @GetMapping(path = "groups-all-parents-tree")
    public ResponseMsg<?> getGroupTreeByCondition(@ApiParam(value = "用户组名或显示名", required = true) @RequestParam String name) {
        // The name may be matched against a group's name or its display name, as the service
        // decides.
        return new ResponseMsg<>(orgService.getParentTreeByGroupName(name));
    }


    /**
     * This check is shared by the group info, subgroup and group-user endpoints. A null oid is
     * rejected before any query is made.
     */
    private void checkGroupExists(String oid) {
        if (oid == null)
            throw new PlatformException("请输入用户组的oid");
        if (orgService.getGroupByOid(oid) == null)
            throw new PlatformException(String.format("不存在oid为%s的用户组", oid));
    }

}
