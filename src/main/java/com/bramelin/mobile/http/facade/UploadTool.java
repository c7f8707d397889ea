/*
 * Builds and sends one multipart/form-data POST. The constructor sets the target URL, timeouts and
 * user agent, and the put methods set text fields, headers and files. post() packs these into a
 * UTF-8 multipart entity, sends it and wraps the status code and response body in a ResponseBody.
 * The client's connection manager is shut down in post()'s finally block whether the request
 * succeeded or failed, so each instance serves one send.
 */
package com.bramelin.mobile.http.facade;

import android.text.TextUtils;

import com.bramelin.mobile.AppLogger;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * the util of send HTTP Request
 */
@SuppressWarnings("deprecation")
public class UploadTool {
	

	/**
	 * Text form fields; entries whose value is null or empty are dropped when post() builds the
	 * entity.
	 */
	private Map<String, String> params = null;//参数 
	private Map<String, String> headerParams = null;//请求头参数
	/**
	 * Files to send; null means post() adds no file parts at all.
	 */
	private List<FormFile> formFieldList = null;// form field for sending
	
	private HttpClient httpClient = null;
	private HttpPost post = null;
	
	public static final int SEND_DATA_ERROR = -100;

	
	/**
	 * Constructor
	 * 
	 * @param urlParam
	 * @param userAgent
	 */
	public UploadTool(String urlParam, String userAgent) {
		httpClient = new DefaultHttpClient();
		
		params = new HashMap<String, String>();
		headerParams = new HashMap<String, String>();
		formFieldList = new ArrayList<FormFile>();
		
		// add the http paramters
		post = new HttpPost(ServerAddress.url(urlParam));
		
		HttpParams p = new BasicHttpParams();
		// Connect and read timeouts are both 30000 ms; when either runs out, post() gets an
		// IOException and reports it as a 504.
		HttpConnectionParams.setConnectionTimeout(p, 30000); // 连接超时
		HttpConnectionParams.setSoTimeout(p, 30000); // 读取超时
		HttpClientParams.setRedirecting(p, true);
		HttpProtocolParams.setUserAgent(p, userAgent);
		p.setParameter(HttpProtocolParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		post.setParams(p);
	}
	
	/**
	 * Replaces the whole map rather than merging into it; passing null sends no text fields.
	 */
	public void putParams(Map<String, String> params) {
		this.params = params;		
	}

	/**
	 * Replaces the header map the same way; the headers are copied onto the shared HttpPost only
	 * inside post().
	 */
	public void putHeaderParams(Map<String, String> params) {
		this.headerParams = params;		
	}
	
	/**
	 * set the ready-sending file for this request
	 * 
	 * @param files
	 */
	public void putFormFiles(Map<String ,String> files){
		//if no file to upload, set the field to NULL<NOT new ArrayList<FormFile>()> 
		if ( null == files ) {
			// Null rather than an empty list, so that post() skips file parts altogether.
			formFieldList = null;
		} else {
			if (null == formFieldList) {
				formFieldList = new ArrayList<FormFile>();
			} else {
				// Clearing the list means a second call replaces the earlier files rather than
				// adding to them.
				formFieldList.clear();
			}
			
			// Each key becomes the form parameter name and each value is a file path; {"photo":
			// "/sdcard/a.jpg"} yields part "photo" with file name "a.jpg". Null or empty paths are
			// skipped, and whether the file exists is not checked here.
			for (String key : files.keySet()) {
				String value = files.get(key);
				if (TextUtils.isEmpty(value)) {
					continue;
				} 
				File file = new File(value);
				if (null != file) {
					FormFile f = new FormFile(file.getName(), file, key);
					formFieldList.add(f);
				}
			}
		}
	}
	
	/*
	 * send http request to server and wait response
	 */
	public ResponseBody post(){

		try {
			//构造时指定UTF-8编码，避免中文参数乱码
			MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));

			// Parts follow HashMap iteration order, not the order in which entries were added.
			if (null != params) {
				for (String key : params.keySet()) {
					String value = params.get(key);
					if (!TextUtils.isEmpty(value)) {
						ContentBody body = new StringBody(value);
						mpe.addPart(key, body);
					}
				}
			}
			
			if(null != formFieldList){
				for(FormFile formFile : formFieldList) {
					// FormFile's constructor never sets contentType, so each file part is sent
					// with the default image/jpeg.
					ContentBody body = new FileBody(formFile.file, formFile.contentType);
					mpe.addPart(formFile.parameterName, body);
				}
			}
			
			if (null != headerParams) {
				for (String key : headerParams.keySet()) {
					post.setHeader(key, headerParams.get(key));
				}
			}
			
			post.setEntity(mpe);
		
			// Blocks until the server answers; the whole body is read into a String before the
			// finally block shuts down the connection manager.
			HttpResponse response = httpClient.execute(post);
			return new ResponseBody(response.getStatusLine().getStatusCode(), 
					EntityUtils.toString(response.getEntity()));
			
		} catch (IOException e) {
			AppLogger.error("http connect error:",e);
			// Any IOException, not only a timeout, is returned as status 504 with a fixed message
			// instead of being thrown.
			return new ResponseBody(HttpStatus.SC_GATEWAY_TIMEOUT,"request-time-out");
		} finally {
			endSend();
		}
	}

	/**
	 * shutdown the connection manager of the http client
	 */
	public void endSend(){
		if ( httpClient != null ) {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * responseCode starts at 200; post() fills the code and message, while sendFailedFileNames is
	 * set only through the array constructor.
	 */
	public class ResponseBody  implements Serializable {

		private static final long serialVersionUID = 4587967945345898967L;
		
		public int responseCode = HttpStatus.SC_OK;
		public String responseMsg = null;
		public String[] sendFailedFileNames = null;

		public ResponseBody(int code,String[] sendFailedFiles){
			this.responseCode = code;
			this.sendFailedFileNames = sendFailedFiles;
		}

		public ResponseBody(int responseCodeParam,String responseBodyStr){
			this.responseCode = responseCodeParam;
			this.responseMsg = responseBodyStr;
		}
		
		public ResponseBody(){}
		
		@Override
		public String toString() {
			return "ResponseBody [responseCode=" + responseCode
					+ ", responseMsg=" + responseMsg + ", sendFailedFileNames="
					+ Arrays.toString(sendFailedFileNames) + "]";
		}
	}


	
	/**
	 * to contain the form file info for multiple file uploading
	 */
	public class FormFile {
        /** 
         * upload file name
         */
        public String fileName;
        /** 
         * MIME type of the file
         */
        public String contentType = "image/jpeg";
        /** 
         * file object for sending
         */
        public File file;
        /**
         * form parameter name of the file
         */
        public String parameterName = "file";
        
        /**
         * fileName is stored, but post() builds the file part from file and contentType only.
         */
        public FormFile(String fileName, File file, String parameterName) {
			this.fileName = fileName;
			this.parameterName = parameterName;
            this.file = file;
        }
    }
}
