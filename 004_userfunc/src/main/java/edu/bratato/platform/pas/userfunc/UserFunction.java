/*
 * Sets the contract for a pluggable computation: a subclass implements runOne, which gets
 * expressions, series of seven point types and a time range, and returns named results.
 */
package edu.bratato.platform.pas.userfunc;

import com.sagittarius.bean.result.BooleanPoint;
import com.sagittarius.bean.result.DoublePoint;
import com.sagittarius.bean.result.FloatPoint;
import com.sagittarius.bean.result.GeoPoint;
import com.sagittarius.bean.result.IntPoint;
import com.sagittarius.bean.result.LongPoint;
import com.sagittarius.bean.result.StringPoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UserFunction {
	
	/**
	 * Starts as an empty HashMap for each instance and is public, so callers and subclasses can
	 * read or fill it.
	 */
	public Map<String,Object>  output=new HashMap<String,Object>();
	
	 /**
	  * Each series argument nests two String-keyed maps above a list of points of one type.
	  */
	 public abstract Map<String,Object> runOne(List<String> expressions,
			Map<String,Map<String,List<FloatPoint>>>floatSeries,
			Map<String,Map<String,List<DoublePoint>>>doubleSeries,
			Map<String,Map<String,List<StringPoint>>>stringSeries,
			Map<String,Map<String,List<IntPoint>>>intSeries,
			Map<String,Map<String,List<LongPoint>>>longSeries,
			Map<String,Map<String,List<BooleanPoint>>>booleanSeries,
			Map<String,Map<String,List<GeoPoint>>>geoSeries,
		    long startTime,long endTime);
}
