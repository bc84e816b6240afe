/*
 * Every form request goes through request, which posts UTF-8 form data plus the application's
 * verify code to URL_HEAD plus the action and returns the raw response stream. The three getters
 * hand that stream to the matching DataUtils parser, for a single bean, a list or a QueryResult.
 * uploadFile instead sends a file as the raw body and reads a plain-text reply.
 */
package com.solvivo.util.common;

import android.content.Context;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.entity.QueryResult;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 向服务器发送请求，并用DataUtils解析返回的xml
 */
public class NetUtils {
	/**
	 * Set by getInstance from the package versionName; if that lookup fails it keeps its previous
	 * value.
	 */
	public static String version = "";

	/**
	 * An instance method whose only effect is setting the static version.
	 */
	public void getInstance(Context context) {
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// POST表单(UTF-8)到URL_HEAD + action，值为null的参数不发送，另带上验证码
	private static InputStream request(String action, Map<String, String> params) throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Because null values are dropped, callers can put optional parameters in the map
			// without checking them.
			if (entry.getValue() != null) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		// Added after the caller's pairs, so if the caller uses the same key, both pairs are sent.
		pairs.add(new BasicNameValuePair(NeighborConstants.VERIFYCODE, NeighborApplication.getSelf().getVERIFYCODE()));
		HttpPost post = new HttpPost(NetConstants.URL_HEAD + action);
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return HttpClientUtils.getHttpClient().execute(post).getEntity().getContent();
	}

	public static <T> T getBeanByPullXml(String action, Map<String, String> params, Class<T> clazz) throws Exception {
		return DataUtils.getBeanByPullXml(request(action, params), clazz);
	}

	public static <T> ArrayList<T> getListByPullXml(String action, Map<String, String> params, String root,
			Class<T> clazz) throws Exception {
		return DataUtils.getListByPullXml(request(action, params), root, clazz);
	}

	public static <T> QueryResult<T> getQueryResultByPullXml(String action, Map<String, String> params, String root,
			Class<T> clazz) throws Exception {
		return DataUtils.getQueryResultByPullXml(request(action, params), root, clazz);
	}

	/**
	 * 上传图片：文件内容作为请求体POST到URL_HEAD + "upload.do?filename=文件名"，服务器返回图片的URL(纯文本)
	 */
	public static String uploadFile(String localPath) throws Exception {
		File file = new File(localPath);
		// The file name is URL-encoded so that spaces or non-ASCII names stay a valid query value.
		HttpPost post = new HttpPost(NetConstants.URL_HEAD + "upload.do?filename="
				+ URLEncoder.encode(file.getName(), "UTF-8"));
		post.setEntity(new FileEntity(file, "application/octet-stream"));
		// trim strips any whitespace or newline around the returned URL.
		return EntityUtils.toString(HttpClientUtils.getHttpClient().execute(post).getEntity(), "UTF-8").trim();
	}
}
