/*
 * Base type for functions callable from conditions: each subclass fixes a return-type code in its
 * constructor and computes its result in execute from an argument list. Two code sets are
 * declared: the RETURNTYPE_ values from 0 to 6 and the TYPE_ values from -1 to 8.
 */
package edu.bratato.platform.dao.modeler.impl.condition;

import java.util.List;

/**
 * 
 *
 * 条件函数接口
 *
 *
 */
public abstract class CondFunctor {
	public static int RETURNTYPE_VOID=0x00;
	public static int RETURNTYPE_BOOLEAN=0x01;	
	public static int RETURNTYPE_INTEGER=0x02;
	public static int RETURNTYPE_STRING=0x03;	
	public static int RETURNTYPE_DOUBLE=0x04;
	public static int RETURNTYPE_DATE=0x05;	
	public static int RETURNTYPE_LIST=0x06;
	
	public static final int TYPE_VOID = -1;
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_BOOL = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_FLOAT = 4;
	public static final int TYPE_DATE = 5;
	public static final int TYPE_NUMBER_OR_STRING = 6;
	public static final int TYPE_NUMBER = 7;
	public static final int TYPE_LIST = 8;
	
	/**
	 * Holds whatever code the constructor was given; nothing here checks it against either set.
	 */
	public int returnType;
	
	public CondFunctor(int type) {
		returnType = type;
	}
	
	public int getReturnType() {
		return returnType;
	}
	
	public abstract Object execute(List list);
}
