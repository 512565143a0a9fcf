/*
 * Keeps users, groups and two kinds of link rows in a JPA store, and builds tree views of the
 * group hierarchy. In a User2Group row the user is leftOid and the group is rightOid; in a
 * Group2Group row the child is leftOid and the parent is rightOid, and every hierarchy query here
 * relies on that layout. Most entity writes go through the doAction helpers: they stamp audit
 * fields on Participants, call procedureExecuterService with the before action, write, flush, then
 * call it with the after action. The public create, update and delete methods validate input, keep
 * user and group names apart, and report elapsed milliseconds with old and new values to
 * systemLogService. Reads use JPQL, or native recursive SQL whose alias-keyed rows are turned into
 * Group and User objects and then into GroupNode trees.
 */
package edu.bratato.platform.service.org;

import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.dao.tenants.TenantToUserDao;
import edu.bratato.platform.domain.itemclass.omf.Root;
import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.domain.itemclass.org.Group2Group;
import edu.bratato.platform.domain.itemclass.org.Participant;
import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.domain.itemclass.org.User2Group;
import edu.bratato.platform.domain.system.valuetype.LogType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.config.ConfigService;
import edu.bratato.platform.service.omf.ProcedureExecuterService;
import edu.bratato.platform.service.omf.consts.DefaultAction;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.org.bo.GroupNode;
import edu.bratato.platform.service.org.bo.UserReq;
import edu.bratato.platform.service.system.SystemLogService;
import edu.bratato.platform.utils.Base64Decoder;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrgService {
	/**
	 * One shared persistence context. Several reads detach the users they return, so later changes
	 * to those objects are not flushed back by this context.
	 */
	@PersistenceContext
	private EntityManager em;
	
	@Autowired
	ProcedureExecuterService procedureExecuterService;

	@Autowired
	ConfigService configService;

	
	@Autowired
	TenantToUserDao tenantToUserDao;
	
	@Autowired
	RuleDao ruleDao;
	
	@Autowired
	EnvironmentBuilder environmentBuilder;
	
	@Autowired
	SystemLogService systemLogService;
	
	
	/**
	 * Chooses both the before and after DefaultAction pair and the EntityManager operation
	 * (persist, merge or remove) inside doAction.
	 */
	private static enum Action {
		create, update, delete
	}

	/**
	 * Key read from configService.getAppConfig(). Its value is the name of the group that
	 * getRoleGroup returns.
	 */
	private static final String ROLE_GROUP="roleGroup";

	/**
	 * Returns null when no group carries the configured name, because getGroupByName turns an
	 * empty result into null.
	 */
	public Group getRoleGroup(){
		Map<String, String> appConfig = configService.getAppConfig();
		return getGroupByName(appConfig.get(ROLE_GROUP));
	}


	/*验证用户登录成立*/
	public boolean validateLogin(String userName,String password) {
		// Null or empty credentials return false before any query runs. Otherwise the result is
		// true only when a user matches the name and hashed password and is not frozen.
		if (userName==null||password==null ||userName.isEmpty()||password.isEmpty() ){
			return false;
		}else {
			User u = getUserByNamePassword(userName,password);
			return u != null && !u.getIsFrozen();
		}
	}
	
	/**
	 * Runs a JPQL query and applies one action to each row it returns. Deletions in this class
	 * that depend on a condition, such as every membership of a user, use this overload.
	 */
	private void doAction(String query, Action action, Environment env,
			Object... args) {
		Query jpaQuery = em.createQuery(query);
		// Binds args by position: args[0] goes to ?1, args[1] to ?2. For example, args ("g1")
		// binds ?1 = "g1".
		for (int i = 0; i < args.length; ++i)
			jpaQuery.setParameter(i + 1, args[i]);
		DefaultAction beforeAction;
		DefaultAction afterAction;
		switch (action) {
		case create:
			beforeAction = DefaultAction.BeforeCreate;
			afterAction = DefaultAction.AfterCreate;
			break;
		case update:
			beforeAction = DefaultAction.BeforeUpdate;
			afterAction = DefaultAction.AfterUpdate;
			break;
		case delete:
			beforeAction = DefaultAction.BeforeDelete;
			afterAction = DefaultAction.AfterDelete;
			break;
		default:
			throw new RuntimeException("WTf");
		}

		// Every selected row is treated as a Root, so the query must select entities that extend
		// Root.
		List<Root> roots = jpaQuery.getResultList();
		for (Root o : roots) {
			// Only Participant results get their audit fields stamped by preProcess. Other Root
			// rows, such as link entities, pass straight to the hooks.
			if (o instanceof Participant) {
				preProcess((Participant) o, action, env);
			}

			procedureExecuterService.executeProcedure(em, beforeAction, o, env);
			switch (action) {
			case create:
				em.persist(o);
				break;
			case update:
				em.merge(o);
				break;
			case delete:
				em.remove(o);
				break;
			default:
				break;

			}
			// Flushing before the after hook puts the write in the database before the AfterX
			// procedure runs. Constraint errors also surface here, on the current row, rather than
			// at commit.
			em.flush();
			procedureExecuterService.executeProcedure(em, afterAction, o, env);
		}
	}

	/**
	 * Same per-entity sequence as the query overload, applied to a list the caller already holds.
	 */
	private void doAction(List<? extends Root> l, Action action, Environment env) {
		DefaultAction beforeAction;
		DefaultAction afterAction;
		switch (action) {
		case create:
			beforeAction = DefaultAction.BeforeCreate;
			afterAction = DefaultAction.AfterCreate;
			break;
		case update:
			beforeAction = DefaultAction.BeforeUpdate;
			afterAction = DefaultAction.AfterUpdate;
			break;
		case delete:
			beforeAction = DefaultAction.BeforeDelete;
			afterAction = DefaultAction.AfterDelete;
			break;
		default:
			throw new RuntimeException("WTf");
		}

		for (Root o : l) {
			if (o instanceof Participant) {
				preProcess((Participant) o, action, env);
			}

			procedureExecuterService.executeProcedure(em, beforeAction, o, env);
			switch (action) {
			case create:
				em.persist(o);
				break;
			case update:
				em.merge(o);
				break;
			case delete:
				em.remove(o);
				break;
			default:
				break;

			}
			em.flush();
			procedureExecuterService.executeProcedure(em, afterAction, o, env);
		}
	}

	/**
	 * Single-entity form. addGroup, addUser, the update methods, moveGroupToGroup and
	 * addUserToGroupFast use it.
	 */
	private void doAction(Root o, Action action, Environment env) {
		DefaultAction beforeAction;
		DefaultAction afterAction;
		switch (action) {
		case create:
			beforeAction = DefaultAction.BeforeCreate;
			afterAction = DefaultAction.AfterCreate;
			break;
		case update:
			beforeAction = DefaultAction.BeforeUpdate;
			afterAction = DefaultAction.AfterUpdate;
			break;
		case delete:
			beforeAction = DefaultAction.BeforeDelete;
			afterAction = DefaultAction.AfterDelete;
			break;
		default:
			throw new RuntimeException("WTf");
		}

		// On create, preProcess sets createTime and creator before the BeforeCreate procedure sees
		// the entity. On update, it sets only the last-modifier fields.
		if (o instanceof Participant) {
			preProcess((Participant) o, action, env);
		}

		procedureExecuterService.executeProcedure(em, beforeAction, o, env);
		switch (action) {
		case create:
			em.persist(o);
			break;
		case update:
			em.merge(o);
			break;
		case delete:
			em.remove(o);
			break;
		default:
			break;

		}
		em.flush();
		procedureExecuterService.executeProcedure(em, afterAction, o, env);
	}

	@Transactional
	public void addGroupToGroup(String cid,String pid){
		List<String > subOids = Collections.singletonList(cid);
		Environment environment = environmentBuilder.buildEnvironment();

		// Example: cid = "a" and pid = "a" fails here before any lookup.
		if (subOids.contains(pid)) {
			throw new PlatformException("用户组不允许设置为自己的子组");
		}
		checkGroupExists(pid);
		List<String > oldSubgroupOids = new ArrayList<>();

		// Only the direct children of pid are gathered. pid has already been checked as non-null
		// and existing, so getChildrenGroups does not fall back to the root groups.
		getChildrenGroups(pid).forEach(item -> oldSubgroupOids.add(item.getOid()));

		subOids.forEach(subOid -> {
			checkGroupExists(subOid);
			if(oldSubgroupOids.contains(subOid)){
				PlatformException e = new PlatformException(String.format("用户组%s已包含子组%s", getGroupByOid(pid).getName(), getGroupByOid(subOid).getName()));
				// A duplicate child is reported through PlatformException.throwExistedError, with
				// both group names in the message.
				PlatformException.throwExistedError(e);
			}
		});
		// Must run before the insert. Otherwise making a group the child of its own descendant
		// would create a loop, and the upward walks in getRecursiveParents would then follow it.
		checkNoCycle(pid, subOids);
		subOids.forEach(subOid -> addGroupToGroup(subOid, pid, environment));
	}

	/**
	 * Refuses pid as the parent of subOids when pid lies below one of them, as that would make the
	 * groups a cycle.
	 */
	public void checkNoCycle(String pid, List<String> subOids) {
		// Breadth-first walk down from each proposed child. The visited set expands each group
		// only once, so groups with several parents are not re-expanded. Example: pid = P, subOids
		// = [C], and C already has child P; the walk reaches P and throws.
		LinkedList<String> pending = new LinkedList<>(subOids);
		Set<String> visited = new HashSet<>();
		while (!pending.isEmpty()) {
			String curOid = pending.removeFirst();
			if (curOid.equals(pid)) {
				throw new PlatformException("用户组不允许设置为自己下级组的子组");
			}
			if (visited.add(curOid)) {
				getChildrenGroups(curOid).forEach(item -> pending.addLast(item.getOid()));
			}
		}
	}
	private void checkGroupExists(String oid){
		// Null is rejected first because EntityManager.find does not accept a null primary key.
		// The two failures give different messages.
		if(oid == null){
			throw new PlatformException("请输入用户组的oid");
		}
		if(getGroupByOid(oid) == null){
			throw new PlatformException(String.format("不存在oid为%s的用户组",oid));
		}

	}
	@Transactional
	public boolean addGroupToGroup(String cid, String pid, Environment env) {
		List<Group> found = em.createQuery(
				"select g from Group g where g.oid = ?1 order by g.name asc")
				.setParameter(1, pid).getResultList();
		if (found == null || found.size() != 1)
			return false;

		Group parent = found.get(0);
		found = em.createQuery(
				"select g from Group g where g.oid = ?1 order by g.name asc")
				.setParameter(1, cid).getResultList();
		if (found == null || found.size() != 1)
			return false;

		Group child = found.get(0);
		// The duplicate check covers only this exact pair, cid as leftOid and pid as rightOid.
		// Other parents of cid are left untouched.
		found = em.createQuery(
				"select g2g from Group2Group g2g where g2g.leftOid = ?1 and g2g.rightOid = ?2 order by g2g.lastModifyTime desc")
				.setParameter(1, cid).setParameter(2, pid).getResultList();
		if (found != null && !found.isEmpty())
			return false;

		// The child goes on the left and the parent on the right. getChildrenGroups,
		// getParentGroup and the recursive SQL all read links in this direction.
		Group2Group g2g = new Group2Group();
		g2g.setOid(UUIDGenerator.getUUID());
		g2g.setLeftClass("Group");
		g2g.setRightClass("Group");
		g2g.setLeftOid(cid);
		g2g.setRightOid(pid);

		// The link is written here directly, not through doAction, so preProcess does not run for
		// it. The flush still comes before the AfterCreate call.
		procedureExecuterService.executeProcedure(em,
				DefaultAction.BeforeCreate, g2g, env);
		em.persist(g2g);
		em.flush();
		procedureExecuterService.executeProcedure(em, DefaultAction.AfterCreate,
				g2g, env);

		return true;
	}

	@Transactional
	public void addUserToGroup(String uid, String gid, Environment env) {
		List<Group> found = em.createQuery(
				"select g from Group g where g.oid = ?1 order by g.name asc")
				.setParameter(1, gid).getResultList();
		if (found == null || found.size() != 1)
			throw new PlatformException("用户组" + gid + "不存在");
		Group group = found.get(0);

		List<User> foundUsers = em.createQuery(
				"select u from User u where u.oid = ?1 order by u.lastModifyTime desc , u.name asc")
				.setParameter(1, uid).getResultList();
		if (foundUsers == null || foundUsers.size() != 1)
			throw new PlatformException("用户" + uid + "不存在");
		User user = foundUsers.get(0);

		found = em
				.createQuery(
						"select u2g from User2Group u2g where u2g.leftOid = ?1 and u2g.rightOid = ?2 order by u2g.lastModifyTime desc")
				.setParameter(1, uid).setParameter(2, gid).getResultList();
		if (found != null && !found.isEmpty()) {
			PlatformException e = new PlatformException("用户" + user.getName()
					+ "已经存在于组" + group.getName() + "中");
			PlatformException.throwExistedError(e);
		} else {
			User2Group u2p = new User2Group();
			u2p.setOid(UUIDGenerator.getUUID());
			u2p.setLeftClass("User");
			u2p.setRightClass("Group");
			u2p.setLeftOid(uid);
			u2p.setRightOid(gid);
			// The time is set explicitly because the membership queries order by lastModifyTime,
			// and this row does not pass through preProcess.
			u2p.setLastModifyTime(new Date());

			procedureExecuterService.executeProcedure(em,
					DefaultAction.BeforeCreate, u2p, env);
			// No flush happens between persist and the AfterCreate call, unlike doAction, so the
			// row may still be pending in the context when that procedure runs.
			em.persist(u2p);
			procedureExecuterService.executeProcedure(em,
					DefaultAction.AfterCreate, u2p, env);
		}
	}

	/**
	 * Deletes every link in which gid is the right side: user memberships first, then child-group
	 * links. The group itself and its link to its own parent stay, so its former child groups
	 * become root groups. It always returns true.
	 */
	public boolean emptyGroup(String gid, Environment env) {
		List<User2Group> userRelations = em
				.createQuery(
						"select u2g from User2Group u2g where u2g.rightOid = ?1 order by u2g.lastModifyTime desc")
				.setParameter(1, gid).getResultList();
		for (User2Group u2g : userRelations) {
			procedureExecuterService.executeProcedure(em,
					DefaultAction.BeforeDelete, u2g, env);
			em.remove(u2g);
			em.flush();
			procedureExecuterService.executeProcedure(em,
					DefaultAction.AfterDelete, u2g, env);
		}

		List<Group2Group> groupRelations = em
				.createQuery(
						"select g2g from Group2Group g2g where g2g.rightOid = ?1 order by g2g.lastModifyTime desc")
				.setParameter(1, gid).getResultList();
		for (Group2Group g2g : groupRelations) {
			procedureExecuterService.executeProcedure(em,
					DefaultAction.BeforeDelete, g2g, env);
			em.remove(g2g);
			em.flush();
			procedureExecuterService.executeProcedure(em,
					DefaultAction.AfterDelete, g2g, env);
		}

		return true;
	}

	/**
	 * A null or empty gid returns the top-level groups instead of children. Each returned Group
	 * gets a "childrenCount" attribute holding the number of Group2Group rows that name it as
	 * parent.
	 */
	public List<Group> getChildrenGroups(String gid) {
		if (gid == null || gid.isEmpty()) {
			// return all root groups
			return getRootGroups();
		}
		List<Object[]> rows = em
				.createQuery(
						"select g, (select count(g2g2) from Group2Group g2g2 where g2g2.rightOid = g.oid ) from Group g where g.oid in (select g2g.leftOid from Group2Group g2g where g2g.rightOid = ?1) order by g.name asc")
				.setParameter(1, gid).getResultList();
		List<Group> result = new ArrayList<>();
		for (Object[] oa : rows) {
			long childrenCount = 0L;
			// The count comes back as Long or Integer depending on the provider. Any other type
			// leaves 0. Example: child A with three links naming A as parent gets childrenCount 3.
			if (oa[1] instanceof Long) {
				childrenCount = (Long) oa[1];
			} else if (oa[1] instanceof Integer) {
				childrenCount = ((Integer) oa[1]).longValue();
			}
			((Group) oa[0]).put("childrenCount", childrenCount);
			result.add((Group) oa[0]);
		}
		return result;
	}

	/**
	 * A group with several parent links yields the first parent in name order. A root group yields
	 * null. getRecursiveParents and getGroupTreeByChild follow only this first parent.
	 */
	public Group getParentGroup(String gid) {
		List<Group> found = em
				.createQuery(
						"select g from Group2Group g2g, Group g where g2g.leftOid = ?1 and g.oid = g2g.rightOid order by g.name asc")
				.setParameter(1, gid).getResultList();
		if (found == null || found.size() == 0)
			return null;
		else
			return found.get(0);
	}

	/**
	 * Checks direct membership only. Membership in an ancestor group of gid does not count.
	 */
	public boolean isUserInGroup(String uid, String gid) {
		List<Group2Group> found = em
				.createQuery(
						"select u2g from User2Group u2g where u2g.rightOid = ?1 and u2g.leftOid = ?2 order by u2g.lastModifyTime desc")
				.setParameter(1, gid).setParameter(2, uid).getResultList();
		return (found != null && !found.isEmpty());
	}

	public List<Group2Group> getAllGroup2Group() {
		return em
				.createQuery(
						"select g2g from Group2Group g2g order by g2g.lastModifyTime desc")
				.getResultList();
	}

	@Transactional
	public boolean removeGroupFromGroup(String cid, String pid, Environment env) {
		List<Group2Group> found = em
				.createQuery(
						"select g2g from Group2Group g2g where g2g.rightOid = ?1 and g2g.leftOid = ?2 order by g2g.lastModifyTime desc")
				.setParameter(1, pid).setParameter(2, cid).getResultList();
		for (Group2Group g2g : found) {
			// execution procedure
			procedureExecuterService.executeProcedure(em,
					DefaultAction.BeforeDelete, g2g, env);
			em.remove(g2g);
			em.flush();
			procedureExecuterService.executeProcedure(em,
					DefaultAction.AfterDelete, g2g, env);
		}
		return true;
	}

	public List<User2Group> getAllUser2Group() {
		return em
				.createQuery(
						"select u2g from User2Group u2g order by u2g.lastModifyTime desc")
				.getResultList();
	}

	@Transactional
	public boolean removeUserFromGroup(String uid, String gid, Environment env) {
		List<User2Group> found = em
				.createQuery(
						"select u2g from User2Group u2g where u2g.rightOid = ?1 and u2g.leftOid = ?2 order by u2g.lastModifyTime desc")
				.setParameter(1, gid).setParameter(2, uid).getResultList();
		if (found.size() == 0)
			throw new PlatformException("用户组" + gid + "中不包含用户" + uid);

		for (User2Group u2g : found) {
			// execution procedure
			procedureExecuterService.executeProcedure(em,
					DefaultAction.BeforeDelete, u2g, env);
			em.remove(u2g);
			em.flush();
			procedureExecuterService.executeProcedure(em,
					DefaultAction.AfterDelete, u2g, env);
		}
		return true;
	}

	/**
	 * A root group is one whose oid never appears as leftOid in any Group2Group row. childrenCount
	 * is attached the same way as in getChildrenGroups.
	 */
	public List<Group> getRootGroups() {
		List<Object[]> rows = em
				.createQuery(
						"select g, (select count(g2g) from Group2Group g2g where g2g.rightOid = g.oid) from Group g where g.oid not in ( select r.leftOid from Group2Group r ) order by g.name asc")
				.getResultList();
		List<Group> result = new ArrayList<>();
		for (Object[] oa : rows) {
			long childrenCount = 0L;
			if (oa[1] instanceof Long) {
				childrenCount = (Long) oa[1];
			} else if (oa[1] instanceof Integer) {
				childrenCount = ((Integer) oa[1]).longValue();
			}
			((Group) oa[0]).put("childrenCount", childrenCount);
			result.add((Group) oa[0]);
		}
		return result;
	}

	/**
	 * 添加用户组
	 */
	@Transactional
	public Group addGroup(Group g, Environment env, boolean useOwnOid) {
		long startTime = System.currentTimeMillis();
		
		validateGroup(g, true);
		// User and group names never overlap. deleteGroupByOid and deleteUserByOid remove rules by
		// participant name, so a name must point to one participant only.
		if (getUserByName(g.getName()) != null) {
			throw new PlatformException("用户与用户组不能重名，用户" + g.getName()
					+ "已存在, 请更换用户组名");
		}
		if (getGroupByName(g.getName()) != null) {
			PlatformException e = new PlatformException("用户组" + g.getName()
					+ "已存在, 请更换名称");
			PlatformException.throwDupNameError(e);
		}

		// An empty display name is treated like a missing one. Example: name "dev" with
		// displayName "" is stored with displayName "dev".
		if (g.getDisplayName() == null || g.getDisplayName().isEmpty()) {
			g.setDisplayName(g.getName());
		}

		if (!useOwnOid)
			g.setOid(UUIDGenerator.getUUID());
		doAction(g, Action.create, env);
		
		systemLogService.onCUD(env, LogType.GROUP_CREATE, System.currentTimeMillis() - startTime, null, null, g);
		
		return g;
	}
	
	@Transactional
	public List<String> addGroups(Group[] groups, Environment env, boolean useOwnOid){
		List<String> groupIds = new ArrayList<>();
		for(Group group : groups){
			Group g = addGroup(group, env, useOwnOid);
			groupIds.add(g.getOid());
		}
		return groupIds;
	}

	/**
	 * The name is checked only on create, since updateGroup never changes it. The limits are 32
	 * characters for the name, 200 for the comment and 100 for the display name.
	 */
	private void validateGroup(Group g, boolean isCreate) {
		if (isCreate) {
			if (g.getName() == null) {
				throw new PlatformException("请输入用户组名称");
			} else if (g.getName().length() > 32) {
				throw new PlatformException("用户组名称超出长度限制(32)");
			}
		}
		if (g.getComment() != null && g.getComment().length() > 200) {
			throw new PlatformException("用户组备注超出长度限制(200)");
		}
		if (g.getDisplayName() != null && g.getDisplayName().length() > 100) {
			throw new PlatformException("用户组显示名超出长度限制(100)");
		}
	}

	public void validateUser(User u) {
		validateUser(u, false);
	}

	/**
	 * Mutates u as well as checking it. The email is lowercased, and unless dontTouchMyPassword is
	 * set, the password is replaced by its decoded text. Callers then hash that text. Running the
	 * method twice on the same object would decode an already decoded password.
	 */
	public void validateUser(User u, boolean dontTouchMyPassword) {
		if (u.getName() == null || u.getName().isEmpty()) {
			throw new PlatformException("英文名不能为空");
		} else if (!u.getName().matches("^[a-zA-Z0-9]*$")) {
			throw new PlatformException("英文名只能包含字母和数字");
		} else if (u.getName().equals("anonymousUser")) {
			throw new PlatformException("英文名不能为anonymousUser");
		} else if (u.getName().length() > 32) {
			throw new PlatformException("英文名超出长度限制(32)");
		}
		if (u.getEmail() == null || u.getEmail().isEmpty()) {
			throw new PlatformException("邮箱不能为空");
		} else if (!u
				.getEmail()
				.matches(
						"^[a-zA-Z0-9]+([._\\-]*[a-zA-Z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+\\.){1,63}[a-z0-9]+$")) {
			throw new PlatformException("邮箱格式有误, 请重新填写");
		} else if (u.getEmail().length() > 100) {
			throw new PlatformException("邮箱超出长度限制(100)");
		} else {
			u.setEmail(u.getEmail().toLowerCase());
		}

		if (u.getPassword() != null && !dontTouchMyPassword) {
			// The password is run through Base64Decoder after removePrefixSuffix. A null result
			// means the text could not be decoded and is reported as not encoded.
			String decodedPassword = Base64Decoder.decode(Base64Decoder
					.removePrefixSuffix(u.getPassword()));
			if (decodedPassword == null) {
				throw new PlatformException("请加密后传入密码");
			} else if (decodedPassword.isEmpty()) {
				throw new PlatformException("密码不能为空");
			} else {
				u.setPassword(decodedPassword);
				// 验证密码合法性
				if (Pattern.compile("\\s").matcher(u.getPassword()).find()) {
					throw new PlatformException("新密码不允许存在空白字符");
				}
				if (Pattern.compile("[^\\x00-\\xff]").matcher(u.getPassword())
						.find()) {
					throw new PlatformException("新密码不允许存在双字节字符");
				}
				if (u.getPassword().length() < 6
						|| u.getPassword().length() > 16)
					throw new PlatformException("新密码长度限制为6-16位");
			}
		}

		if (u.getComment() != null && u.getComment().length() > 200) {
			throw new PlatformException("备注超出长度限制(200)");
		}
		if (u.getDisplayName() != null && u.getDisplayName().length() > 50) {
			throw new PlatformException("显示名超出长度限制(50)");
		}
	}

	@Transactional
	public User addUserWithGroupId(UserReq user, Environment env,
			boolean useOwnOid) {
		User u = userReqToUser(user);
		u = addUser(u, env, useOwnOid);
		if (user.getGroupIds() != null && !user.getGroupIds().isEmpty()) {
			for (String gid : user.getGroupIds()) {
				addUserToGroup(u.getOid(), gid, env);
			}
		}
		
		return u;
	}

	@Transactional
	public User addUser(User u, Environment env, boolean useOwnOid) {
		return addUser(u, env, useOwnOid, false);
	}

	@Transactional
	public User addUser(User u, Environment env, boolean useOwnOid,
			boolean dontTouchMyPassword) {
		long startTime = System.currentTimeMillis();
		
		if (u.getPassword() == null || u.getPassword().isEmpty()) {
			throw new PlatformException("密码不能为空");
		}
		/**
		 * 新增用户时，把用户的expiredTime和isFrozen置成null和false
		 */
		u.setExpiredTime(null);
		u.setIsFrozen(false);

		validateUser(u, dontTouchMyPassword);
		// Builds the JPQL "select o from Group o where 1=1 and o.name='<name>' order by o.name
		// asc" to find a group with the same name.
		if (getGroupsByCondition("and o.name='" + u.getName() + "'").size() > 0) {
			throw new PlatformException("用户与用户组不能重名，用户组" + u.getName()
					+ "已存在, 请更换名称");
		}

		if (getUserByName(u.getName()) != null) {
			PlatformException e = new PlatformException("用户" + u.getName()
					+ "已存在, 请更换用户名");
			// Duplicate user names are marked with Code.DuplicateName so callers can tell them
			// apart from other validation failures.
			e.setCode(PlatformException.Code.DuplicateName);
			throw e;
		}

		if (!dontTouchMyPassword) {
			// The decoded password is hashed by the database md5 function. getUserByNamePassword
			// later compares against md5 of the login text, so the two must stay in step.
			String md5Password = (String) em
					.createNativeQuery("select md5(?1)")
					.setParameter(1, u.getPassword())
					.getResultList().get(0);
			u.setPassword(md5Password);
		}

		if (!useOwnOid)
			u.setOid(UUIDGenerator.getUUID());
		doAction(u, Action.create, env);
		
		systemLogService.onCUD(env, LogType.USER_CREATE, System.currentTimeMillis() - startTime, null, null, u);

		return u;
	}
	
	@Transactional
	public void deleteGroupCascade(String gid, Environment env){
		LinkedList<String> groups = new LinkedList<>();
		groups.addLast(gid);
		while(!groups.isEmpty()){
			String curGid = groups.removeFirst();
			for(Group childGroup : getChildrenGroups(curGid)){
				groups.addLast(childGroup.getOid());
			}
			deleteGroupByOid(curGid, env);
		}
	}
	
	@Transactional
	public boolean deleteGroupByOid(String id, Environment env) {
		long startTime = System.currentTimeMillis();
		
		Group g = getGroupByOid(id);
		if (g == null)
			return true;

		doAction("select u2g from User2Group u2g where u2g.rightOid = ?1",
				Action.delete, env, id);

		doAction("select g2g from Group2Group g2g where g2g.leftOid = ?1",
				Action.delete, env, id);

		doAction("select g2g from Group2Group g2g where g2g.rightOid = ?1",
				Action.delete, env, id);

		doAction("select g from Group g where g.oid = ?1", Action.delete, env,
				id);
		
		// Rules are keyed by participant name, so this runs with the name read before deletion.
		ruleDao.removeRuleByParticipant(g.getName());
		
		systemLogService.onCUD(env, LogType.GROUP_DELETE, System.currentTimeMillis() - startTime, null, g, null);
		
		return true;
	}

	@Transactional
	public boolean deleteUserByOid(String id, Environment env) {
		long startTime = System.currentTimeMillis();
		
		User u = getUserByOid(id);
		if (u == null) {
			return true;
		}
		doAction("select u2g from User2Group u2g where u2g.leftOid = ?1",
				Action.delete, env, id);

		doAction("select u from User u where u.oid = ?1", Action.delete, env, id);
		
		tenantToUserDao.deleteByUserId(id);
		ruleDao.removeRuleByParticipant(u.getName());
		
		systemLogService.onCUD(env, LogType.USER_DELETE, System.currentTimeMillis() - startTime, null, u, null);
		
		return true;
	}

	public List<Group> getAllGroups() {
		return em.createQuery("select o from Group o order by o.name asc")
				.getResultList();
	}

	/**
	 * An oid is looked up as a user first, so if the same oid existed as both, the user wins. The
	 * lookup is repeated inside the branch.
	 */
	public List<Group> getRecursiveParents(String oid) {
		if (getUserByOid(oid) != null) {
			return getRecursiveParents(getUserByOid(oid));
		} else if (getGroupByOid(oid) != null) {
			return getRecursiveParents(getGroupByOid(oid));
		} else {
			throw new PlatformException(String.format(
					"不存在oid为%s的用户或用户组", oid));
		}
	}

	@Transactional
	public List<Group> getRecursiveParents(User user) {
		List<Group> groups = new ArrayList<>();
		List<Group> directParents = getUserGroups(user.getOid());
		for (Group parent : directParents) {
			Group curParent = parent;
			while (curParent != null) {
				groups.add(curParent);
				curParent = getParentGroup(curParent.getOid());
			}
		}
		return groups;
	}
    
    @Transactional
	public List<Group> getRecursiveParents(Group group) {
		List<Group> groups = new ArrayList<>();
		Group parent = getParentGroup(group.getOid());
		while (parent != null) {
			groups.add(parent);
			parent = getParentGroup(parent.getOid());
		}
		return groups;
	}
	
	@Transactional
	public GroupNode getGroupTreeByChild(Group group, List<GroupNode> childrenGroup) {
		return getGroupTreeByChild(group, childrenGroup, false, new ArrayList<>());
	}
	
	@Transactional
	public GroupNode getGroupTreeByChild(Group group, List<GroupNode> childrenGroup, boolean hasUsers, List<User> users) {
		GroupNode groupNode = new GroupNode();
		groupNode.setGroup(group);
		groupNode.setChildrenGroups(childrenGroup);
		if(hasUsers) groupNode.setUsers(users);
		Group parent = getParentGroup(group.getOid());
		if(parent != null) {
			List<GroupNode> children = new ArrayList<>();
			children.add(groupNode);
			return getGroupTreeByChild(parent, children);
		}
		return groupNode;
	}
	
	/**
	 * Produces one separate chain per (user, group) pair under a node with the fixed virtual-root
	 * oid. Chains are not merged, so two users in the same group give two copies of that group's
	 * ancestry. A user with no groups contributes an empty GroupNode.
	 */
	public GroupNode getAllParentsTreeByUsers(List<User> users) {
		GroupNode root = new GroupNode();
		Group rootGroup = new Group();
		rootGroup.setOid("00000000000000000000000000000000");
		root.setGroup(rootGroup);
		List<GroupNode> groupNodes = new ArrayList<>();
		for(User user : users) {
			// The oid is read through the map-style get accessor rather than getOid.
			List<Group> groups = getUserGroups((String) user.get("oid"));
			if(groups.size() == 0) {
				GroupNode groupNode = new GroupNode();
				groupNodes.add(groupNode);
			} else {
				for(Group group : groups) {
					GroupNode groupNode = getGroupTreeByChild(group, new ArrayList<>(), true, Collections.singletonList(user));
					groupNodes.add(groupNode);
				}
			}
		}
		root.setChildrenGroups(groupNodes);
		return root;
	}

	/**
	 * condition is a SQL subquery returning the starting group oids, and it defaults to every
	 * group. params fill its named placeholders. The recursive part first takes the links where a
	 * starting group is the child, then repeatedly adds links whose child is a parent found
	 * before. The result is every ancestor link, deduplicated by distinct.
	 */
	private List<Map<String, Object>> getGroup2GroupByCondition(String condition, Map<String, Object> params) {
		if (condition==null||condition.isEmpty()) {
			condition = "select g.plt_oid from plt_org_group g";
		}

		// Each row carries parent_* and child_* columns plus is_root, which is true when the
		// parent has no parent of its own. Example: starting at C with links C→B and B→A gives
		// rows (B, C, false) and (A, B, true).
		String g2g  = "WITH RECURSIVE _parent AS\n" +
				"(\n" +
				"\tSELECT g2g.* FROM plt_org_r_group2group g2g \n" +
				"\tWHERE g2g.plt_leftOid in ( "+condition+" )\n" +
				"\t\tUNION ALL\n" +
				"\tSELECT g2g.* FROM _parent, plt_org_r_group2group g2g WHERE g2g.plt_leftOid = _parent.plt_rightOid\n" +
				")\n" +
				"SELECT distinct \n" +
				"\tg_parent.plt_oid as parent_oid, g_parent.plt_name as parent_name, g_parent.plt_comment as parent_comment, g_parent.plt_displayname as parent_displayname, g_parent.plt_order as parent_order,\n" +
				"\tg_parent.plt_createtime as parent_createtime, g_parent.plt_creator as parent_creator, g_parent.plt_lastmodifytime as parent_lastmodifytime, g_parent.plt_lastmodifier as parent_lastmodifier,\n" +
				"\tg_child.plt_oid as child_oid, g_child.plt_name as child_name, g_child.plt_comment as child_comment, g_child.plt_displayname as child_displayname, g_child.plt_order as child_order,\n" +
				"\tg_child.plt_createtime as child_createtime, g_child.plt_creator as child_creator, g_child.plt_lastmodifytime as child_lastmodifytime, g_child.plt_lastmodifier as child_lastmodifier,\n" +
				"\tcast(case when _parent.plt_rightOid not in (select plt_leftOid from plt_org_r_group2group) then 1 else 0 end as boolean) as is_root\n" +
				"FROM _parent, plt_org_group g_child, plt_org_group g_parent \n" +
				"WHERE g_parent.plt_oid = _parent.plt_rightOid and g_child.plt_oid = _parent.plt_leftOid\n" +
				"ORDER BY g_parent.plt_name asc;";
		Query query = em.createNativeQuery(g2g);
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				query.setParameter(param.getKey(), param.getValue());
			}
		}
		// ALIAS_TO_ENTITY_MAP returns each row as a map keyed by the SQL aliases. obj2Group and
		// obj2User read those keys.
		return query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).getResultList();
	}

	/**
	 * Substring match on user display names. It builds the ancestor trees of the groups holding
	 * matched users, attaches the matched users to their direct groups, adds matched users' groups
	 * that were not placed in any tree as standalone nodes, and hangs users with no group directly
	 * on the virtual root.
	 */
	public GroupNode getParentTreeByUserDisplayName(String displayName){

		// 获取1-n层关系映射
		GroupNode virtualRoot = new GroupNode();
		Group virtualRootGroup = new Group();
		virtualRootGroup.setOid("00000000000000000000000000000000");
		virtualRoot.setGroup(virtualRootGroup);

		String displayNamePattern = "%" + displayName + "%";
		String condition = "SELECT u2g.plt_rightoid FROM plt_org_r_user2group u2g WHERE u2g.plt_leftOid in ( select u.plt_oid from plt_org_user u where u.plt_displayname like :displayName )";
		List<Map<String, Object>> g2gList = getGroup2GroupByCondition(condition,
				Collections.singletonMap("displayName", displayNamePattern));
		List<Group> rootList = new ArrayList<>();
		Set<String> rootOid = new HashSet<>();

		// 统一关系映射为map，再构建节点树
		Map<String, List<Group>> g2gMap = new LinkedHashMap<>();
		// g2gMap maps a parent oid to its children in row order. rootList collects each is_root
		// parent once, with rootOid guarding against repeats.
		for (Map<String, Object> each: g2gList) {
			Map<String, Group> groups = obj2GroupMap(each);
			Group parent = groups.get("parent");
			Group child = groups.get("child");
			if (!g2gMap.containsKey(parent.getOid()))
				g2gMap.put(parent.getOid(), new ArrayList<>());
			g2gMap.get(parent.getOid()).add(child);

			// The unchecked Boolean cast depends on the SQL casting is_root to boolean.
			if ((Boolean) each.get("is_root")) {
				if (!rootOid.contains(parent.getOid())) {
					rootOid.add(parent.getOid());
					rootList.add(parent);
				}
			}
		}

		// 获取匹配用户直属关系（此时用户和组为直属关系）
		String u2g = "select * from\n" +
				"(\n" +
				"\tSELECT u2g.plt_leftOid as user_oid, u2g.plt_rightOid as group_oid \n" +
				"\tFROM plt_org_r_user2group u2g \n" +
				"\tWHERE u2g.plt_leftOid in (select plt_oid from plt_org_user where plt_displayname like :displayName)\n" +
				") as u2g,\n" +
				"(\n" +
				"\tSELECT * FROM plt_org_user\n" +
				"\tWHERE plt_displayname like :displayName\n" +
				") as u\n" +
				"where u2g.user_oid = u.plt_oid\n" +
				"order by u.plt_lastmodifytime desc, u.plt_name asc;";
		Query u2gQuery = em.createNativeQuery(u2g);
		u2gQuery.setParameter("displayName", displayNamePattern);
		List<Map<String, Object>> u2gList = u2gQuery.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).getResultList();
		Map<String, List<User>> g2uMap = new LinkedHashMap<>();
		Set<String> userOids = new HashSet<>();
		for(Map<String, Object> each: u2gList) {
			// The "plt_" prefix is used because select * returns raw column names, unlike the
			// aliased columns of the group query.
			User u = obj2User(each, "plt_");
			String groupOid = (String) each.get("group_oid");
			if (!g2uMap.containsKey(groupOid))
				g2uMap.put(groupOid, new ArrayList<>());
			g2uMap.get(groupOid).add(u);

			userOids.add(u.getOid());
		}

		// Tree building removes each group it places from g2uMap, so whatever remains afterwards
		// belongs to groups absent from the ancestor trees.
		List<GroupNode> tree = buildGroupNodeTreeList(rootList, g2gMap, g2uMap);

		// g2uMap中剩余的用户组未挂入树中，作为独立节点加入
		if(g2uMap.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(Map.Entry<String, List<User>> g2u : g2uMap.entrySet()) {
				// Builds an OR list of the remaining oids. For keys g1 and g2 it produces "
				// plt_oid = 'g1' or plt_oid = 'g2' or", and the two deletions strip the trailing
				// "or".
				sb.append(" plt_oid = '" + g2u.getKey() + "' or");
			}
			if(sb.length() > 0){
				sb.deleteCharAt(sb.length()-1);
				sb.deleteCharAt(sb.length()-1);
			}
			String sql = String.format(" and (%s)", sb.toString());
			tree.addAll(gList2gnList(getGroupsByCondition(sql), g2uMap));
		}
		virtualRoot.setChildrenGroups(tree);

		// Users are detached so that callers can change them without the changes reaching the
		// database.
		List<User> users = em.createQuery("select o from User o where 1=1 and o.displayName like :displayName order by o.lastModifyTime desc, o.name asc")
				.setParameter("displayName", displayNamePattern).getResultList();
		for (User user : users) {
			em.detach(user);
		}
		List<User> usersNotInGroup = new ArrayList<>();
		for (User user : users) {
			// Users with no direct membership row, per the u2g query, end up on the virtual root.
			if(!userOids.contains(user.getOid())) {
				usersNotInGroup.add(user);
			}
		}
		virtualRoot.setUsers(usersNotInGroup);

		return virtualRoot;
	}

	/**
	 * Same as getAllParentsTreeByUsers but for groups and without users. An empty list yields one
	 * empty GroupNode under the virtual root.
	 */
	public GroupNode getAllParentsTreeByGroups(List<Group> groups) {
		GroupNode root = new GroupNode();
		Group rootGroup = new Group();
		rootGroup.setOid("00000000000000000000000000000000");
		root.setGroup(rootGroup);
		List<GroupNode> groupNodes = new ArrayList<>();
		if(groups.size() == 0) {
			GroupNode groupNode = new GroupNode();
			groupNodes.add(groupNode);
		} else {
			for(Group group : groups) {
				GroupNode groupNode = getGroupTreeByChild(group, new ArrayList<>());
				groupNodes.add(groupNode);
			}
		}
		root.setChildrenGroups(groupNodes);
		return root;
	}

	/**
	 * Matches the pattern against the group name or display name. Ancestor trees of the matching
	 * groups come from the recursive query, and matching groups that are themselves roots are then
	 * added as single nodes, unless one already heads a built tree.
	 */
	public GroupNode getParentTreeByGroupName(String name) {

		// 查询1-n的组织树
		GroupNode virtualRoot = new GroupNode();
		Group virtualRootGroup = new Group();
		virtualRootGroup.setOid("00000000000000000000000000000000");
		virtualRoot.setGroup(virtualRootGroup);


		/*tree*/
		String namePattern = "%" + name + "%";
		String condition = "select g.plt_oid from plt_org_group g where g.plt_name like :name or g.plt_displayname like :name";
		List<Map<String, Object>> resultList =getGroup2GroupByCondition(condition,
				Collections.singletonMap("name", namePattern));
		List<Group> rootList = new ArrayList<>();
		Set<String> rootOid = new HashSet<>();


		Map<String, List<Group>> map = new LinkedHashMap<>();
		for (Map<String, Object> each : resultList) {
			Map<String, Group> groups = obj2GroupMap(each);
			Group parent = groups.get("parent");
			Group child = groups.get("child");
			if (!map.containsKey(parent.getOid()))
				map.put(parent.getOid(), new ArrayList<>());
			map.get(parent.getOid()).add(child);

			if ((Boolean) each.get("is_root")) {
				if (!rootOid.contains(parent.getOid())) {
					rootOid.add(parent.getOid());
					rootList.add(parent);
				}
			}
		}

		List<GroupNode> tree = buildGroupNodeTreeList(rootList, map);


		/*all matched groups*/
		String sql = "select o from Group o where 1=1 and (o.name like :name or o.displayName like :name) " +
				"and o.oid not in (select g2g.leftOid from Group2Group g2g) order by o.name asc";
		// A matching root group with no links never appears in the recursive results, because
		// those start from links where the group is the child, so this query is what adds it.
		List<Group> rootGroups = em.createQuery(sql).setParameter("name", namePattern).getResultList();
		List<Group> deduplicatedRootGroups = new ArrayList<>();
		if(rootGroups != null && rootGroups.size() > 0) {
			for (Group g : rootGroups) {
				// Example: if root "dev" has a matching child "dev-a", "dev" is already in rootOid
				// and is skipped here, which avoids a second copy.
				if(!rootOid.contains(g.getOid())){
					deduplicatedRootGroups.add(g);
				}
			}
			tree.addAll(gList2gnList(deduplicatedRootGroups));
		}

		virtualRoot.setChildrenGroups(tree);
		return virtualRoot;
	}

	private List<GroupNode> buildGroupNodeTreeList(List<Group> rootList, Map<String, List<Group>> g2gMap){
		return buildGroupNodeTreeList(rootList, g2gMap, null);
	}

	/**
	 * A null g2uMap builds groups only. When one is given, each placed group takes its users out
	 * of the map, and the leftovers tell the caller which groups were never placed.
	 */
	private List<GroupNode> buildGroupNodeTreeList(List<Group> rootList, Map<String, List<Group>> g2gMap, Map<String, List<User>> g2uMap){
		List<GroupNode> trees = new ArrayList<>();
		for (Group root: rootList) {
			GroupNode rootNode = new GroupNode();
			rootNode.setGroup(root);
			if (g2uMap != null) {
				if (g2uMap.containsKey(root.getOid())) {
					rootNode.setUsers(g2uMap.get(root.getOid()));
					g2uMap.remove(root.getOid());
				}
			}
			buildTree(rootNode, g2gMap, g2uMap);
			trees.add(rootNode);
		}
		return trees;
	}


	private void buildTree(GroupNode rootNode, Map<String, List<Group>> g2gMap, Map<String, List<User>> g2uMap) {
		// Recursion stops at groups that have no entry in g2gMap, that is, groups with no children
		// among the fetched links.
		if (!g2gMap.containsKey(rootNode.getGroup().getOid()))
			return;
		List<Group> children = g2gMap.get(rootNode.getGroup().getOid());

		List<GroupNode> childrenNodes = gList2gnList(children, g2uMap);

		rootNode.setChildrenGroups(childrenNodes);
		for (GroupNode childNode: childrenNodes) {
			buildTree(childNode, g2gMap, g2uMap);
		}
	}

	private List<GroupNode> gList2gnList(List<Group> groups) {
		return gList2gnList(groups, null);
	}


	/**
	 * Wraps each group in a node. When g2uMap is given, the group's users move from the map into
	 * the node.
	 */
	private List<GroupNode> gList2gnList(List<Group> groups, Map<String, List<User>> g2uMap) {
		List<GroupNode> groupNodes = new ArrayList<>();
		for (Group g : groups) {
			GroupNode groupNode = new GroupNode();
			groupNode.setGroup(g);
			
			if(g2uMap!=null){
				if (g2uMap.containsKey(g.getOid())) {
					groupNode.setUsers(g2uMap.get(g.getOid()));
					g2uMap.remove(g.getOid());
				}
			}

			
			groupNodes.add(groupNode);
		}
		return groupNodes;
	}

	private Map<String, Group> obj2GroupMap(Map<String, Object> obj) {
		Map<String, Group> res = new HashMap<>();
		res.put("parent", obj2Group(obj, "parent_"));
		res.put("child", obj2Group(obj, "child_"));
		return res;
	}

	/**
	 * The casts assume the driver returns text, Date and Integer types for these columns. Any
	 * other type throws ClassCastException.
	 */
	private Group obj2Group(Map<String, Object> obj, String prefix) {
		Group o = new Group();
		o.setComment((String) obj.get(prefix+"comment"));
		o.setName((String) obj.get(prefix+"name"));
		o.setOid((String) obj.get(prefix+"oid"));
		o.setCreator((String) obj.get(prefix+"creator"));
		o.setLastModifier((String) obj.get(prefix+"lastmodifier"));
		o.setCreateTime((Date) obj.get(prefix+"createtime"));
		o.setLastModifyTime((Date) obj.get(prefix+"lastmodifytime"));
		o.setDisplayName((String) obj.get(prefix+"displayname"));
		o.setOrder((Integer) obj.get(prefix+"order"));
		return o;
	}

	/**
	 * The password column is not read, so users built here carry no password.
	 */
	private User obj2User(Map<String, Object> obj, String prefix) {
		User o = new User();
		o.setExpiredTime((Date) obj.get(prefix+"expiredtime"));
		o.setIsFrozen((Boolean) obj.get(prefix+"isfrozen"));
		o.setEmail((String) obj.get(prefix+"email"));
		o.setDisplayName((String) obj.get(prefix+"displayname"));
		o.setComment((String) obj.get(prefix+"comment"));
		o.setName((String) obj.get(prefix+"name"));
		o.setOid((String) obj.get(prefix+"oid"));
		o.setCreator((String) obj.get(prefix+"creator"));
		o.setLastModifier((String) obj.get(prefix+"lastmodifier"));
		o.setCreateTime((Date) obj.get(prefix+"createtime"));
		o.setLastModifyTime((Date) obj.get(prefix+"lastmodifytime"));
		return o;
	}
	
	public GroupNode getGroupTreeByRoot(String oid) {
		return getGroupTreeByRoot(oid, false);
	}
	/**
	 * The fixed virtual-root oid gives a node with no child groups, holding only the users in no
	 * group, minus one named "admin", when hasUsers is set. Any other oid gives that group with
	 * its direct users and a recursive subtree of children sorted by name. childrenGroups stays
	 * null for a group with no children.
	 */
	public GroupNode getGroupTreeByRoot(String oid, boolean hasUsers) {
		GroupNode groupNode = new GroupNode();
		if (oid.equals("00000000000000000000000000000000")) {
			Group rootGroup = new Group();
			rootGroup.setOid("00000000000000000000000000000000");
			groupNode.setGroup(rootGroup);
			if(hasUsers) groupNode.setUsers(getRootUsers().stream().filter(user -> !user.getName().equals("admin")).collect(Collectors.toList()));
		} else {
			Group rootGroup = getGroupByOid(oid);
			groupNode.setGroup(rootGroup);
			if(hasUsers) groupNode.setUsers(getGroupUsers(oid));
			List <Group> childrenGroup =	getChildrenGroups(oid);
			childrenGroup.sort(Comparator.comparing(Participant::getName));
			for(Group childGroup : childrenGroup) {
				if (groupNode.getChildrenGroups() ==null) {
					groupNode.setChildrenGroups(new ArrayList <>());

				}
				groupNode.getChildrenGroups().add(getGroupTreeByRoot(childGroup.getOid(),hasUsers));
			}
		}
		return groupNode;
	}

	public GroupNode getGroupsUsersTree(String rootGroupName, boolean withUser) {
		// Loads all groups, users, memberships and group links once and builds the tree from
		// in-memory maps, avoiding a query per node.
		Environment env = environmentBuilder.buildEnvironment();

		List<Group> allGroups = getAllGroups();
		// Collectors.toMap throws on duplicate keys. The oids are entity keys, so each appears
		// once.
		Map<String, Group> groupOidToGroup = allGroups.stream().collect(Collectors.toMap(Root::getOid, Function.identity()));

		List<User> allUsers = getUsersByCondition(null);

		Map<String, User> userOidToUser = getUsersByCondition(null)
				.stream().collect(Collectors.toMap(Root::getOid, Function.identity()));

		List<User2Group> allUser2Groups = getAllUser2Group();

		// Clearing the context detaches everything loaded so far, so the objects placed in the
		// tree are no longer tracked by em.
		em.clear();

		List<Group2Group> allGroup2Groups = getAllGroup2Group();

		Map<String, LinkedHashSet<Group>> groupOidToChildrenGroups = new LinkedHashMap<>();
		Map<String, LinkedHashSet<User>> groupOidToGroupUsers = new LinkedHashMap<>();
		LinkedHashSet<String> allRootGroupOids = new LinkedHashSet<>();
		LinkedHashSet<String> allRootUserOids = new LinkedHashSet<>();

		// Both root sets start with every oid. Later, any group seen as a child and any user with
		// a membership are removed, leaving only the roots.
		for (Group g : allGroups) {
			allRootGroupOids.add(g.getOid());
		}
		for (User u : allUsers) {
			allRootUserOids.add(u.getOid());
		}

		// This fixed user oid is never placed among the users with no group.
		allRootUserOids.remove("9C92E891E9AE534DB685737DE467A9D0");

		Group rootUserGroup = new Group();
		String rootUserGroupOid = "00000000000000000000000000000000";
		rootUserGroup.setOid(rootUserGroupOid);
		groupOidToChildrenGroups.put(rootUserGroupOid, new LinkedHashSet<>());
		groupOidToGroupUsers.put(rootUserGroupOid, new LinkedHashSet<>());
		allGroups.forEach(group -> {
			groupOidToChildrenGroups.put(group.getOid(), new LinkedHashSet<>());
			groupOidToGroupUsers.put(group.getOid(), new LinkedHashSet<>());
		});

		allGroup2Groups.forEach(group2Group -> {
			allRootGroupOids.remove(group2Group.getLeftOid());
			// The null guards skip links that point to groups or users missing from the loaded
			// maps.
			if (groupOidToChildrenGroups.get(group2Group.getRightOid()) != null && groupOidToGroup.get(group2Group.getLeftOid()) != null)
				groupOidToChildrenGroups.get(group2Group.getRightOid()).add(groupOidToGroup.get(group2Group.getLeftOid()));
		});
		allUser2Groups.forEach(user2Group -> {
			allRootUserOids.remove(user2Group.getLeftOid());
			if (groupOidToGroupUsers.get(user2Group.getRightOid()) != null && userOidToUser.get(user2Group.getLeftOid()) != null)
				groupOidToGroupUsers.get(user2Group.getRightOid()).add(userOidToUser.get(user2Group.getLeftOid()));
		});

		allRootGroupOids.forEach(groupOid -> {
			if (groupOidToGroup.get(groupOid) != null)
				groupOidToChildrenGroups.get(rootUserGroupOid).add(groupOidToGroup.get(groupOid));
		});
		allRootUserOids.forEach(userOid -> {
			if (userOidToUser.get(userOid) != null)
				groupOidToGroupUsers.get(rootUserGroupOid).add(userOidToUser.get(userOid));
		});
		// Callers other than the fixed oid get a node with no group. Its children are the subtrees
		// of their topmost direct groups, or, when they belong to no group, only themselves as its
		// user.
		if (!"9C92E891E9AE534DB685737DE467A9D0".equals(env.getUserOid())) {
			List<Group> directParents = getUserGroupsDistinct(env.getUserOid());
			GroupNode curNode = new GroupNode();
			List<GroupNode> childs = new ArrayList<>();
			for (Group parentgroup: directParents) {
				childs.add(buildGroupNode(parentgroup, groupOidToChildrenGroups, groupOidToGroupUsers, withUser));
			}
			curNode.setChildrenGroups(childs);
			List<User> users = new ArrayList<>();
			if(directParents.size() ==0)
				users.add(getUserByOid(env.getUserOid()));
			curNode.setUsers(users);
			return curNode;
		}
		Group curGroup = getGroupByName(rootGroupName);

		// An unknown rootGroupName falls back to the whole tree under the synthetic root.
		return curGroup == null ? buildGroupNode(rootUserGroup, groupOidToChildrenGroups, groupOidToGroupUsers, withUser): buildGroupNode(curGroup, groupOidToChildrenGroups, groupOidToGroupUsers, withUser);
	}
	/**
	 * Children come from the prebuilt maps, so no query runs. They are sorted by name except under
	 * the synthetic root, which keeps the name order in which getAllGroups returned them. Users
	 * are sorted by name only when withUser is set.
	 */
	private GroupNode buildGroupNode(Group group, Map<String, LinkedHashSet<Group>> groupOidToChildrenGroups, Map<String, LinkedHashSet<User>> groupOidToGroupUsers, boolean withUser) {
		GroupNode curNode = new GroupNode();
		curNode.setGroup(group);
		List<GroupNode> childrenGroups = groupOidToChildrenGroups.get(group.getOid()).stream()
				.map(childGroup -> buildGroupNode(childGroup, groupOidToChildrenGroups, groupOidToGroupUsers, withUser))
				.collect(Collectors.toList());
		if (!"00000000000000000000000000000000".equals(group.getOid())) {
			childrenGroups.sort(Comparator.comparing(groupNode -> groupNode.getGroup().getName()));
		}

		curNode.setChildrenGroups(childrenGroups);
		if (withUser) {
			List<User> users = new ArrayList<>(groupOidToGroupUsers.get(group.getOid()));
			users.sort(Comparator.comparing(Participant::getName));
			curNode.setUsers(users);
		}

		return curNode;
	}
	
	public Group getGroupByOid(String id) {
		// Returns null when no group has this oid.
		return em.find(Group.class, id);
	}

	/**
	 * condition is raw JPQL appended after "where 1=1", so it must start with "and" and use alias
	 * o. Name order is added unless it already contains "order by ", case-insensitively. Example:
	 * null gives "... where 1=1  order by o.name asc".
	 */
	public List<Group> getGroupsByCondition(String condition) {
		if (condition == null) {
			condition = "";
		}
		if (!condition.toLowerCase().contains("order by ")) {
			condition += " order by o.name asc";
		}
		List<Group> groups = em.createQuery("select o from Group o where 1=1 " + condition).getResultList();

		return groups;
	}

	public List<Group> getGroupsByConditionAndOid(String condition) {
		// The fixed oid gets the JPQL path, where condition is JPQL. Every other caller gets
		// native SQL, where condition must use column names such as o.plt_name. The same condition
		// string therefore has to suit whichever path applies.
		Environment env = environmentBuilder.buildEnvironment();
		if ("9C92E891E9AE534DB685737DE467A9D0".equals(env.getUserOid())) {
			return getGroupsByCondition(condition);
		}
		if (condition == null) {
			condition = "";
		}
		if (!condition.toLowerCase().contains("order by ")) {
			condition += " order by o.plt_name asc";
		}
		// The recursive part starts with links whose parent is one of the caller's groups and
		// follows child links downward. Joined with the caller's memberships, it selects the
		// caller's direct groups and all their descendants.
		String sql = " with recursive tmp0 as\n" +
				"( SELECT plt_leftOid,plt_rightOid\n" +
				"FROM plt_org_r_group2group\n" +
				"where plt_rightOid in (\n" +
				"select plt_rightOid from plt_org_r_user2group ug where ug.plt_leftOid = '"+env.getUserOid()+"') --初始化节点\n" +
				"union\n" +
				"SELECT t1.plt_leftOid,t1.plt_rightOid\n" +
				"FROM plt_org_r_group2group t1,  \n" +
				"     tmp0 t0  \n" +
				"where 1=1\n" +
				"  and t1.plt_rightOid=t0.plt_leftOid  ) " +
				" \n" +
				"select * from plt_org_group o where plt_oid in (select distinct(g.plt_oid) from plt_org_group g, \n" +
				"(select plt_rightOid , plt_leftoid from tmp0 union all\n" +
				"select r.plt_rightOid , r.plt_leftoid from plt_org_r_User2Group r where r.plt_leftOid = '"+ env.getUserOid() +"' ) g2g where\n" +
				"g.plt_oid = g2g.plt_leftOid or g.plt_oid= plt_rightOid) and 1=1 "
				+ condition;
		Query query1 = em.createNativeQuery(sql,Group.class);
		List<Group> allgroups = query1.getResultList();
		return allgroups;
	}
	
	public User getUserByOid(String id) {
		return (User)em.find(User.class, id);
	}

	/**
	 * Same condition rules as getGroupsByCondition, with newest-modified first as the default
	 * order. The results are detached.
	 */
	public List<User> getUsersByCondition(String condition) {
		if (condition == null) {
			condition = "";
		}
		if (!condition.toLowerCase().contains("order by ")) {
			condition += " order by o.lastModifyTime desc, o.name asc";
		}
		List<User> users = null;
		users = em.createQuery("select o from User o where 1=1 " + condition).getResultList();
		for (User user : users) {
			em.detach(user);
		}

		return users;
	}

	/**
	 * As with getGroupsByConditionAndOid, condition is JPQL for the fixed oid and native SQL
	 * otherwise. Other callers see the members of their groups and of all descendant groups, plus
	 * themselves.
	 */
	public List<User> getUsersByConditionAndEnv(String condition, Environment env) {
		if (condition == null) {
			condition = "";
		}
		List<User> users;
		if ("9C92E891E9AE534DB685737DE467A9D0".equals(env.getUserOid())) {
			if (!condition.toLowerCase().contains("order by ")) {
				condition += " order by o.lastModifyTime desc, o.name asc";
			}
			users = em.createQuery("select o from User o where 1=1 " + condition).getResultList();
		} else {
			if (!condition.toLowerCase().contains("order by ")) {
				condition += " order by o.plt_lastModifyTime desc, o.plt_name asc";
			}

			String sql = " with recursive tmp0 as\n" +
					"( SELECT plt_leftOid,plt_rightOid\n" +
					"FROM plt_org_r_group2group\n" +
					"where plt_rightOid in (\n" +
					"select plt_rightOid from plt_org_r_user2group ug where ug.plt_leftOid = '"+env.getUserOid()+"') --初始化节点\n" +
					"union\n" +
					"SELECT t1.plt_leftOid,t1.plt_rightOid\n" +
					"FROM plt_org_r_group2group t1,  \n" +
					"     tmp0 t0  \n" +
					"where 1=1\n" +
					"  and t1.plt_rightOid=t0.plt_leftOid  ) " +
					" \n" +
					"select * from plt_org_user o where (o.plt_oid in\n" +
					"(select distinct(u.plt_oid) from plt_org_user u, plt_org_r_user2group u2g\n" +
					"where o.plt_oid =u2g.plt_leftOid and u2g.plt_rightOid in \n" +
					" (select g.plt_oid from plt_org_group g, (select plt_rightOid , plt_leftoid from tmp0 union all\n" +
					"select r.plt_rightOid , r.plt_leftoid from plt_org_r_User2Group r where r.plt_leftOid = '"+ env.getUserOid() +"' ) g2g where\n" +
					"g.plt_oid = g2g.plt_leftOid or g.plt_oid= plt_rightOid)) or o.plt_oid='"+env.getUserOid()+"')"
			+ condition;

			Query query1 = em.createNativeQuery(sql,User.class);
			users = query1.getResultList();
		}
		for (User user : users) {
			em.detach(user);
		}
		return users;
	}

	/**
	 * Here the alias is u, not o, so conditions written for getUsersByCondition(String) do not
	 * fit. offset and count are passed straight to JPA paging.
	 */
	public List<User> getUsersByCondition(String condition, int offset, int count) {
		if (condition == null) {
			condition = "";
		}
		if (!condition.toLowerCase().contains("order by ")) {
			condition +=  " order by u.lastModifyTime desc, u.name asc";
		}
		List<User> users = em.createQuery("select u from User u where 1=1 " + condition).setFirstResult(offset)
				.setMaxResults(count).getResultList();
		for (User user : users) {
			em.detach(user);
		}
		return users;
	}
	
	@Transactional
    public Group updateGroup(Group g, Environment env) {
		long startTime = System.currentTimeMillis();
		
		validateGroup(g, false);
		Group oldGroup = getGroupByOid(g.getOid());
		if(oldGroup == null) {
			throw new PlatformException(String.format("不存在oid为%s的用户组", g.getOid()));
		}
		// 修改前clone对象，oldGroup保存修改前的值
		em.detach(oldGroup);

		Group updatedGroup = cloneGroup(oldGroup);

		updatedGroup.setComment(g.getComment());
		updatedGroup.setDisplayName(g.getDisplayName());
		updatedGroup.setOrder(g.getOrder());

		doAction(updatedGroup, Action.update, env);
		
		systemLogService.onCUD(env, LogType.GROUP_UPDATE, System.currentTimeMillis() - startTime, null, oldGroup, updatedGroup);
		
		return updatedGroup;
	}

	@Transactional
	public List<Group> updateGroups(Group[] groups, Environment env){
		List<Group> res = new ArrayList<>();
		for(Group group : groups) {
			res.add(updateGroup(group, env));
		}
		return res;
	}

	@Transactional
	public boolean updateUserWithGroupId(UserReq user, Environment env){
		long startTime = System.currentTimeMillis();
		
		User u = userReqToUser(user);
		User oldUser = getUserByOid(u.getOid());
		if(oldUser == null){
			throw new PlatformException("Oid为" + u.getOid() + "的用户不存在");
		}
		if(!oldUser.getName().equals(u.getName())){
			throw new PlatformException("不允许修改用户名");
		}
		// 置空password前，暂存旧密码
		em.detach(oldUser);
		// 直接取出数据库中isFrozen和expiredTime
		u.setIsFrozen(oldUser.getIsFrozen());
		u.setExpiredTime(oldUser.getExpiredTime());
		u.setCreator(oldUser.getCreator());
		u.setCreateTime(oldUser.getCreateTime());
		validateUser(u);
		if(getGroupsByCondition("and o.name='"+u.getName()+ "'").size()>0){
			throw new PlatformException("用户与用户组不能重名，用户组" + u.getName() + "已存在, 请更换名称");
		}
		if(getUsersByCondition("and o.oid <> '" + u.getOid() + "' and o.name='" + u.getName() + "'").size() > 0){
			throw new PlatformException("用户名" + u.getName() + "已存在, 请更换用户名");
		}
		// A null or empty password keeps the stored hash. Any other value has already been decoded
		// by validateUser and is hashed here.
		if(u.getPassword() == null || u.getPassword().equals("")){
			u.setPassword(oldUser.getPassword());
		} else {
			String md5Password = (String) em.createNativeQuery("select md5(?1)").setParameter(1, u.getPassword()).getResultList().get(0);
			u.setPassword(md5Password);
		}

		doAction(u, Action.update, env);

		List <String> oldGroupsOid = new ArrayList<>();
		// null groupIds leaves memberships alone, an empty list removes them all, and a non-empty
		// list becomes the exact set. Example: old {A, B} and request [B, C] adds C and removes A.
		if(user.getGroupIds() != null && !user.getGroupIds().isEmpty()){
			List <Group> oldGroups = getUserGroups(u.getOid());
			if(oldGroups != null && !oldGroups.isEmpty()){
				for (Group group : oldGroups){
					oldGroupsOid.add(group.getOid());
				}
			}
			for (String gid : user.getGroupIds()){
				if(!oldGroupsOid.contains(gid)){
					addUserToGroup(u.getOid(), gid, env);
				}
				else {
					oldGroupsOid.remove(gid);
				}
			}
			for (String gid : oldGroupsOid){
				removeUserFromGroup(u.getOid(), gid, env);
			}
		} else if (user.getGroupIds() != null && user.getGroupIds().isEmpty()){
			doAction("select u2g from User2Group u2g where u2g.leftOid = ?1",
					Action.delete, env, u.getOid());
		}
		
		systemLogService.onCUD(env, LogType.USER_UPDATE, System.currentTimeMillis() - startTime, null, oldUser, u);

		return true;
	}

	@Transactional
	public boolean updateUser(User u, Environment env, boolean dontTouchMyPassword) {
		long startTime = System.currentTimeMillis();
		
		User oldUser = getUserByOid(u.getOid());
		if(oldUser == null){
			throw new PlatformException("oid为" + u.getOid() + "的用户不存在");
		}
		if(!oldUser.getName().equals(u.getName())){
			throw new PlatformException("不允许修改用户名");
		}
		// 置空password前，暂存旧密码
		em.detach(oldUser);
		// 直接取出数据库中isFrozen和expiredTime
		u.setIsFrozen(oldUser.getIsFrozen());
		u.setExpiredTime(oldUser.getExpiredTime());
		validateUser(u, dontTouchMyPassword);
		if(getGroupsByCondition("and o.name='"+u.getName()+ "'").size()>0){
			throw new PlatformException("用户与用户组不能重名，用户组" + u.getName() + "已存在, 请更换名称");
		}
		if(getUsersByCondition("and o.oid <> '" + u.getOid() + "' and o.name='" + u.getName() + "'").size() > 0){
			throw new PlatformException("用户名" + u.getName() + "已存在, 请更换用户名");
		}
		if(u.getPassword() == null || u.getPassword().equals("")){
			u.setPassword(oldUser.getPassword());
		} else {
			if(!dontTouchMyPassword) {
				String md5Password = (String) em.createNativeQuery("select md5(?1)").setParameter(1, u.getPassword()).getResultList().get(0);
				u.setPassword(md5Password);
			}
		}

		doAction(u, Action.update, env);
		
		systemLogService.onCUD(env, LogType.USER_UPDATE, System.currentTimeMillis() - startTime, null,  oldUser, u);

		return true;
	}
	
	/**
	 * True only when no group link names oid as parent and no membership names it as group.
	 */
	public boolean isGroupEmpty(String oid) {
		Long count = (Long)em.createQuery(
				"select count(g) from Group2Group g where g.rightOid = ?1").setParameter(1, oid).getSingleResult();
		if(count>0)
			return false;
		else{
			count = (Long)em.createQuery(
					"select count(g) from User2Group g where g.rightOid = ?1").setParameter(1, oid).getSingleResult();
			if(count>0)
				return false;
			else
				return true;
		}
	}
	
	/**
	 * The left join keeps users with no membership row. Since u2g is null on every kept row, the
	 * order by clause does not decide the order.
	 */
	public List<User> getRootUsers() {
		String sql = "SELECT u FROM User u LEFT JOIN User2Group u2g ON u2g.leftOid = u.oid WHERE u2g.leftOid IS NULL ORDER BY u2g.lastModifyTime DESC";
		return em.createQuery(sql).getResultList();

	}

	/**
	 * Returns direct members only, with the most recently modified membership first. The users are
	 * detached.
	 */
	public List<User> getGroupUsers(String oid) {
		String sql = "select u from User u, User2Group u2g where u.oid = u2g.leftOid and u2g.rightOid = :gid order by u2g.lastModifyTime desc";
		List<User> users = em.createQuery(sql).setParameter("gid", oid).getResultList();
		for (User user : users) {
			em.detach(user);
		}
		return users;
	}
	
	/**
	 * Returns direct groups only, in name order. Ancestor groups are not included.
	 */
	public List<Group> getUserGroups(String oid) {
		return em
				.createQuery(
						"select g from Group g where "
								+ " g.oid in (select r.rightOid from User2Group r where r.leftOid = ?1) order by g.name asc")
				.setParameter(1, oid).getResultList();
	}

	/**
	 * Keeps a direct group only if no group on its first-parent chain is also a direct group of
	 * the user. Example: a user in A and B, with B under A, gets [A].
	 */
	public List<Group> getUserGroupsDistinct(String oid) {
		List<Group> directParents = getUserGroups(oid);
		List<String> directParentOids = directParents.stream().map(Root::getOid).collect(Collectors.toList());

		List<Group> groups = new ArrayList<>();
		Map<String, List<String>> g2gMap = new LinkedHashMap<>();
		for(Group parent : directParents) {
			Group curParent = parent;
			if (!g2gMap.containsKey(parent.getOid()))
				g2gMap.put(parent.getOid(), new ArrayList<>());

			boolean flag = true;
			while (curParent != null) {
				if(!parent.getOid().equals(curParent.getOid())) {
					if(directParentOids.contains(curParent.getOid())) {
						flag = false;
						break;
					}
				}
				curParent = getParentGroup(curParent.getOid());
			}

			if(flag) {
				groups.add(parent);
			}
		}
		return groups;
	}
	
	@Transactional
	public boolean moveGroupToGroup(String cid, String pid, Environment env) {
		doAction("select g2g from Group2Group g2g where g2g.leftOid = ?1",
				Action.delete, env, cid);

		if (pid == null)
			return true; // just delete it from original parent (if any)
		else {
			Group2Group g2g = new Group2Group();
			g2g.setLeftClass("Group");
			g2g.setRightClass("Group");
			g2g.setLeftOid(cid);
			g2g.setRightOid(pid);
			g2g.setOid(UUIDGenerator.getUUID());
			doAction(g2g, Action.create, env);
		}
		return true;
	}

	/**
	 * When several rows share a name, the most recently modified one is returned. Returns null
	 * when none match.
	 */
	public User getUserByName(String name) {
		List<User> lu = em.createQuery("select o from User o where o.name = ?1 order by o.lastModifyTime desc, o.name asc").setParameter(1, name)
				.getResultList();
		if (lu == null || lu.size() == 0)
			return null;
		return lu.get(0);
	}

	public User getUserByNamePassword(String name,String password) {
		// Compares the stored value with md5 of the password text given here, so callers pass the
		// same text that addUser hashed.
		List<User> lu = em.createQuery("select o from User o where o.name = ?1 and o.password = md5(?2) order by o.lastModifyTime desc, o.name asc").setParameter(1, name)
				.setParameter(2, password).getResultList();
		if (lu == null || lu.size() == 0)
			return null;
		return lu.get(0);
	}

	public Group getGroupByName(String name) {
		List<Group> lg = em.createQuery("select g from Group g where g.name = ?1 order by g.name asc").setParameter(1, name)
				.getResultList();
		if (lg == null || lg.size() == 0)
			return null;
		return lg.get(0);
	}

	/**
	 * The child is created first. A null parent leaves it at the top level. cg.getOid() is the new
	 * oid because addGroup returns and fills that same object.
	 */
	public Group addChildGroup(Group pg, Group cg, Environment env) {
		Group g = addGroup(cg, env, false);
		if (g == null || pg == null)
			return g;
		else {
			if (moveGroupToGroup(cg.getOid(), pg.getOid(), env)) {
				return g;
			} else {
				return null;
			}
		}
	}

	// 以u创建新用户，并将其加入id对应用户所在的全部用户组
	@Transactional
	public User createSimilarUser(User u, String id, Environment env) {
		// Memberships are copied through addUserToGroupFast, which skips existence and duplicate
		// checks. An id with no memberships yields a user in no group.
		User result = addUser(u, env, false);
		List<User2Group> lsU2g = em
				.createQuery(
						"select u2g from User2Group u2g where u2g.leftOid = ?1 order by u2g.lastModifyTime desc")
				.setParameter(1, id).getResultList();
		for (User2Group u2gTemp : lsU2g) {
			addUserToGroupFast(result.getOid(), u2gTemp.getRightOid(), env);
		}
		return result;
	}

	public List<User2Group> getUserToGroups() {
		return em
				.createQuery(
						"select u2g from User2Group u2g order by u2g.lastModifyTime desc")
				.getResultList();
	}

	@Transactional
	public void addUserToGroupFast(String uid, String gid, Environment env) {
		User2Group u2p = new User2Group();
		u2p.setOid(UUIDGenerator.getUUID());
		u2p.setLeftClass("User");
		u2p.setRightClass("Group");
		u2p.setLeftOid(uid);
		u2p.setRightOid(gid);
		doAction(u2p, Action.create, env);
	}

	public BigInteger getUserCount() {
		return getUserCountByCondition("");
	}
	
	/**
	 * condition is appended as JPQL with alias u. The user named "admin" is never counted. The
	 * Long that JPQL returns for count is widened to BigInteger.
	 */
	public BigInteger getUserCountByCondition(String condition) {
		if (condition == null) {
			condition = "";
		}
		return BigInteger.valueOf((Long) em.createQuery("select count(u.oid) from User u where u.name<>'admin' and 1=1 " + condition).getSingleResult());
	}
	
	public BigInteger getGroupCount() {
		return getGroupCountByCondition("");
	}
	
	public BigInteger getGroupCountByCondition(String condition) {
		if (condition == null) {
			condition = "";
		}
		return BigInteger.valueOf((Long) em.createQuery("select count(g.oid) from Group g where 1=1 " + condition).getSingleResult());
	}
	
	public BigInteger getRootGroupsCount() {
		return getRootGroupsCountByCondition("");
	}
	
	/**
	 * Counts groups that never appear as a child in any link. Extra conditions use alias g.
	 */
	public BigInteger getRootGroupsCountByCondition(String condition) {
		if (condition == null) {
			condition = "";
		}
		return BigInteger.valueOf((Long) em.createQuery("select count(g) from Group g where g.oid not in (select r.leftOid from Group2Group r) " + condition).getSingleResult());
	}

	private void preProcess(Participant p, Action a, Environment env) {
		// Create stamps all four audit fields with one timestamp and the caller's oid. Update
		// stamps only the modifier and time. Delete changes nothing.
		Date now = new Date();
		if (a == Action.create) {
			p.setCreateTime(now);
			p.setCreator(env.getUserOid());
			p.setLastModifier(env.getUserOid());
			p.setLastModifyTime(now);
		} else if (a == Action.update) {
			p.setLastModifier(env.getUserOid());
			p.setLastModifyTime(now);
		}
	}

	/**
	 * pageIndex is zero-based, and a null or zero pageSize means the whole list. Example: 25
	 * items, pageIndex 2 and pageSize 10 return items 20 to 24. The same rules hold for the other
	 * paging methods below.
	 */
	public List<GroupNode> getPagedGroupNodes(List<GroupNode> groupNodes, Integer pageIndex, Integer pageSize) {
		if (pageIndex == null) {
			pageIndex = 0;
		}
		if (pageSize == null || pageSize == 0) {
			pageSize = groupNodes.size();
		}
		List<GroupNode> returnGroupNodes = new ArrayList<>();
		for (int i = pageIndex * pageSize; i < pageIndex * pageSize + pageSize && i < groupNodes.size(); i++) {
			returnGroupNodes.add(groupNodes.get(i));
		}
		return returnGroupNodes;
	}

	public List<Group> getPagedGroups(List<Group> groups, Integer pageIndex, Integer pageSize) {
		if (pageIndex == null) {
			pageIndex = 0;
		}
		if (pageSize == null || pageSize == 0) {
			pageSize = groups.size();
		}
		List<Group> returnGroups = new ArrayList<>();
		for (int i = pageIndex * pageSize; i < pageIndex * pageSize + pageSize && i < groups.size(); i++) {
			returnGroups.add(groups.get(i));
		}
		return returnGroups;
	}

	public List<User> getPagedUsers(List<User> users, Integer pageIndex, Integer pageSize) {
		if (pageIndex == null) {
			pageIndex = 0;
		}
		if (pageSize == null || pageSize == 0) {
			pageSize = users.size();
		}
		List<User> returnUsers = new ArrayList<>();
		for (int i = pageIndex * pageSize; i < pageIndex * pageSize + pageSize && i < users.size(); i++) {
			returnUsers.add(users.get(i));
		}
		return returnUsers;
	}
	
	public List<Group2Group> getPagedGroup2Group(List<Group2Group> g2g, Integer pageIndex, Integer pageSize) {
		if (pageIndex == null) {
			pageIndex = 0;
		}
		if (pageSize == null || pageSize == 0) {
			pageSize = g2g.size();
		}
		List<Group2Group> returnG2g = new ArrayList<>();
		for (int i = pageIndex * pageSize; i < pageIndex * pageSize + pageSize && i < g2g.size(); i++) {
			returnG2g.add(g2g.get(i));
		}
		return returnG2g;
	}
	
	public List<User2Group> getPagedUser2Group(List<User2Group> u2g, Integer pageIndex, Integer pageSize) {
		if (pageIndex == null) {
			pageIndex = 0;
		}
		if (pageSize == null || pageSize == 0) {
			pageSize = u2g.size();
		}
		List<User2Group> returnU2g = new ArrayList<>();
		for (int i = pageIndex * pageSize; i < pageIndex * pageSize + pageSize && i < u2g.size(); i++) {
			returnU2g.add(u2g.get(i));
		}
		return returnU2g;
	}

	/**
	 * Group ids are not copied; callers handle them separately.
	 */
	private User userReqToUser(UserReq userReq){
		User user = new User();
		user.setOid(userReq.getOid());
		user.setPassword(userReq.getPassword());
		user.setDisplayName(userReq.getDisplayName());
		user.setComment(userReq.getComment());
		user.setEmail(userReq.getEmail());
		user.setIsFrozen(userReq.getIsFrozen());
		user.setName(userReq.getName());
		user.setExpiredTime(userReq.getExpiredTime());
		return user;
	}

	/**
	 * groupIds becomes null when the user has no groups. updateUserWithGroupId treats null as
	 * "leave alone" and an empty list as "remove all".
	 */
	private UserReq UserToUserReq(User user){
		UserReq userReq = new UserReq();
		userReq.setOid(user.getOid());
		userReq.setPassword(user.getPassword());
		userReq.setDisplayName(user.getDisplayName());
		userReq.setComment(user.getComment());
		userReq.setEmail(user.getEmail());
		userReq.setIsFrozen(user.getIsFrozen());
		userReq.setName(user.getName());
		userReq.setExpiredTime(user.getExpiredTime());

		boolean noneGroupIds = false;
		List <String> groupIds = new ArrayList<>();
		List <Group> groups = getUserGroups(user.getOid());
		if(groups == null || groups.isEmpty()) noneGroupIds = true;
		else {
			for(Group group : groups){
				groupIds.add(group.getOid());
			}
		}
		userReq.setGroupIds(noneGroupIds ? null : groupIds);

		return userReq;
	}

	public List<UserReq> UsersToUserReqs(List<User> users){
		List<UserReq> userReqs = new ArrayList<>();
		for(User user : users) {
			userReqs.add(UserToUserReq(user));
		}
		return userReqs;
	}

	/**
	 * 用户组的显示名为空时，将其设置为名称
	 */
	public Group mergeDisplayName(Group g) {
		if (g == null) {
			return null;
		}

		if (g.getDisplayName() == null) {
			g.setDisplayName(g.getName());
		}

		return g;
	}

	public List<Group> mergeDisplayNames(List<Group> groups) {
		for (Group g : groups) {
			mergeDisplayName(g);
		}
		return groups;
	}

	/**
	 * Copies the stored fields into a new, unmanaged Group with the same oid, which em.merge can
	 * then apply to the existing row.
	 */
	private Group cloneGroup(Group g) {
		if (g == null) {
			return null;
		} else {
			Group o = new Group();
			o.setOid(g.getOid());
			o.setName(g.getName());
			o.setCreateTime(g.getCreateTime());
			o.setLastModifyTime(g.getLastModifyTime());
			o.setCreator(g.getCreator());
			o.setLastModifier(g.getLastModifier());
			o.setComment(g.getComment());
			o.setOrder(g.getOrder());
			o.setDisplayName(g.getDisplayName());
			return o;
		}
	}
}
