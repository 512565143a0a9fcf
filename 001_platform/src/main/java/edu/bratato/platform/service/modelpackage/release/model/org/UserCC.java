/*
 * Releases a list of users from a model package into the organization store and logs each outcome
 * under the release uuid. releaseModels first checks in the PostgreSQL catalog that plt_org_user
 * is an ordinary table. It then converts the data into User objects and handles them one at a
 * time: it tries an update, falls back to an add, and on a duplicate-name failure either overrides
 * through the transactional deleteOldAndCreateNew or records the conflict with DupInfoUtil.
 * PrintUtil and DupInfoUtil must already be initialized for the release uuid, since both append to
 * state kept for that uuid.
 */
package edu.bratato.platform.service.modelpackage.release.model.org;

import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.PasswordEncoder;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UserCC implements OrgCC{

    @PersistenceContext
    EntityManager em;
    @Autowired
    PasswordEncoder passwordEncoder;
    @Autowired
    OrgService orgService;
    @Autowired
    PrintUtil printUtil;
    @Autowired
    DupInfoUtil dupInfoUtil;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    @Autowired
    @Lazy
    UserCC self;

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getName() {
        return "user";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {

        //如果是只读表plt_org_user或者不是表，则不进行模型更新
        char tableType = (Character)em.createNativeQuery("select relkind from pg_class where relname='plt_org_user'").getSingleResult();
        // In pg_class, relkind 'v' means a view and 'r' an ordinary table. Any other kind also
        // stops the release before any user is touched.
        if('v' == tableType){
            printUtil.println("数据库表plt_org_user为视图，程序没有写入权限",releaseParam.getUuid());
            return;
        }else if('r' != tableType){
            printUtil.println("数据库表plt_org_user不是普通表，程序没有写入权限",releaseParam.getUuid());
            return;
        }

        // The data is first read as a list of maps, and each map is then converted to a User
        // separately.
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<User> userList = new LinkedList<>();
        for(Map map:temp){
            User u = PackageConfig.getYamlMapper().convertValue(map, User.class);
            userList.add(u);
        }

        // Users are handled in the reverse of their order in data, so [a, b, c] is released as c,
        // b, a.
        Collections.reverse(userList);

        // One environment is built for the whole batch and shared by every orgService call below.
        Environment env = environmentBuilder.buildEnvironment();
        for(User user : userList){
            // Every attempt for this user, whether update, add or override, carries this same
            // timestamp.
            user.setLastModifyTime(new Date());
            printUtil.println("开始处理用户" + user.getName(),releaseParam.getUuid());
            // Each failure is caught per user, so one bad user never stops the loop over the rest.
            try{
                //尝试已更新方式释放
                orgService.updateUser(user, env, true);
                printUtil.printUpdate("用户" + user.getName(),releaseParam.getUuid());
            }catch (Exception e){
                try{
                    //尝试已新增方式释放
                    orgService.addUser(user, env, true, true);
                    printUtil.printCreate("用户" + user.getName(),releaseParam.getUuid());
                }catch (Exception e1) {
                    //判断了是否是重复名称错误，如果是重复名称错误则判断是否已覆盖方式释放
                    if(dupInfoUtil.isDupError(e1)){
                        DupInfo dupInfo = new DupInfo(user.getName(), "用户", "", "");
                        // Overriding needs the release to list this user name as a 用户 duplicate.
                        // Otherwise the conflict is only recorded and both errors are logged.
                        if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                            //尝试覆盖方式释放
                            try {
                                self.deleteOldAndCreateNew(user, env);
                                printUtil.printOverride("用户" + user.getName(),releaseParam.getUuid());
                            } catch (Exception e2) {
                                // All three exceptions are logged, so the log shows why the
                                // update, the add and the override each failed.
                                printUtil.printThreeErr("用户" + user.getName(), e, e1, e2,releaseParam.getUuid());
                            }
                        } else {
                            addDupInfo(user, releaseParam);
                            printUtil.printTwoErr("用户" + user.getName(), e, e1,releaseParam.getUuid());
                        }
                    }else{
                      //如果不是重复名称错误，则直接打印更新错误以及新增错误
                        printUtil.printTwoErr("用户" + user.getName(), e, e1,releaseParam.getUuid());
                    }
                }
            }
        }
    }

    /**
     * Looks up the existing user by name, deletes it by oid if it exists, then adds the new one.
     * Because both steps share one transaction, a runtime failure in addUser also rolls back the
     * delete.
     */
    @Transactional
    public void deleteOldAndCreateNew(User user, Environment env) {
        User u = orgService.getUserByName(user.getName());
        if (u != null) {
            orgService.deleteUserByOid(u.getOid(), env);
        }
        orgService.addUser(user, env, true, true);
    }

    private void addDupInfo(User user, ReleaseParam releaseParam) {
        // Records the conflict in the uuid's duplicate list, which requires DupInfoUtil.init to
        // have run for that uuid.
        DupInfo dupInfo = new DupInfo(user.getName(), "用户", null, null);
        dupInfoUtil.put(releaseParam.getUuid(), dupInfo);
    }

}
