/*
 * Releases user-to-group memberships through OrgService. First, PostgreSQL's pg_class must show
 * that the user, group and membership tables are ordinary tables. The package data is then
 * converted into User2Group entries, and each user is added to its group. One Environment is built
 * and shared by all entries. An existing membership is reported as success and any other failure
 * is logged, so one bad entry does not stop the rest.
 */
package edu.bratato.platform.service.modelpackage.release.model.org;

import edu.bratato.platform.domain.itemclass.org.User2Group;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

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
import org.springframework.stereotype.Component;

@Component
public class User2GroupCC implements OrgCC {

    @Autowired
    OrgService orgService;

    @PersistenceContext
    EntityManager em;

    @Autowired
    PrintUtil printUtil;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Override
    public int getOrder() {
        // Order 3, one above GroupTreeCC's 2.
        return 3;
    }

    @Override
    public String getName() {
        return "user2group";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {

        //检查表是否为可写入的普通表
        char tableType= (Character) em.createNativeQuery("select relkind from pg_class where relname='plt_org_user'").getSingleResult();
        // A view ('v') or any kind other than an ordinary table ('r') aborts the release before
        // data is read; the two checks below work the same way.
        if('v'==tableType){
            printUtil.println("数据库表plt_org_user为视图，程序没有写入权限",releaseParam.getUuid());
            return ;
        }else if('r'!=tableType){
            printUtil.println("数据库表plt_org_user不是普通表，程序没有写入权限",releaseParam.getUuid());
            return ;
        }
        char tableType1= (Character) em.createNativeQuery("select relkind from pg_class where relname='plt_org_group'").getSingleResult();
        if('v'==tableType1){
            printUtil.println("数据库表plt_org_group为视图，程序没有写入权限",releaseParam.getUuid());
            return ;
        }else if('r'!=tableType1){
            printUtil.println("数据库表plt_org_group不是普通表，程序没有写入权限",releaseParam.getUuid());
            return ;
        }
        char tableType2= (Character) em.createNativeQuery("select relkind from pg_class where relname='plt_org_r_user2group'").getSingleResult();
        if('v'==tableType2){
            printUtil.println("数据库表plt_org_r_user2group为视图，程序没有写入权限",releaseParam.getUuid());
            return ;
        }else if('r'!=tableType2){
            printUtil.println("数据库表plt_org_r_user2group不是普通表，程序没有写入权限",releaseParam.getUuid());
            return ;
        }

        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<User2Group> user2GroupList = new LinkedList<>();
        for (Map map : temp) {
            User2Group u2g = PackageConfig.getYamlMapper().convertValue(map, User2Group.class);
            user2GroupList.add(u2g);
        }
        // Entries are processed in the reverse of their input order.
        Collections.reverse(user2GroupList);
        // Built once outside the loop, so every add uses the same environment.
        Environment env = environmentBuilder.buildEnvironment();
        for (User2Group u2g : user2GroupList) {
            u2g.setLastModifyTime(new Date());
            printUtil.println("开始尝试将用户"+u2g.getLeftOid()+"添加到用户组"+u2g.getRightOid(),releaseParam.getUuid());
            try {
                u2g.setOid(UUIDGenerator.getUUID());
                // The left oid goes in as the user and the right oid as the group, matching the
                // log line above.
                orgService.addUserToGroup(u2g.getLeftOid(), u2g.getRightOid(),env);
                printUtil.println("\t添加成功",releaseParam.getUuid());
            } catch (Exception e) {
                // An existing membership counts as success, so rerunning a release over the same
                // data reports no failure for it.
                if (PlatformException.isExistedError(e)) {
                    printUtil.println("\t添加成功",releaseParam.getUuid());
                } else {
                    printUtil.println("\t添加失败\n\t\t-尝试添加时"+ExceptionUtils.getRootCauseMessage(e),releaseParam.getUuid());
                }
            }
        }
    }
}
