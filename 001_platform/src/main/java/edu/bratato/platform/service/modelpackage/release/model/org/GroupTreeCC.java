/*
 * Releases user-group trees into the organization tables, each parent before its children. First,
 * PostgreSQL's pg_class must show that both group tables are ordinary tables. Each group is
 * written by update, then add, then by a cascading delete and re-add through the self proxy. That
 * last step runs only for a duplicate name that the override info approves or that inherits
 * override from its parent. Each released child subtree is then linked to its parent, and a
 * failure stops only the failing group's subtree.
 */
package edu.bratato.platform.service.modelpackage.release.model.org;

import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modelpackage.create.models.org.datastruct.GroupTree;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 根据组织结构释放userGroup树
 */
@Component
public class GroupTreeCC implements OrgCC {

    @Autowired
    OrgService orgService;

    @PersistenceContext
    EntityManager em;

    @Autowired
    PrintUtil printUtil;

    @Autowired
    DupInfoUtil dupInfoUtil;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    @Lazy
    GroupTreeCC self;

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public String getName() {
        return "group";
    }

    /**
     * 递归释放userGroup树，父用户组先于其子用户组释放
     *
     * @param releaseParam 参数
     * @param data         模型信息 此处表示userGroup结构树
     */
    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        //检查表是否为可写入的普通表
        char tableType= (Character) em.createNativeQuery("select relkind from pg_class where relname='plt_org_group'").getSingleResult();
        // relkind is 'v' for a view and 'r' for an ordinary table; any other kind also aborts the
        // whole release. A table with no pg_class row makes getSingleResult throw.
        if('v'==tableType){
            printUtil.println("数据库表plt_org_group为视图，程序没有写入权限",releaseParam.getUuid());
            return ;
        }else if('r'!=tableType){
            printUtil.println("数据库表plt_org_group不是普通表，程序没有写入权限",releaseParam.getUuid());
            return ;
        }
        // Same check for the group-to-group table; both must pass before any data is read.
        char tableType1= (Character) em.createNativeQuery("select relkind from pg_class where relname='plt_org_r_group2group'").getSingleResult();
        if('v'==tableType1){
            printUtil.println("数据库表plt_org_r_group2group为视图，程序没有写入权限",releaseParam.getUuid());
            return ;
        }else if('r'!=tableType1){
            printUtil.println("数据库表plt_org_r_group2group不是普通表，程序没有写入权限",releaseParam.getUuid());
            return ;
        }
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<GroupTree> groupTreeList = new LinkedList<>();
        for (Map map : temp) {
            GroupTree groupTree = PackageConfig.getYamlMapper().convertValue(map, GroupTree.class);
            groupTreeList.add(groupTree);
        }
        // Top-level trees run in the reverse of their input order, and each level's children are
        // reversed too.
        Collections.reverse(groupTreeList);
        for (GroupTree groupTree : groupTreeList) {
            // Trees start without inherited override; a failing root was already logged inside
            // releaseGroupTree, so the exception is dropped and the next tree proceeds.
            try {
                releaseGroupTree(groupTree,releaseParam, false);
            } catch (Exception e) {
                //DoNothing
            }
        }

    }

    /**
     * Throws after logging when the group itself cannot be written, so the caller skips its link
     * and its descendants stay unprocessed. The override flag passes down: below an overwritten
     * group, every descendant may be overwritten on a duplicate name without its own override
     * entry.
     */
    void releaseGroupTree(GroupTree groupTree, ReleaseParam releaseParam, boolean override) throws Exception {
        Group group = groupTree.getSelf();
        group.setLastModifyTime(new Date());
        List<GroupTree> groupTreeList = groupTree.getChildren();
        // Reverses the tree's own children list in place.
        Collections.reverse(groupTreeList);
        boolean toOverride = override;
        printUtil.println("开始处理用户组"+group.getName(),releaseParam.getUuid());
        try {
            orgService.updateGroup(group,environmentBuilder.buildEnvironment());
            printUtil.println("\t用户组"+group.getName()+"以更新方式释放",releaseParam.getUuid());
        } catch (Exception e) {
            try {
                orgService.addGroup(group,environmentBuilder.buildEnvironment(), true);
                printUtil.println("\t用户组"+group.getName()+"以新增方式释放",releaseParam.getUuid());
            } catch (Exception e1) {
                // Anything but a PlatformException with code DuplicateName is a plain failure.
                if (!(e1 instanceof PlatformException) || !PlatformException.Code.DuplicateName.equals(((PlatformException) e1).getCode())) {
                    printUtil.println("\t用户组"+group.getName()+"没能释放\n\t\t-尝试更新方式释放时"+ExceptionUtils.getRootCauseMessage(e)+"\n\t\t-尝试新增方式释放时"+ExceptionUtils.getRootCauseMessage(e1),releaseParam.getUuid());
                    throw new Exception("用户组"+group.getName()+"没能释放");
                }
                DupInfo dupInfo = new DupInfo(group.getName(), "用户组", "", "");
                // A duplicate with neither inherited override nor a matching override entry is
                // recorded and fails the group.
                if (!toOverride && !releaseParam.getOverrideInfo().contains(dupInfo)) {
                    addDupInfo(group,releaseParam);
                    printUtil.println("\t用户组"+group.getName()+"没能释放\n\t\t-尝试更新方式释放时"+ExceptionUtils.getRootCauseMessage(e)+"\n\t\t-尝试新增方式释放时"+ExceptionUtils.getRootCauseMessage(e1),releaseParam.getUuid());
                    throw new Exception("用户组"+group.getName()+"没能释放");
                }
                toOverride = true;
                try {
                    self.deleteOldAndCreateNew(group,environmentBuilder.buildEnvironment());
                    printUtil.println("\t用户组"+group.getName()+"以覆盖方式释放",releaseParam.getUuid());
                } catch (Exception e2) {
                    printUtil.println("\t用户组"+group.getName()+"没能释放\n\t\t-尝试更新方式释放时"+ExceptionUtils.getRootCauseMessage(e)+"\n\t\t-尝试新增方式释放时"+ExceptionUtils.getRootCauseMessage(e1)+"\n\t\t-尝试覆盖方式释放时"+ExceptionUtils.getRootCauseMessage(e2),releaseParam.getUuid());
                    throw new Exception("用户组"+group.getName()+"没能释放");
                }
            }
        }

        for (GroupTree child : groupTreeList) {
            try {
                // A child that throws loses its link to this group, while its siblings still run:
                // with A holding B and C, a failure on B drops B's subtree and link, and C is
                // still released and linked.
                releaseGroupTree(child, releaseParam,toOverride);
                try {
                    printUtil.println("开始尝试将子用户组"+child.getSelf().getOid()+"添加到用户组"+groupTree.getSelf().getOid(),releaseParam.getUuid());
                    orgService.addGroupToGroup(child.getSelf().getOid(), groupTree.getSelf().getOid());
                    printUtil.println("\t添加成功",releaseParam.getUuid());
                } catch (Exception e) {
                    // An existing link counts as success, so a rerun over the same tree reports no
                    // failure for links made before.
                    if (PlatformException.isExistedError(e)) {
                        printUtil.println("\t添加成功",releaseParam.getUuid());
                    } else {
                        printUtil.println("\t添加失败\n\t\t-尝试添加时"+ExceptionUtils.getRootCauseMessage(e),releaseParam.getUuid());
                    }
                }
            } catch (Exception e) {
                //DoNothing
            }
        }
    }

    /**
     * Cascade-deletes only the first group whose name matches, then adds the given one, in one
     * Spring transaction, so a runtime exception from the add rolls back the delete.
     */
    @Transactional
    public void deleteOldAndCreateNew(Group group, Environment env) {
        //转义单引号，避免名称破坏查询条件
        String name = group.getName() == null ? null : group.getName().replace("'", "''");
        // Quotes are doubled, so a name Dev's gives the condition and o.name='Dev''s'.
        List<Group> groupList = orgService.getGroupsByCondition("and o.name='" + name + "'");
        if (groupList.size() > 0) {
            orgService.deleteGroupCascade(groupList.get(0).getOid(), env);
        }
        orgService.addGroup(group,env, true);
    }

    /**
     * Records the duplicate under the release uuid with null in the last two slots.
     */
    private void addDupInfo(Group group, ReleaseParam releaseParam) {
        DupInfo dupInfo = new DupInfo(group.getName(), "用户组", null, null);
        dupInfoUtil.put(releaseParam.getUuid(), dupInfo);
    }
}
