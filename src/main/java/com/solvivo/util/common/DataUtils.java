/*
 * Maps XML read with an Android pull parser onto objects by reflection. Each start tag whose name
 * equals a public field of the target class has that field set to the element's text. The bean,
 * list and QueryResult readers share one loop shape and differ only in when a new instance begins
 * (document start or a named root tag) and when it is collected (end of the root tag). Every
 * reader returns null when no tag matched any field and wraps parse failures in
 * SolviVoNetException. All of them close the stream except the LeaveStream variant, and getString
 * instead joins a stream's lines into one string.
 */
package com.solvivo.util.common;

import android.util.Xml;

import com.solvivo.neighbor.base.SolviVoNetException;
import com.solvivo.util.entity.QueryResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class DataUtils {

	/**
	 * Fills one instance created at document start; the root element's own tag is mapped too if a
	 * field shares its name.
	 */
	public static <T> T getBeanByPullXml(InputStream in, Class<T> clazz)
			throws Exception {
		T bean = null;
		int nodecount = 0;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8"); // 使用pull解析器
			int event = parser.getEventType(); // 获取事件类型
			while (event != XmlPullParser.END_DOCUMENT) {
				String tagName = null;
				switch (event) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName(); // 获取标签名
					if (bean != null){
						try {
							// getField sees only public fields, including inherited ones; a tag
							// with no such field throws NoSuchFieldException, which the empty
							// catch swallows, so unknown tags are skipped.
							Field field = bean.getClass().getField(tagName);
							if (field != null) {
								nodecount ++;
								try {
									// nextText returns the element's text and leaves the parser on
									// its END_TAG, so the following next() moves past the element;
									// the tag counts in nodecount even if both set calls fail, for
									// instance on a non-String field.
									field.set(bean, parser.nextText());
								} catch (Exception e1) {
									// Reached when nextText or the set fails, for example on an
									// element holding child tags; the text of the current event is
									// stored instead.
									field.set(bean, parser.getText());
								}
							}
						} catch (Exception e) {
						}
					}
					break;
				// 注意，对于元素的结束标记<employee/>的事件类型是END_TAG
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_DOCUMENT:
					bean = clazz.newInstance();
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SolviVoNetException(e.getMessage(), e);
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A document where no tag matched a field yields null rather than an empty instance, so
		// callers must check for null.
		if (nodecount == 0) bean = null;
		return bean;
	}
	
	/**
	 * Same mapping as the two-argument getBeanByPullXml, but the stream is left open for the
	 * caller to close or reuse.
	 */
	public static <T> T getBeanByPullXmlLeaveStream(InputStream in, Class<T> clazz)
			throws Exception {
		T bean = null;
		int nodecount = 0;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8"); // 使用pull解析器
			int event = parser.getEventType(); // 获取事件类型
			while (event != XmlPullParser.END_DOCUMENT) {
				String tagName = null;
				switch (event) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName(); // 获取标签名
					if (bean != null){
						try {
							Field field = bean.getClass().getField(tagName);
							if (field != null) {
								nodecount ++;
								try {
									field.set(bean, parser.nextText());
								} catch (Exception e1) {
									field.set(bean, parser.getText());
								}
							}
						} catch (Exception e) {
						}
					}
					break;
				// 注意，对于元素的结束标记<employee/>的事件类型是END_TAG
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_DOCUMENT:
					bean = clazz.newInstance();
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SolviVoNetException(e.getMessage(), e);
		}
		if (nodecount == 0) bean = null;
		return bean;
	}
	

	/**
	 * Creates the instance only when a tag equal to root starts, so tags before it are ignored;
	 * each further root tag replaces the instance, leaving the last one to be returned.
	 */
	public static <T> T getBeanByPullXml(InputStream in,String root,
			Class<T> clazz) throws Exception {
		T bean = null;
		int nodecount = 0;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8"); // 使用pull解析器
			int event = parser.getEventType(); // 获取事件类型
			while (event != XmlPullParser.END_DOCUMENT) {
				String tagName = null;
				switch (event) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName(); // 获取标签名
					if (bean != null){
						try {
							Field field = bean.getClass().getField(tagName);
							if (field != null) {
								nodecount ++;
								try {
									field.set(bean, parser.nextText());
								} catch (Exception e) {
									field.set(bean, parser.getText());
								}
							}
						} catch (Exception e) { }
					}
					// Checked after the field mapping, so the root tag that starts an instance is
					// never mapped onto that instance itself.
					if (tagName.equals(root)) bean = clazz.newInstance();
					break;
				// 注意，对于元素的结束标记<employee/>的事件类型是END_TAG
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_DOCUMENT:
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SolviVoNetException(e.getMessage(), e);
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (nodecount == 0) bean = null;
		return bean;
	}
	
	/**
	 * Collects one instance per root element: a root start tag opens a fresh bean, later tags fill
	 * it, and the root's end tag appends it to the list created at document start.
	 */
	public static <T> ArrayList<T> getListByPullXml(InputStream inputStream,String root,
			Class<T> clazz) throws Exception {
		ArrayList<T> list = null;
		T bean = null;
		int nodecount = 0;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8"); // 使用pull解析器
			int event = parser.getEventType(); // 获取事件类型
			while (event != XmlPullParser.END_DOCUMENT) {
				String tagName = null;
				switch (event) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName(); // 获取标签名
					if (bean != null){
						try {
							Field field = bean.getClass().getField(tagName);
							if (field != null) {
								nodecount ++;
								try {
									field.set(bean, parser.nextText());
								} catch (Exception e) {
									field.set(bean, parser.getText());
								}
							}
						} catch (Exception e) { }
					}
					if (tagName.equals(root)) bean = clazz.newInstance();
					break;
				// 注意，对于元素的结束标记<employee/>的事件类型是END_TAG
				case XmlPullParser.END_TAG:
					// The root end tag is matched ignoring case; leaf tags mapped through nextText
					// had their END_TAG consumed there, so only unmapped end tags and the root's
					// reach this case.
					if(root.equalsIgnoreCase(parser.getName()) && bean != null) {
						list.add(bean);
						bean = null;
					}
					break;
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<T>();
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SolviVoNetException(e.getMessage(), e);
		}finally{
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// nodecount counts mapped fields across all items, so a document whose root elements had
		// no matching children returns null, not an empty list.
		if (nodecount == 0) list = null;
		return list;
		
	}

	/**
	 * Like getListByPullXml, but tags may also set public fields of the QueryResult itself, whose
	 * list is the same ArrayList the beans are appended to.
	 */
	public static <T> QueryResult<T> getQueryResultByPullXml(InputStream inputStream,String root,
			Class<T> clazz) throws Exception {
		QueryResult<T> queryResult = null;
		ArrayList<T> list = null;
		T bean = null;
		int nodecount = 0;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8"); // 使用pull解析器
			int event = parser.getEventType(); // 获取事件类型
			while (event != XmlPullParser.END_DOCUMENT) {
				String tagName = null;
				switch (event) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName(); // 获取标签名
					Field field = null;
					String text = null;
					try {
						field = queryResult.getClass().getField(tagName);
						if (field != null) {
							nodecount ++;
							// The text is kept in text because nextText has already advanced past
							// the element and could not be read again for the bean.
							field.set(queryResult, text = parser.nextText());
						}
					} catch (Exception e) { }
					if (bean != null){
						try {
							field = bean.getClass().getField(tagName);
							if (field != null) {
								nodecount ++;
								try {
									// Reuses the text read for QueryResult when both have a field
									// of this name; such a tag adds two to nodecount.
									field.set(bean, text != null ? text : parser.nextText());
								} catch (Exception e) {
									field.set(bean, parser.getText());
								}
							}
						} catch (Exception e) { }
					}
					if (tagName.equals(root)) bean = clazz.newInstance();
					break;
				// 注意，对于元素的结束标记<employee/>的事件类型是END_TAG
				case XmlPullParser.END_TAG:
					if(root.equalsIgnoreCase(parser.getName()) && bean != null) {
						list.add(bean);
						bean = null;
					}
					break;
				case XmlPullParser.START_DOCUMENT:
					queryResult = new QueryResult<T>();
					list = new ArrayList<T>();
					// Linking the list now means beans appended later appear in the returned
					// result without a final copy.
					queryResult.setList(list);
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SolviVoNetException(e.getMessage(), e);
		}finally{
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (nodecount == 0) queryResult = null;
		return queryResult;
		
	}
	
	/**
	 * readLine drops line terminators, so lines are joined with nothing between them; bytes decode
	 * with the platform default charset, and the stream is closed only if reading finishes without
	 * an exception.
	 */
	public static String getString(InputStream is) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String str = null;
		StringBuffer s = new StringBuffer("");

		while ((str = in.readLine()) != null) {
			s.append(str);
		}
		is.close();
		return s.toString();
	}
}
