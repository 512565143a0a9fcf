/*
 * Parses a data binding, given either as a URI string or as a three-element list, into scheme,
 * data source name, device path, time series and data type. The constructor does all the parsing.
 * String input goes through splitQuery to read the query parameters, while list input fills the
 * fields by position and uses the fixed scheme iotdb. toString writes the fields back out in URI
 * form.
 */
package edu.bratato.platform.service.omf.bo;

import edu.bratato.platform.exception.PlatformException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BindInfo {
	private String scheme;
	private String dataSourceName;
	private String devicePath;
	private String timeSeries;
	private String dataType;

	/**
	 * Accepts only a String or a java.util.ArrayList; any other type, including other List
	 * classes, is rejected with PlatformException.
	 */
	public BindInfo(Object bindInfoObj) {
		if (bindInfoObj instanceof String) {
			String bindInfoStr = (String) bindInfoObj;
			URI bindInfo;
			try {
				bindInfo = new URI(bindInfoStr);
			} catch (URISyntaxException e) {
				throw new PlatformException(String.format("绑定信息不符合URI格式：%s", bindInfoStr));
			}
			// A string such as "ds1/x" parses as a URI but has no scheme, so it is rejected here
			// as well.
			if (bindInfo.getScheme() == null) {
				throw new PlatformException(String.format("绑定信息不符合URI格式：%s", bindInfoStr));
			}
			this.scheme = bindInfo.getScheme().toLowerCase();
			this.dataSourceName = bindInfo.getAuthority();
			// Keys are matched exactly and in lowercase, so "devicePath=..." is not read; when a
			// key repeats, only its first value is kept.
			Map<String, List<String>> queryMap = this.splitQuery(bindInfo);
			this.devicePath = queryMap.get("devicepath") != null && queryMap.get("devicepath")
					.size() > 0 ? queryMap.get("devicepath").get(0) : null;
			this.timeSeries = queryMap.get("timeseries") != null && queryMap.get("timeseries")
					.size() > 0 ? queryMap.get("timeseries").get(0) : null;
			this.dataType = queryMap.get("datatype") != null && queryMap.get("datatype")
					.size() > 0 && queryMap.get("datatype").get(0) != null ? queryMap.get("datatype").get(0).toLowerCase() : null;
		} else if (bindInfoObj instanceof ArrayList) {
			ArrayList<String> bindInfoList = (ArrayList) bindInfoObj;
			// The list must hold exactly the data source, device path and time series, in that
			// order; dataType stays null.
			if (bindInfoList.size() != 3) {
				throw new PlatformException(String.format("绑定信息不完整：%s", bindInfoList));
			}
			this.scheme = "iotdb";
			this.dataSourceName = bindInfoList.get(0);
			this.devicePath = bindInfoList.get(1);
			this.timeSeries = bindInfoList.get(2);
			this.dataType = null;
		} else {
			throw new PlatformException(String.format("绑定信息有误：%s", bindInfoObj.toString()));
		}
	}

	@Override
	public String toString() {
		return String.format("%s://%s?devicepath=%s&timeseries=%s&datatype=%s",
				this.scheme, this.dataSourceName, this.devicePath, this.timeSeries, this.dataType);
	}

	/**
	 * Splits the query on & into keys, each with a list of values in the order they appear;
	 * "a=1&a=2" gives a -> [1, 2], and a pair with nothing after =, or no = at all, adds a null
	 * value.
	 */
	private Map<String, List<String>> splitQuery(URI bindInfo) {
		Map<String, List<String>> query_pairs = new LinkedHashMap<>();
		// 没有查询参数时返回空映射
		if (bindInfo.getQuery() == null) {
			return query_pairs;
		}
		String[] pairs = bindInfo.getQuery().split("&");
		try {
			for (String pair : pairs) {
				int idx = pair.indexOf("=");
				// If = is missing or is the first character, the whole pair is kept as the key
				// without decoding.
				String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx),"UTF-8") : pair;
				if (!query_pairs.containsKey(key)) {
					query_pairs.put(key, new LinkedList<>());
				}
				String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1),"UTF-8") : null;
				query_pairs.get(key).add(value);
			}
		} catch (UnsupportedEncodingException e) {
			throw new PlatformException(String.format("绑定信息字符串不符合URI格式，字符串内容：%s", bindInfo.toString()));
		}
		return query_pairs;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getTimeSeries() {
		return timeSeries;
	}

	public void setTimeSeries(String timeSeries) {
		this.timeSeries = timeSeries;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
