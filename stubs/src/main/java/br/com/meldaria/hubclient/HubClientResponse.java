// Stands in for the platform's br.com.meldaria.hubclient.HubClientResponse: the hub's answer, its code and body.
package br.com.meldaria.hubclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HubClientResponse {
	private Integer responseCode = 0;
	private String stringBody = "";

	public Integer getResponseCode() {
		return responseCode;
	}

	public String getStringBody() {
		return stringBody;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(stringBody.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
}
