/*
 * A process-wide static map from condition text to its parsed node stream, shared by every caller.
 * Capacity is a soft threshold: reaching it raises the limit instead of refusing or evicting
 * entries.
 */
package edu.bratato.platform.dao.modeler.impl.condition;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.tree.CommonTreeNodeStream;

/**
 * 按条件表达式缓存解析后的语法树节点流
 */
public class ConditionCache {

	/**
	 * Also used as the HashMap's initial size when the class loads.
	 */
	static int capacity=2000;
	static Map<String, CommonTreeNodeStream> mapCondition = new HashMap<String, CommonTreeNodeStream>(capacity);

	public static CommonTreeNodeStream getTreeNodeStreamByName(String string) {
		CommonTreeNodeStream ns= mapCondition.get(string);
		return ns;
		
	}
	
	public static void addCacheByName(String string,CommonTreeNodeStream ns){
		if(!isFull())
			mapCondition.put(string, ns);
		else{
			// Once size reaches capacity, the limit grows by 500 and the put is retried. For
			// example, at 2000 entries the limit becomes 2500 and the entry is stored.
			capacity=capacity+500;
			addCacheByName( string,ns);
		}
			
	}
	public static void removeCacheByName(String string){
		mapCondition.remove(string);
		
	}
	
	public static void updateCacheByName(String string,CommonTreeNodeStream ns){
		mapCondition.put(string, ns);
		
	}
	/**
	 * Changes only the threshold that isFull checks, not the map already allocated.
	 */
	public static void setCapacity(int size){
		capacity=size;
	}
	public static boolean isFull(){
		if(mapCondition.size()>=capacity)
			return true;
		return false;
	}
}
