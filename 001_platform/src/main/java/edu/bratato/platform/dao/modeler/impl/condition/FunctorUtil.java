/*
 * Built-in functions and nested-condition lookup for a condition-expression evaluator, held as
 * static shared state. The setters install the EntityManager, the CondExecutor, and the object map
 * and Environment for nested evaluation; all must be set before call or getFunctionReturnType run
 * a query or a nested condition. call first handles isnull and the short circuit on ignored
 * arguments. It then looks the name up in Functors, and otherwise treats the name as a Condition
 * id whose stored expression is evaluated through the executor. A static initializer fills
 * Functors once, when the class loads.
 */
package edu.bratato.platform.dao.modeler.impl.condition;

import edu.bratato.platform.domain.itemclass.omf.Root;
import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.domain.itemclass.rules.Condition;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;

import org.antlr.runtime.RecognitionException;

@SuppressWarnings({"unchecked","rawtypes"})
public class FunctorUtil {

	// Keys must be lowercase, because call and getFunctionReturnType lower-case the requested name
	// before lookup; a mixed-case key would never be found.
	public static Map<String,CondFunctor> Functors = new HashMap<String, CondFunctor>();
	// These four static fields are shared by every caller in the JVM, so each setter call replaces
	// the value for all later evaluations.
	private static EntityManager em;
	private static CondExecutor executor;
	private static Map<String,Object> obj;
	private static Environment env;
	public static List<String> ConditionNames;
	
	public static void setEntityManager(EntityManager em) {
		FunctorUtil.em = em;
	}
	
	public static void setExecutor(CondExecutor executor) {
		FunctorUtil.executor = executor; 
	}
	
	public static void setObj(Map<String,Object> obj) {
		FunctorUtil.obj = obj;
	}
	
	public static void setEnv(Environment env) {
		FunctorUtil.env = env;
	} 
	
	// Only the first non-null list is kept and later calls are ignored; passing null leaves the
	// field null, so a later call can still set it.
	public static void init(List<String> l) {
		if (ConditionNames == null) {
			ConditionNames = l;
		}
	}
	
	// Returns the expression of the first Condition whose conditionId matches, or null when none
	// exists; needs setEntityManager to have been called.
	public static String getConditionExpression(String scOid) {
		List<Condition> l = em.createQuery("select c from Condition c where c.conditionId = ?1 ").
								setParameter(1, scOid).
								getResultList();
		if (l == null || l.size() == 0) {
			return null;
		} else {
			return l.get(0).getConditionExpre();
		}
	}
	
	// Resolution order is the isnull special case, then the Ignored short circuit, then a
	// registered functor, then a stored condition; an unknown name throws.
	public static Object call(String name,List args) {
		if (name.equalsIgnoreCase("isnull")) {
			if (args == null) {
				return false;
			}
			if (args.size() < 1) {
				return false;
			}
			// A null or Ignored first argument counts as null, so isnull(x) is true. Extra
			// arguments are not looked at.
			if (args.get(0) instanceof CondEvaluator.Ignored || args.get(0)==null) {
				return true;
			}
			return false;
		}
		// If any argument is Ignored, every other function returns Boolean false without running,
		// whatever its declared return type.
		if (args!=null) {
			for (Object o:args) {
				if (o instanceof CondEvaluator.Ignored)
					return false; //short circuit
			}
		}
		
		if (Functors.containsKey(name.toLowerCase())) {
			return Functors.get(name.toLowerCase()).execute(args);
		}
		
		// The name is reused as a conditionId; the value returned is the stored expression text,
		// not an id.
		String cOid = getConditionExpression(name);
		if (cOid != null) {
			try {
				// The nested condition is evaluated against the same object map and environment
				// that were last set, so it sees the caller's context.
				return executor.evaluate(obj, env, null , null, cOid); 
			} catch (RecognitionException e) {
				// Recognition errors are rethrown unchecked, with the condition name, line and
				// column in the message.
				throw new RuntimeException("调用嵌套条件"+name+"时发生异常 "+e.line+" : "+e.charPositionInLine+" near "+e.token.getText());
			}
		}
		throw new RuntimeException("没有这个函数或条件");
	}
	
	// Mirrors call's lookup order, but has no isnull special case, so isnull's type comes from its
	// map entry. Any stored condition is reported as boolean.
	public static int getFunctionReturnType(String name,List args) {
		if (Functors.containsKey(name.toLowerCase())) {
			return Functors.get(name.toLowerCase()).getReturnType();
		}
		String cExpr = getConditionExpression(name);
		if (cExpr != null) {
			return CondFunctor.TYPE_BOOL;
		}
		throw new RuntimeException("没有这个条件或函数");
	}
	
