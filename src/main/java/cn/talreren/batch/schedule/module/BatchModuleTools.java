/*
 * Joins a task's initial parameters into one "@"-separated string and splits such a string back
 * into an array.
 */
package cn.talreren.batch.schedule.module;

import cn.talreren.batch.exceptions.LoBatchException;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class BatchModuleTools {

	public static final  String PARAM_SEPERATOR = "@";
	
	/**
	 * 对象可以为String,up to you,采用 @ 分割单个的任务初始化的参数
	 * @param objs
	 * @return
	 */
	public static String genParameterStr(Object[] objs) throws LoBatchException{
		if(objs == null){
			throw new LoBatchException("参数不能为null");
		}
		
		// 对数组进行过滤
		final Iterable<Object> st = Iterables.filter(Arrays.asList(objs), new Predicate<Object>() {
			@Override
			public boolean apply(Object input) {
				if (input == null) {
					return false;
				}
				if (input instanceof String && ((String) input).length() == 0) {
					return false;
				}

				return true;
			}
		});
		
		 StringBuilder sb = new StringBuilder();
		for (Object obj : st) {
			 sb.append(JSON.toJSON(obj));
			 // Each kept value gets a trailing separator, so 5 and 7 become "5@7@".
			 sb.append(PARAM_SEPERATOR);
		}
		
		return sb.toString();
	}
	
	public static String []  parseParams(String str){
		// StringUtils.split treats adjacent separators as one and drops empty tokens, so "5@7@"
		// splits to ["5", "7"]; a null string makes split return null, which is replaced by an
		// empty array.
		String[]  arr = StringUtils.split(str, PARAM_SEPERATOR);
		if(arr == null){
			return new String[0];
		}
		return arr;
	}

}
