/*
 * Reformats stored date strings for printing, and logs and degrades instead of throwing. format
 * infers a parse pattern from the content length, widens the value to a LocalDateTime and renders
 * it with a caller-supplied pattern; on failure it returns the input. findDateContent works from a
 * DateType instead, switches to a shorter type when the content is too short, and uses
 * SimpleDateFormat; on failure it returns an empty string.
 */
package com.zalmevel.teams.print.util.date;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtils implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(DateUtils.class);
	private static final long serialVersionUID = -1782208102958720375L;
	private static final String DATE_CATEGORY_CUSTOMIZED = "customized";

	/**
	 * Field-type marker; when it matches, findDateContent defaults to DateType.c and first tries a
	 * Date.toString-style parse.
	 */
	public static  final String FIXED= "fixed";

	/**
	 * 表字段类型（年）
	 */
	public static final int DATE_YEAR_SIZE = 4;

	/**
	 * 表字段类型（月）
	 */
	public static final int DATE_MONTH_SIZE = 7;

	/**
	 * 表字段类型（日）
	 */
	public static final int DATE_DAY_SIZE = 10;

	/**
	 * 表字段类型（时间）
	 */
	public static final int DATE_MINUTE_SIZE = 16;

	/**
	 * 格式化日期字符串
	 * @param content 原始内容
	 * @param formatter 自定义格式化字符串，参考 java.time.format.DateTimeFormatter#ofPattern(java.lang.String)
	 * @return 返回格式化后的字符串，原字符串为null或者""，输出空字符串，相关异常原样输出
	 */
	public static String format(String content, String formatter) {
		if (content == null || content.trim().isEmpty()){
			return "";
		}
		if (formatter == null || formatter.trim().isEmpty()){
			return content;
		}
		content = content.trim();
		formatter = formatter.trim();
		final DateTimeFormatter fmt;
		try{
			fmt = DateTimeFormatter.ofPattern(formatter);
		}catch (IllegalArgumentException e){
			// A bad pattern is not fatal, and the raw content is printed instead.
			log.error("Weaver Print excel word解析存在非法的格式化字符串{}", formatter, e);
			return content;
		}
		try{
			int contentLength = content.length();
			//时间表达式
			if(contentLength > DATE_DAY_SIZE){
				// Lengths above 10 other than 13 or 16 are parsed with seconds, so a length such
				// as 11 or 17 fails and reaches the catch below.
				String pattern = "yyyy-MM-dd HH:mm:ss";
				if(contentLength == 13){
					pattern = "yyyy-MM-dd HH";
				}else if(contentLength == 16){
					pattern = "yyyy-MM-dd HH:mm";
				}
				final LocalDateTime localDateTime = LocalDateTime.parse(content, DateTimeFormatter.ofPattern(pattern));
				return localDateTime.format(fmt);
			}
			if(contentLength == DATE_DAY_SIZE){
				final LocalDate localDate = LocalDate.parse(content, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
				// Widened to midnight so that patterns with HH or mm still format; a plain
				// LocalDate would reject those fields.
				final LocalDateTime dateTime = localDate.atStartOfDay();
				return dateTime.format(fmt);
			}
			if(contentLength == DATE_MONTH_SIZE){
				final YearMonth ym = YearMonth.parse(content, DateTimeFormatter.ofPattern("yyyy-MM"));
				// Month-only values become the first day at midnight, so a dd field prints 01.
				final LocalDateTime localDateTime = ym.atDay(1).atStartOfDay();
				return localDateTime.format(fmt);
			}
			if(contentLength == DATE_YEAR_SIZE){
				final Year ym = Year.parse(content, DateTimeFormatter.ofPattern("yyyy"));
				final LocalDateTime localDateTime = ym.atDay(1).atStartOfDay();
				return localDateTime.format(fmt);
			}
			// Lengths under 4, and lengths 5, 6, 8 and 9, match no shape and are returned
			// untouched.
			return content;
		}catch (Exception e){
			log.error("日期字符串格式化异常,content:{},formatter:{}", content, formatter, e);
			return content;
		}
	}

	public static String findDateContent(String content, DateType type, String fieldType){
		try {
			if(!StringUtils.isNotEmpty(content)){
				return "";
			}
			if (type == null){
				// Without a type, only fixed fields are formatted, defaulting to yyyy-MM-dd; other
				// fields are returned as stored.
				if(!FIXED.equalsIgnoreCase(fieldType)){
					return content;
				}else{
					type = DateType.c;
				}
			}

			int typeLength = type.getLength();
			String category = type.getCategory();
			if(StringUtils.isEmpty(category)){
				category = DATE_CATEGORY_CUSTOMIZED;
			}

			// Content shorter than the type expects is re-typed by its own length, keeping the
			// category: type h (16) with 7-character content becomes f and prints yyyy年MM月.
			if(typeLength > content.length()){
				type = null;
				if(content.length() == DateUtils.DATE_YEAR_SIZE){
					if(DATE_CATEGORY_CUSTOMIZED.equalsIgnoreCase(category)){
						type = DateType.e;
					}else{
						type = DateType.a;
					}
				}else if(content.length() == DateUtils.DATE_MONTH_SIZE){
					if(DATE_CATEGORY_CUSTOMIZED.equalsIgnoreCase(category)){
						type = DateType.f;
					}else{
						type = DateType.b;
					}
				}else if(content.length() == DateUtils.DATE_DAY_SIZE){
					if(DATE_CATEGORY_CUSTOMIZED.equalsIgnoreCase(category)){
						type = DateType.g;
					}else{
						type = DateType.c;
					}
				}else if(content.length() == DateUtils.DATE_MINUTE_SIZE){
					if(DATE_CATEGORY_CUSTOMIZED.equalsIgnoreCase(category)){
						type = DateType.h;
					}else{
						type = DateType.d;
					}
				}
			}

			// Reached when the content was too short and its length is not 4, 7, 10 or 16.
			if(type == null){
				return "";
			}

			if(!FIXED.equalsIgnoreCase(fieldType)){
				SimpleDateFormat fd = new SimpleDateFormat(type.getConverType());
				SimpleDateFormat ft = new SimpleDateFormat(type.getType());
				// parse(String) stops after the pattern and ignores trailing text, so a
				// 16-character value under type c prints only the date part.
				return ft.format(fd.parse(content));
			}else{
				try{
					// Fixed fields may hold Date.toString() output, so that US-locale form is
					// tried first; on failure the value is parsed with the type's hyphenated
					// pattern.
					SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
					Date date = sdf.parse(content);
					return new SimpleDateFormat(type.getType()).format(date);
				}catch(Exception ex){
					SimpleDateFormat fd = new SimpleDateFormat(type.getConverType());
					SimpleDateFormat ft = new SimpleDateFormat(type.getType());
					return ft.format(fd.parse(content));
				}
			}
		}catch(Exception e){
			log.error("findDateContent err",e);
			return "";
		}
	}
}
