/*
 * Sets up a meta class, two tenants with their own schemas and two users, then creates objects
 * over the REST entity API under different tokens and Tenant headers. It then counts rows directly
 * in each Postgres schema. User ua belongs to both tenants and ub only to the second, so the
 * counts show which schema each request was routed to. The end of the test deletes the tenants,
 * drops their leftover schemas and removes the class.
 */
package edu.bratato.platform.tenants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.bratato.platform.AppTestBase;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.tenants.TenantDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.org.bo.UserReq;
import edu.bratato.platform.service.tenant.TenantService;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The Tenant header (or the user's first tenant) picks the schema objects are written to and
 * read from; no tenant means public. The model, tenants and users are set up as the modeller does.
 */
class TenantRoutingTest extends AppTestBase {

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    TenantService tenantService;

    @Autowired
    OrgService orgService;

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Eight hex characters from a random UUID, embedded in every tenant, schema, user and class
     * name so separate runs do not collide.
     */
    final String sfx = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @Test
    void objectsStayInTheTenantSchema() {
        // count() reads this table name in each schema, so it must match the table the class in
        // zone cus is transformed into.
        String cls = "Rt" + sfx, table = "plt_cus_rt" + sfx;
        MetaClassDO classDO = new MetaClassDO();
        classDO.setClassName(cls);
        classDO.setDisplayName(cls);
        classDO.setClassCategory(ClassCategory.ItemClass);
        classDO.setZoneName("cus");
        classDO.setParentClass("IdItem");
        metaModelService.addClassesAndTransform(List.of(classDO), false, false);
        // With sfx 1a2b3c4d, tenant ta1a2b3c4d gets schema ta_1a2b3c4d, which is the name count()
        // reads below.
        Integer idA = tenant("ta" + sfx), idB = tenant("tb" + sfx);
        String ua = user("ua" + sfx), ub = user("ub" + sfx);
        // ua joins A first and B later, while ub joins only B, so a request by ub without a header
        // can only land in B.
        tenantService.editUsers(idA, List.of(ua));
        tenantService.editUsers(idB, List.of(ub, ua));
        String tokA = token("ua" + sfx, "secret1"), tokB = token("ub" + sfx, "secret1");

        objects("objects-create", List.of(Map.of()), tokA, "ta" + sfx);
        // There is no Tenant header here, so ub's own tenant B receives both rows.
        objects("objects-create", List.of(Map.of(), Map.of()), tokB, null);
        assertEquals(1, count("ta_" + sfx, table));
        assertEquals(2, count("tb_" + sfx, table));
        assertEquals(0, count("public", table));

        assertEquals(1, objects("objects/count", Map.of(), tokA, "ta" + sfx));
        // ua is a member of B, so naming B in the header switches the schema away from A.
        assertEquals(2, objects("objects/count", Map.of(), tokA, "tb" + sfx));
        // a tenant the user is not in is ignored: the user's own tenant is used
        assertEquals(2, objects("objects/count", Map.of(), tokB, "ta" + sfx));
        // no tenant: public
        assertEquals(0, objects("objects/count", Map.of(), adminToken(), "ta" + sfx));

        tenantService.deleteByName("ta" + sfx);
        tenantService.deleteByName("tb" + sfx);
        // After the tenants are deleted, drops any schema whose name contains the suffix followed
        // by _deleted_, together with everything in it.
        for (String s : jdbc.queryForList("select nspname from pg_namespace where nspname like ?", String.class, "%" + sfx + "_deleted_%")) {
            jdbc.execute("drop schema \"" + s + "\" cascade");
        }
        metaModelService.deleteClassAndTransform(cls, true);
    }

    /**
     * Creates the tenant row, initialises its schema by tenant name, and returns the id that
     * editUsers needs.
     */
    private Integer tenant(String name) {
        TenantDO tenantDO = new TenantDO();
        tenantDO.setTenantName(name);
        tenantDO.setSchemaName(name.substring(0, 2) + "_" + sfx);
        Integer id = tenantService.create(tenantDO);
        tenantService.initSchema(name);
        return id;
    }

    private String user(String name) {
        UserReq req = new UserReq();
        req.setName(name);
        req.setDisplayName(name);
        req.setEmail(name + "@example.org");
        // The password is the Base64 of secret1 wrapped in fixed characters, while token() is
        // called with the plain secret1.
        req.setPassword("123" + Base64.getEncoder().encodeToString("secret1".getBytes()) + "12345");
        return orgService.addUserWithGroupId(req, Environment.ADMIN_ENV, false).getOid();
    }

    /**
     * Posts to the class's entity endpoint and adds the Tenant header only when one is given.
     * Fails the test with the whole response if success is not true, and otherwise returns the
     * data field, which the count calls compare as an integer.
     */
    private Object objects(String path, Object body, String token, String tenant) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", token);
        if (tenant != null) {
            headers.set("Tenant", tenant);
        }
        Map rsp = rest.exchange("/dwf/v1/omf/entities/Rt" + sfx + "/" + path, HttpMethod.POST, new HttpEntity<>(body, headers), Map.class).getBody();
        assertEquals(true, rsp.get("success"), String.valueOf(rsp));
        return rsp.get("data");
    }

    private int count(String schema, String table) {
        // Counts rows straight in the database rather than through the API, so it shows where the
        // rows really landed.
        return jdbc.queryForObject("select count(*) from \"" + schema + "\"." + table, Integer.class);
    }
}
