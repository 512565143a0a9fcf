/*
 * Gathers platform statistics into a Performance object. getPerformance calls the org service, a
 * local HTTP endpoint, the meta-model service and native count queries through the EntityManager,
 * and fills fields in order because viewTotalNum is summed from the two view counts computed
 * before it. Most helpers print and swallow exceptions, returning zero or leaving out the failing
 * class, so one broken table lowers a total instead of failing the report.
 */
package edu.bratato.platform.service.performanceDetection;

import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.ObjAuthService;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.utils.HttpRequester;
import edu.bratato.platform.utils.ModelerConvertor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PerformanceDetectionService {

	@Autowired
	OrgService orgService;

	@Autowired
	MetaModelService metaModelService;

	@Autowired
	EntityManager em;

    @Autowired
    AppInfoService appInfoService;

    @Autowired
    ObjAuthService objAuthService;


    /**
     * Counts online users as the number of keys in the data object of the endpoint's JSON reply: a
     * data object with three entries gives 3, and an empty reply gives 0.
     */
    private BigInteger getOrgOnlineUserNum(){
        String url = "http://127.0.0.1:9090/dwf/v1/websocket/socks/all";
        String res = HttpRequester.sendGet(url);
        if(res.length() == 0 || JSONObject.fromObject(res) ==null || JSONObject.fromObject(res).getJSONObject("data") ==null)
            return new BigInteger("0");
        return new BigInteger(""+JSONObject.fromObject(res).getJSONObject("data").size());
    }

    /**
     * Runs one count(*) per class against the table derived from its metadata and sums the
     * results: counts 3 and 5 give 8. A class whose lookup or query throws adds nothing, and an
     * empty list gives 0.
     */
    private BigInteger getObjectNum(List<String> classNameList){
        List<BigInteger> objectNumList = new ArrayList<>();
        classNameList.stream().forEach(classname->{
            try{
                // The table name is formatted into the SQL text, while getViewNum binds its class
                // name as a parameter.
                String sql = String.format("select count(*) from %s", ModelerConvertor.classNameToTableName(metaModelService.getClassByName(classname)));
                List<BigInteger> temp = em.createNativeQuery(sql).getResultList();
                objectNumList.addAll(temp);
            }catch (Exception e){
                e.printStackTrace();
            }
        });
        return objectNumList.stream().reduce(BigInteger::add).orElse(new BigInteger("0"));
    }

    private BigInteger getViewNum(List<String> classNameList){
        List<BigInteger> viewNumList = new ArrayList<>();
        classNameList.stream().forEach(classname->{
            try{
                String sql = "select count(*) from PLT_MDL_CustomView where plt_classname = ?1";
                List<BigInteger> temp = em.createNativeQuery(sql).setParameter(1, classname).getResultList();
                viewNumList.addAll(temp);
            }catch (Exception e){
                e.printStackTrace();
            }
        });
        return viewNumList.stream().reduce(BigInteger::add).orElse(new BigInteger("0"));
    }

    private BigInteger getAppChannelNum(){
        try{
            String sql = String.format("select count(*) from plt_mdl_appinfo");
            List<BigInteger> temp = em.createNativeQuery(sql).getResultList();
            return temp.stream().reduce(BigInteger::add).orElse(new BigInteger("0"));
        }catch (Exception e){
            e.printStackTrace();
            return new BigInteger("0");
        }
    }

    /**
     * Public, unlike the other helpers; returns the total of object-level and attribute-level
     * rules, or 0 if either lookup throws.
     */
    public BigInteger getAuthRuleNum(){
        try{
            return new BigInteger(""+(objAuthService.getAllObjRules().size()+objAuthService.getAllAttrRules().size()));
        }catch (Exception e){
            e.printStackTrace();
            return new BigInteger("0");
        }
    }

    private BigInteger getModelPackageNum(){
        try{
            List<BigInteger> temp = em.createNativeQuery("select count(*) from plt_mdl_modelpackage").getResultList();
            return temp.stream().reduce(BigInteger::add).orElse(new BigInteger("0"));
        }catch (Exception e){
            e.printStackTrace();
            return new BigInteger("0");
        }
    }

	public Performance getPerformance(){
	    Performance performance = new Performance();
	    performance.orgUserNum = orgService.getUserCount();
	    performance.orgGroupNum = orgService.getGroupCount();
        performance.orgOnlineUserNum = getOrgOnlineUserNum();

        List<String> allItemClassNames = metaModelService.getAllItemClassNames();
        performance.dataInternalEntityClassNum = new BigInteger(""+allItemClassNames.size());
        performance.dataInternalEntityObjectNum = getObjectNum(allItemClassNames);
        performance.dataInternalEntityViewNum = getViewNum(allItemClassNames);

        List<String> allRelationClassNames = metaModelService.getAllRelationClassNames();
        performance.dataRelationClassNum = new BigInteger(""+allRelationClassNames.size());
        performance.dataRelationObjectNum = getObjectNum(allRelationClassNames);
        performance.dataRelationViewNum = getViewNum(allRelationClassNames);

        // Must run after both view counts above are set; getViewNum returns 0 rather than null for
        // an empty list, so the sum has a value to start from.
        performance.viewTotalNum = new BigInteger("0").add(performance.dataInternalEntityViewNum).add(performance.dataRelationViewNum);

        performance.appChannelNum = getAppChannelNum();

        // No source is queried for app users, part packages or the system index, so they stay
        // null.
        performance.appUserNum = null;
        performance.authRuleNum = getAuthRuleNum();

        performance.modelPackageNum = getModelPackageNum();
        performance.partPackageNum = null;

        performance.someSystemIndex = null;

	    return performance;
    }
}