	// Turns a wildcard pattern into a regex: "a*b?" becomes "\Qa\E.*\Qb\E.", so * matches any run,
	// ? matches one character and every other character is literal.
	private static String wildcardToRegex(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '*') sb.append(".*");
			else if (c == '?') sb.append('.');
			else sb.append(Pattern.quote(String.valueOf(c)));
		}
		return sb.toString();
	}
	
	// built-in functions; the constructor argument is the function's return type code
	static {
		// Each functor returns null when its arguments are missing or of the wrong type. Here the
		// result is the Integer row count from executeUpdate.
		Functors.put("execsql", new CondFunctor(CondFunctor.TYPE_BOOL) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() == 0) return null;
				if (!(params.get(0) instanceof String)) return null;
				return em.createNativeQuery((String) params.get(0)).executeUpdate();
			}
		});
		// Returns the raw native result list; rows with several columns come back as Object
		// arrays.
		Functors.put("querysql", new CondFunctor(CondFunctor.TYPE_LIST) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() == 0) return null;
				if (!(params.get(0) instanceof String)) return null;
				return em.createNativeQuery((String) params.get(0)).getResultList();
			}
		});
		Functors.put("queryjpql", new CondFunctor(CondFunctor.TYPE_LIST){
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() == 0) return null;
				if (!(params.get(0) instanceof String)) return null;
				return em.createQuery((String) params.get(0)).getResultList();
			}
		});
		// JPA's no-result and non-unique exceptions are turned into RuntimeExceptions with plain
		// messages.
		Functors.put("querysqlsingle", new CondFunctor(CondFunctor.TYPE_UNKNOWN) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() == 0) return null;
				if (!(params.get(0) instanceof String)) return null;
				
				try {
					return em.createNativeQuery((String) params.get(0)).getSingleResult();
				} catch (NoResultException e) {
					throw new RuntimeException("sql no result.");
				} catch (NonUniqueResultException e) {
					throw new RuntimeException("querySQLSingle returns more than 1 result.");
				}
			}
		});
		Functors.put("queryjpqlsingle", new CondFunctor(CondFunctor.TYPE_UNKNOWN) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() == 0) return null;
				if (!(params.get(0) instanceof String)) return null;
				
				try {
					return em.createQuery((String) params.get(0)).getSingleResult();
				} catch (NoResultException e) {
					throw new RuntimeException("sql no result.");
				} catch (NonUniqueResultException e) {
					throw new RuntimeException("queryJPQLSingle returns more than 1 result.");
				}
			}
		});
		
		
		// Uses List.contains, so the match is by equals: the Long 1 does not equal the Integer 1.
		Functors.put("inlist", new CondFunctor(CondFunctor.TYPE_BOOL) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 2) return null;
				if (!(params.get(1) instanceof List)) return null;
				return ((List)params.get(1)).contains(params.get(0));
			}
		});
		// Non-String list elements are skipped; the result is false when no element matches,
		// ignoring case.
		Functors.put("cinlist", new CondFunctor(CondFunctor.TYPE_BOOL) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 2) return null;
				if (!(params.get(0) instanceof String)) return null;
				if (!(params.get(1) instanceof List)) return null;
				String s = (String)params.get(0);
				for (Object o:((List)params.get(1))) {
					if (o instanceof String) {
						if (s.equalsIgnoreCase((String)o)) {
							return true;
						}
					}
				}
				return false;
			}
		});
		// Counts User2Group links that join the named user to the named group; any count above
		// zero means membership.
		Functors.put("ingroup", new CondFunctor(CondFunctor.TYPE_BOOL) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 2) return null;
				if (!(params.get(0) instanceof String)) return null;
				if (!(params.get(1) instanceof String)) return null;
				Long bd = (Long)em.createQuery("select count(u) from User2Group u2g, User u, Group g "+
	 									 " where u.name = ?1 "+
	 									 " and g.name = ?2"+
	 									 " and u.oid = u2g.leftOid and g.oid = u2g.rightOid").
						 setParameter(1, (String)params.get(0)).
						 setParameter(2, (String)params.get(1)).
						 getSingleResult();
		
				return bd.intValue() >0 ;
			}
		});
		Functors.put("inrole", new CondFunctor(CondFunctor.TYPE_BOOL) {

			@Override
			public Object execute(List params) {
				return null;
			}});
		// String.matches needs the whole first argument to match the regex, not just part of it.
		Functors.put("matches", new CondFunctor(CondFunctor.TYPE_BOOL) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 2) return null;
				if (!(params.get(0) instanceof String)) return null;
				if (!(params.get(1) instanceof String)) return null;
				return ((String)params.get(0)).matches((String)params.get(1));
			}
		});
		// The pattern is compiled on each call, with case-insensitive matching.
		Functors.put("cmatches", new CondFunctor(CondFunctor.TYPE_BOOL) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 2) return null;
				if (!(params.get(0) instanceof String)) return null;
				if (!(params.get(1) instanceof String)) return null;
				return Pattern.compile((String)params.get(1), Pattern.CASE_INSENSITIVE).matcher((String)params.get(0)).matches();
			}
		});
		// The whole string must match: "abc" like "a*" is true, "abc" like "a?c" is true, but
		// "abc" like "b" is false.
		Functors.put("like", new CondFunctor(CondFunctor.TYPE_BOOL) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 2) return null;
				if (!(params.get(0) instanceof String)) return null;
				if (!(params.get(1) instanceof String)) return null;
				String s1 = (String)params.get(0);
				String s2 = (String)params.get(1);
				s2 = wildcardToRegex(s2);
				return s1.matches(s2);
			}
		});
		Functors.put("clike", new CondFunctor(CondFunctor.TYPE_BOOL) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 2) return null;
				if (!(params.get(0) instanceof String)) return null;
				if (!(params.get(1) instanceof String)) return null;
				String s1 = (String)params.get(0);
				String s2 = (String)params.get(1);
				s2 = wildcardToRegex(s2);
				return Pattern.compile(s2, Pattern.CASE_INSENSITIVE).matcher(s1).matches();
			}
		});
		// The second argument is a regex and the third a replacement in which $ and backslash have
		// special meaning, as String.replaceAll defines.
		Functors.put("replace", new CondFunctor(CondFunctor.TYPE_STRING) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 3) return null;
				if (!(params.get(0) instanceof String)) return null;
				if (!(params.get(1) instanceof String)) return null;
				if (!(params.get(2) instanceof String)) return null;
				return ((String)params.get(0)).replaceAll((String)params.get(1), (String)params.get(2));
	 			}
		});
		// Counts UTF-16 code units, so a character outside the BMP counts as 2.
		Functors.put("strlen", new CondFunctor(CondFunctor.TYPE_NUMBER) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() == 0) return null;
				if (!(params.get(0) instanceof String)) return null;
				return ((String)params.get(0)).length();
			}
		});
		Functors.put("strcat", new CondFunctor(CondFunctor.TYPE_STRING) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 2) return null;
				if (!(params.get(0) instanceof String)) return null;
				if (!(params.get(1) instanceof String)) return null;
				return ((String)params.get(0)) + ((String)params.get(1));
			}
		});
		// Uses the first User with that name; returns null when no user is found.
		Functors.put("isfrozen", new CondFunctor(CondFunctor.TYPE_BOOL) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 1) return null;
				if (!(params.get(0) instanceof String)) return null;
					List l = em.createQuery("select obj from User obj where obj.name = ?1").
					 setParameter(1, (String)params.get(0)).
					 getResultList();
					if (l ==null||l.size()<1)return null;
				
					return ((User)l.get(0)).getIsFrozen();
			}
		});
		Functors.put("size", new CondFunctor(CondFunctor.TYPE_NUMBER) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 1) return null;
				if (!(params.get(0) instanceof List)) return null;
				return ((List)params.get(0)).size();
			}
		});
		// The first argument is joined into the JPQL as the entity name; getSingleResult's
		// exceptions are not caught here, so they reach the caller.
		Functors.put("getobjectbyoid", new CondFunctor(CondFunctor.TYPE_NUMBER) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 2) return null;
				if (!(params.get(0) instanceof String)) return null;
				if (!(params.get(1) instanceof String)) return null;
				return em.createQuery("select obj from "+params.get(0).toString()+" obj where obj.oid = ?1").
	 			 setParameter(1, params.get(1)).
	 			 getSingleResult();
			}
		});
		// Reads a named property through Root.get.
		Functors.put("getproperty", new CondFunctor(CondFunctor.TYPE_NUMBER) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 2) return null;
				if (!(params.get(0) instanceof Root)) return null;
				if (!(params.get(1) instanceof String)) return null;
				return ((Root)params.get(0)).get((String)params.get(1));
			}
		});
		// Returns the class's simple name, e.g. "String"; the next functor returns the fully
		// qualified name.
		Functors.put("getclassname", new CondFunctor(CondFunctor.TYPE_STRING) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 1) return null;
				if (params.get(0) == null) return null;
				return params.get(0).getClass().getSimpleName();
			}
		});
		Functors.put("getfullclassname", new CondFunctor(CondFunctor.TYPE_STRING) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 1) return null;
				if (params.get(0) == null) return null;
				return params.get(0).getClass().getName();
			}
		});
		
		// call answers isnull before reaching the map, so this entry mainly supplies the boolean
		// return type to getFunctionReturnType.
		Functors.put("isnull", new CondFunctor(CondFunctor.TYPE_BOOL) {
			@Override
			public Object execute(List params) {
				if (params == null) return null;
				if (params.size() < 1) return null;
				if (params.get(0) == null) return true;
				if (params.get(0) instanceof CondEvaluator.Ignored) return true;
				return false;
			}});
	}
	
}
