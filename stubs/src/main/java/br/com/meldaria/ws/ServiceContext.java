// Stands in for the platform's br.com.meldaria.ws.ServiceContext: a service call's request and response bodies (XML or JSON) and its user.
package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

public class ServiceContext {
	private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<ServiceContext>();

	private final HttpServletRequest httpRequest;
	private Element requestBody;
	private Element bodyElement;
	private JsonObject jsonRequestBody;
	private JsonObject jsonResponse;
	private AuthenticationInfo autentication;

	public ServiceContext(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	public static ServiceContext getCurrent() {
		return CURRENT.get();
	}

	public void makeCurrent() {
		CURRENT.set(this);
	}

	public void unregistry() {
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(Element requestBody) {
		this.requestBody = requestBody;
	}

	/** The response body, created empty on first use. */
	public Element getBodyElement() {
		if (bodyElement == null) {
			bodyElement = new Element("responseBody");
		}
		return bodyElement;
	}

	public JsonObject getJsonRequestBody() {
		return jsonRequestBody;
	}

	public void setJsonRequestBody(JsonObject jsonRequestBody) {
		this.jsonRequestBody = jsonRequestBody;
	}

	public JsonObject getJsonResponse() {
		return jsonResponse;
	}

	public void setJsonResponse(JsonObject jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public AuthenticationInfo getAutentication() {
		return autentication;
	}

	public void setAutentication(AuthenticationInfo autentication) {
		this.autentication = autentication;
	}

	/** An event for the client, sent with the response body as {@code <clientEvent type="..">} holding the event's element. */
	public void addClientEvent(String type, org.jdom.Element event) {
		org.jdom.Element clientEvent = new org.jdom.Element("clientEvent").setAttribute("type", type);
		getBodyElement().addContent(event == null ? clientEvent : clientEvent.addContent(event));
	}

	/** The folder for the call's temporary files: the system's. */
	public java.io.File getTempFolder() {
		return new java.io.File(System.getProperty("java.io.tmpdir"));
	}

	private static final java.util.Map<String, Object> SERVLET_ATTRIBUTES = new java.util.concurrent.ConcurrentHashMap<String, Object>();

	/** The web application's context: its attributes live as long as the program; real paths are the working directory's. */
	public javax.servlet.ServletContext getServletContext() {
		return (javax.servlet.ServletContext) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { javax.servlet.ServletContext.class },
				new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
						if ("getAttribute".equals(m.getName())) {
							return SERVLET_ATTRIBUTES.get(args[0]);
						} else if ("setAttribute".equals(m.getName())) {
							// A null value throws NullPointerException from this map, where a
							// servlet context takes setAttribute with null as removeAttribute.
							// getAttributeNames gives null here, not an enumeration.
							SERVLET_ATTRIBUTES.put((String) args[0], args[1]);
						} else if ("removeAttribute".equals(m.getName())) {
							SERVLET_ATTRIBUTES.remove(args[0]);
						} else if ("getRealPath".equals(m.getName())) {
							return new java.io.File(System.getProperty("user.dir"), String.valueOf(args[0])).getPath();
						}
						return null;
					}
				});
	}

	private final java.util.Map<String, Object> attributes = new java.util.HashMap<String, Object>();

	/** Whether the client asked to be told of the event: the host's client asks for none. */
	public boolean clientEventIsRegistered(String type) {
		return false;
	}

	/** Takes the client events out of the response body. */
	public void removeAllClientEvent() {
		getBodyElement().removeChildren("clientEvent");
	}

	/** Starts the response over, as before a transaction is redone. */
	public void reset() {
		bodyElement = null;
		jsonResponse = null;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	private int status = 1;
	private String statusMessage;

	/** The call's status for the screen (1 ok, 2 warning in statusMessage). */
	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	private byte[] responseData;

	/** A binary answer (a PDF, a file) that the service gives instead of the body. */
	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}

	public byte[] getResponseData() {
		return responseData;
	}
}
