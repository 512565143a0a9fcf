/*
 * Evaluates a condition expression string against a map of values and an optional Environment, and
 * returns the Boolean the tree evaluator produces. Parsed trees are kept in ConditionCache, keyed
 * by the exact expression text, so lexing and parsing happen only on a cache miss. Later calls
 * reuse the cached node stream after rewinding it.
 */
package edu.bratato.platform.dao.modeler.impl.condition;

import edu.bratato.platform.service.org.bo.Environment;

import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

/**
 * 
 *
 * 条件执行主类
 *
 *
 */
public class CondExecutor{
	
	
	public CondExecutor(){
	}
	
	public Boolean evaluate(Map<String,Object> obj,Object env,String AuthToken,String className,String ConditionExpression) throws RecognitionException
	{
		CommonTreeNodeStream nodes= ConditionCache.getTreeNodeStreamByName(ConditionExpression);
		
		// Cache miss: lex and parse the text into a tree, wrap it in a node stream that keeps its
		// token stream, and cache it.
		if (nodes == null) {
			CondNew2Lexer lex = new CondNew2Lexer(new ANTLRStringStream(ConditionExpression));
			CommonTokenStream tokens = new CommonTokenStream(lex);
			CondNew2Parser g = new CondNew2Parser(tokens);
			CondNew2Parser.program_return r = g.program();
			CommonTree t= (CommonTree) r.getTree();
			nodes = new 	CommonTreeNodeStream(t);
			nodes.setTokenStream(tokens);
			ConditionCache.addCacheByName(ConditionExpression,nodes);
		}
		Boolean b=null;
		// The cached stream is one shared object with a read position, so concurrent evaluations
		// of the same expression must take turns.
		synchronized(nodes){
			// Rewinds both the token stream and the node stream, so each run walks the tree from
			// its first node rather than from where the last run stopped.
			nodes.getTokenStream().seek(0);
			nodes.reset();
	
			CondEvaluator evaluator = new CondEvaluator(nodes);
			evaluator.setObj(obj);
			// Any other env value, including null, leaves the evaluator without an environment.
			if(env instanceof Environment)
				evaluator.setEnv((Environment)env);
			b = evaluator.program();
		}
		return b;		
		
	}
}
