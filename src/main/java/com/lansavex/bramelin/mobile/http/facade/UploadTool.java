/*
 * Sends one multipart/form-data POST carrying text fields, files and headers, and returns the
 * status code and body text. The constructor fixes the target address, timeouts and user agent.
 * putParams, putHeaderParams and putFormFiles then supply the parts. post() assembles them into a
 * UTF-8 browser-compatible multipart entity, executes it, and in every case shuts the client's
 * connections down afterwards, so each instance serves a single post call. An IOException comes
 * back as a ResponseBody with code 504 rather than being thrown.
 */
package com.lansavex.bramelin.mobile.http.facade;

import android.text.TextUtils;

import com.lansavex.bramelin.mobile.AppResultCodes;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.lansavex.bramelin.mobile.http.core.ContentBody;
import com.lansavex.bramelin.mobile.http.core.FileBody;
import com.lansavex.bramelin.mobile.http.core.HttpMultipartMode;
import com.lansavex.bramelin.mobile.http.core.MultipartEntity;
import com.lansavex.bramelin.mobile.http.core.StringBody;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * http上传文件工具类
 * 
 */
public class UploadTool {

	/**
	 * 表单事项的公共键值对集合，
	 */
	private Map<String, String> params = null;
    /**
     * Request headers applied in post(); each entry replaces any header of the same name on the
     * request.
     */
    private Map<String, String> headerParams = null;
	/**
	 * 表单事项的文件键值对集合，根据key来定义参数，val是要上传的文件
	 */
	private List<FormFile> formFieldList = null;
	/**
	 * 访问服务器
	 */
	private  HttpClient httpClient = null;
	
	public static final int SEND_DATA_ERROR = -100;
	
	/**
	 * The single request built in the constructor; post() sets its headers and entity just before
	 * executing it.
	 */
	private HttpPost post = null;
	
	public UploadTool(String url,String userAgent) {
		this.httpClient = new DefaultHttpClient();
		this.params = new HashMap<String, String>();
        this.headerParams= new HashMap<String, String>();
		formFieldList = new ArrayList<FormFile>();
		// The given url goes through ServerAddress.url before being used as the request target.
		post = new HttpPost(ServerAddress.url(url));
		HttpParams http = new BasicHttpParams();
		//设定连接超时与传输超时
		HttpConnectionParams.setConnectionTimeout(http, 15 * 1000);
		// Connect and read timeouts are both 15000 ms; a stalled connect or read raises an
		// IOException, which post() turns into a 504 response.
		HttpConnectionParams.setSoTimeout(http, 15 * 1000);
		HttpClientParams.setRedirecting(http, true);
		HttpProtocolParams.setUserAgent(http, userAgent);
		http.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// The settings are attached to this request object, not to the client.
		post.setParams(http);
	}
	/**
	 * 表单参数
	 */
    public void putParams(Map<String, String> params) {
    	// Replaces the field map by reference, dropping the empty map made in the constructor;
    	// null means no text parts are sent.
    	this.params = params;
    }

    /**
     * Replaces the header map by reference; null means post() sets no extra headers.
     */
    public void putHeaderParams(Map<String, String> headerParams){
        this.headerParams = headerParams;
    }

	/**
	 * Rebuilds the file list from a map of form field name to file path. Null sets the list to
	 * null, so no file parts are sent. Otherwise the old list is cleared and each path becomes a
	 * FormFile named after the path's last segment; e.g. {"avatar": "/sdcard/a.jpg"} gives field
	 * "avatar" with file name a.jpg.
	 */
	public void putFormFiles(Map<String, String> files) {
		if (files == null) {
			formFieldList = null;
		} else {
			if (formFieldList == null) formFieldList = new ArrayList<FormFile>();
			else formFieldList.clear();
			for (String key : files.keySet()) {
				String value = files.get(key);
				// Null or empty paths are skipped without any error.
				if (TextUtils.isEmpty(value)) continue;
                File f = new File(value);
				if(f!=null){
					FormFile formFile = new FormFile(f.getName(), f, key);
					formFieldList.add(formFile);
				}
			}
		}
	}
	
	public  ResponseBody post() {
		try {
            // Browser-compatible mode lets part headings use the UTF-8 charset instead of strict
            // 7-bit ASCII.
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
            if(params != null){
            	for (String key : params.keySet()) {
                    String str = params.get(key);
            		// Null or empty values are dropped, so the server never receives a field with
            		// an empty string.
            		if(TextUtils.isEmpty(str)) continue;
                    ContentBody c = new StringBody(str);
                    reqEntity.addPart(key, c);
            	}
         	}
            if(formFieldList != null){
            	for (FormFile key : formFieldList) {
                    // The part's content type is FormFile's contentType, which stays image/jpeg
                    // unless changed on the FormFile, because its constructor never sets it.
                    ContentBody body = new FileBody(key.file, key.contentType);
                    reqEntity.addPart(key.parameterName, body);
                }
            }
            if (headerParams != null) {
                for (String key : headerParams.keySet()) {
                    // setHeader replaces an existing header of the same name instead of adding a
                    // second one.
                    post.setHeader(key, headerParams.get(key));
                }
            }
            post.setEntity(reqEntity);
            HttpResponse response = httpClient.execute(post);
            // The whole response body is read into a string; a non-2xx status is still returned as
            // an ordinary ResponseBody.
            return new ResponseBody(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
		} catch (IOException e) {
			AppResultCodes.logError("http connect error:", e);
			// Every IOException, not only timeouts, maps to 504 with the fixed text
			// request-time-out; other exceptions propagate after the finally block.
			return new ResponseBody(HttpStatus.SC_GATEWAY_TIMEOUT,"request-time-out");
		}finally{
			// Runs on success and failure alike, so a second post() on this instance would run
			// against a shut-down connection manager.
			endSend();
		}
	}	

	/**
	 * 发送完毕后关闭连接
	 */
	public void endSend(){
		if(httpClient != null){
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 结果集
	 */
	public class ResponseBody implements Serializable{
		private static final long serialVersionUID = 4587967945345898967L;
		/**
		 * Starts as 200, which only the no-argument constructor leaves unchanged.
		 */
		public int responseCode = HttpStatus.SC_OK;
		public String responseMsg = null;
		public String[] sendFailedFileNames = null;
		public ResponseBody(){
		}
		public ResponseBody(int code,String response){
			this.responseCode = code;
			this.responseMsg = response;
		}
		public ResponseBody(int code,String[] sendFailedFileNames){
			this.responseCode = code;
			this.sendFailedFileNames = sendFailedFileNames;
		}
		@Override
		public String toString() {
			return "ResponseBody [responseCode=" + responseCode
					+ ", responseMsg=" + responseMsg
					+ ", sendFailedFileNames="
					+ Arrays.toString(sendFailedFileNames) + "]";
		}
	}
	/**
	 * 上传文件的bean
	 */
	public class FormFile {

	    /* 上传文件的名称*/
	    public String fileName;
	    /* 表单字段名称*/
	    public String parameterName = "file";
	    /* 内容类型 */
	    public String contentType = "image/jpeg";
	    /* 上传的文件 */
	    public File file;

	    /**
	     * 
	     * @param filname
	     *            文件名称
	     * @param file
	     *            上传的文件
	     * @param fieldname
	     *            表单字段名称
	     */
	    public FormFile(String filname, File file, String fieldname) {
	        this.fileName = filname;
	        this.parameterName = fieldname;
	        this.file = file;
	    }
	}
}
