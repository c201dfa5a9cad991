// Stands in for the platform's br.com.meldaria.hubclient.HubClientRequest: a request to a service of the vendor's hub.
package br.com.meldaria.hubclient;

import java.util.HashMap;
import java.util.Map;

public class HubClientRequest {
	public enum ContentType {
		JSON
	}

	public enum Methods {
		GET, POST
	}

	private final Map<String, String> headers = new HashMap<String, String>();
	private String service;
	private String app;
	private String appKey;
	private String appSecret;
	private ContentType contentType;
	private Methods method;
	private String stringBody;

	public HubClientRequest() {
	}

	public HubClientRequest(String service, String app) {
		this.service = service;
		this.app = app;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public void setMethod(Methods method) {
		this.method = method;
	}

	public void setStringBody(String stringBody) {
		this.stringBody = stringBody;
	}
}
