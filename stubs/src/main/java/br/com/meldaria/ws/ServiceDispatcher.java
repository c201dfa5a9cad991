// Stands in for the platform's service dispatcher, its EJB container, scheduler and CRUD service: the host that starts the program.
package br.com.meldaria.ws;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.ConnectionProvider;
import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.core.EntityStore;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.ejb.SessionContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * {@code java -jar mgecomercial.jar NAME.method [request.xml | request.json]}
 * <ul>
 * <li>NAME an ejb-name of META-INF/ejb-jar.xml: the container creates the ejb-class, calls
 * setSessionContext and ejbCreate, then method(ServiceContext), or method() (a job's
 * onSchedule).</li>
 * <li>NAME the simple name of another class of the program (a scheduled action): method is called
 * with a context made for its one parameter.</li>
 * <li>NAME "CRUD": the CRUD service, with the methods loadRecords, loadRecord, saveRecord and
 * removeRecord. The request's root names the entity and the screen's listener,
 * {@code <crud entity="E" listener="L">}, with {@code <where>} and {@code <param>} children to
 * find, or a {@code <record COL="v"/>} to load, save or remove; {@code <property name="N"
 * value="v"/>} children are the screen's session properties (JapeSession) for the call, and a
 * {@code <metadata>} child of loadRecords the screen's field attributes, which the listener's
 * interceptMetadata sees.</li>
 * </ul>
 * The request file's root element is the request body; a .json file is the JSON body. The
 * service runs in one transaction, committed when it returns and rolled back when it fails or
 * marks it for rollback. The user is the system property mge.user (default 0).
 */
public final class ServiceDispatcher {
	public static final String USER_PROPERTY = "mge.user";

	private ServiceDispatcher() {
	}

	public static void main(String[] args) {
		if (args.length < 1 || args[0].indexOf('.') < 0) {
			System.err.println("Uso: java -jar mgecomercial.jar NOME.metodo [requisicao.xml | requisicao.json]");
			System.exit(2);
		}
		try {
			Object body = args.length > 1 ? readRequest(new File(args[1])) : null;
			ServiceContext ctx = dispatch(args[0], body);
			System.out.println(responseOf(ctx));
			System.exit(0);
		} catch (Throwable e) {
			Throwable cause = rootOf(e);
			System.err.println(cause.getMessage() == null ? cause.toString() : cause.getMessage());
			System.exit(1);
		}
	}

	static Object readRequest(File file) throws Exception {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		if (file.getName().toLowerCase().endsWith(".json")) {
			return JsonParser.parseString(text).getAsJsonObject();
		}
		return XMLUtils.stringToElement(text);
	}

	/** The JSON response when the service set one, else the XML response body. */
	public static String responseOf(ServiceContext ctx) {
		if (ctx.getJsonResponse() != null) {
			return ctx.getJsonResponse().toString();
		}
		return new XMLOutputter(Format.getPrettyFormat()).outputString(ctx.getBodyElement());
	}

	/** The failure's own message: invocation and container wrappers are taken off. */
	public static Throwable rootOf(Throwable e) {
		Throwable t = e;
		while ((t instanceof InvocationTargetException || (t.getMessage() == null && t.getCause() != null)) && t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
	}

	/**
	 * Runs NAME.method with the request body (an org.jdom.Element, a JsonObject or null) and returns
	 * its context, which holds the response.
	 */
	public static ServiceContext dispatch(String target, Object body) throws Throwable {
		int dot = target.lastIndexOf('.');
		String name = target.substring(0, dot);
		String method = target.substring(dot + 1);

		ServiceContext ctx = new ServiceContext(newHttpRequest());
		if (body instanceof Element) {
			ctx.setRequestBody((Element) body);
		} else if (body instanceof JsonObject) {
			ctx.setJsonRequestBody((JsonObject) body);
		} else {
			ctx.setRequestBody(new Element("requestBody"));
		}
		BigDecimal user = new BigDecimal(System.getProperty(USER_PROPERTY, "0"));
		AuthenticationInfo auth = new AuthenticationInfo(user.signum() == 0 ? "SUP" : "USUARIO " + user, user, BigDecimal.ZERO, 0);
		ctx.setAutentication(auth);
		auth.makeCurrent();
		ctx.makeCurrent();

		final boolean[] rollbackOnly = { false };
		boolean ok = false;
		try {
			ConnectionProvider.getConnection();
			if ("CRUD".equals(name)) {
				crud(method, ctx);
			} else {
				String beanClass = ejbClass(name);
				if (beanClass != null) {
					Object bean = Class.forName(beanClass).newInstance();
					invokeIfPresent(bean, "setSessionContext", new Class<?>[] { SessionContext.class }, newSessionContext(rollbackOnly));
					invokeIfPresent(bean, "ejbCreate", new Class<?>[0]);
					callService(bean, method, ctx);
				} else {
					Class<?> type = findClass(name);
					if (type == null) {
						throw new IllegalArgumentException("Serviço não encontrado: " + name);
					}
					callService(type.newInstance(), method, ctx);
				}
			}
			ok = !rollbackOnly[0];
		} finally {
			// Any exception leaves ok false, so even a checked application exception rolls the
			// transaction back. An EJB container commits after such an exception unless the bean
			// marked the transaction for rollback.
			ConnectionProvider.end(ok);
			ctx.unregistry();
			AuthenticationInfo.unregistry();
		}
		return ctx;
	}

	private static void callService(Object target, String methodName, ServiceContext ctx) throws Throwable {
		Method found = null;
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterTypes().length <= 1 && (found == null || m.getParameterTypes().length == 1)) {
				found = m;
			}
		}
		if (found == null && callRemote(target, methodName, ctx)) {
			return;
		}
		if (found == null) {
			throw new IllegalArgumentException("Método não encontrado: " + target.getClass().getSimpleName() + "." + methodName);
		}
		try {
			if (found.getParameterTypes().length == 0) {
				found.invoke(target);
			} else {
				found.invoke(target, argumentFor(found.getParameterTypes()[0], ctx));
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** The service context, or a context made for the parameter's type: neutral where it is an interface. */
	private static Object argumentFor(Class<?> type, ServiceContext ctx) throws Exception {
		if (type.isInstance(ctx)) {
			return ctx;
		}
		if (type.isInterface()) {
			return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					return neutral(m.getReturnType());
				}
			});
		}
		return type.newInstance();
	}

	private static Object neutral(Class<?> type) {
		if (type == boolean.class) {
			return Boolean.FALSE;
		} else if (type == int.class || type == long.class || type == short.class || type == byte.class || type == double.class || type == float.class) {
			return DynamicVOPojo.convert(BigDecimal.ZERO, type == short.class || type == byte.class || type == float.class ? int.class : type);
		} else if (type == char.class) {
			return ' ';
		}
		return null;
	}

	private static void invokeIfPresent(Object target, String name, Class<?>[] types, Object... args) throws Throwable {
		Method m;
		try {
			m = target.getClass().getMethod(name, types);
		} catch (NoSuchMethodException e) {
			return;
		}
		try {
			m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * The SessionContext keeps only the rollback mark. Its other methods give null, false or zero,
	 * so getCallerPrincipal gives null, unlike an EJB container, which always gives the caller's
	 * principal.
	 */
	private static SessionContext newSessionContext(final boolean[] rollbackOnly) {
		return (SessionContext) Proxy.newProxyInstance(SessionContext.class.getClassLoader(), new Class<?>[] { SessionContext.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if ("setRollbackOnly".equals(m.getName())) {
					rollbackOnly[0] = true;
					return null;
				} else if ("getRollbackOnly".equals(m.getName())) {
					return rollbackOnly[0];
				}
				return neutral(m.getReturnType());
			}
		});
	}

	/** A request whose HTTP session keeps its attributes for the call. */
	private static HttpServletRequest newHttpRequest() {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		putUploads(attributes);
		// Only the attribute methods, which use the map, and getId, which always gives "host", do
		// anything. The session's other methods do nothing or give null, false or zero: invalidate
		// keeps the attributes, isNew gives false, and every session shares one id, unlike a
		// servlet container's sessions.
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				String n = m.getName();
				if ("getAttribute".equals(n)) {
					return attributes.get(args[0]);
				} else if ("setAttribute".equals(n)) {
					attributes.put((String) args[0], args[1]);
					return null;
				} else if ("removeAttribute".equals(n)) {
					attributes.remove(args[0]);
					return null;
				} else if ("getAttributeNames".equals(n)) {
					return java.util.Collections.enumeration(attributes.keySet());
				} else if ("getId".equals(n)) {
					return "host";
				}
				return neutral(m.getReturnType());
			}
		});
		// Only getSession answers, with or without its argument, so getSession(false) still gives
		// the session. getParameter, getHeader and the request's other methods give null, false or
		// zero, whatever a servlet request would carry.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if ("getSession".equals(m.getName())) {
							return session;
						}
						return neutral(m.getReturnType());
					}
				});
	}

	// ---- ejb-jar.xml

	private static Map<String, String> ejbClasses;

	static synchronized String ejbClass(String ejbName) throws Exception {
		if (ejbClasses == null) {
			ejbClasses = new HashMap<String, String>();
			InputStream in = ServiceDispatcher.class.getResourceAsStream("/META-INF/ejb-jar.xml");
			if (in != null) {
				try {
					Document doc = new SAXBuilder().build(in);
					collectSessions(doc.getRootElement());
				} finally {
					in.close();
				}
			}
		}
		return ejbClasses.get(ejbName);
	}

	private static void collectSessions(Element element) {
		if ("session".equals(element.getName())) {
			ejbClasses.put(element.getChildTextTrim("ejb-name", element.getNamespace()), element.getChildTextTrim("ejb-class", element.getNamespace()));
			return;
		}
		for (Object child : element.getChildren()) {
			collectSessions((Element) child);
		}
	}

	// ---- classes by simple name

	private static final String PROGRAM_PACKAGE = "br/com/meldaria/mgecomercial/";

	static Class<?> findClass(String simpleName) throws Exception {
		if (simpleName.indexOf('.') > 0) {
			return Class.forName(simpleName);
		}
		String suffix = "/" + simpleName + ".class";
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			String found = null;
			if (file.isDirectory()) {
				found = findIn(file, file, suffix);
			} else if (file.isFile() && entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(file)) {
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String n = e.nextElement().getName();
						if (n.startsWith(PROGRAM_PACKAGE) && n.endsWith(suffix)) {
							found = n;
							break;
						}
					}
				}
			}
			if (found != null) {
				return Class.forName(found.substring(0, found.length() - ".class".length()).replace('/', '.'));
			}
		}
		return null;
	}

	private static String findIn(File root, File dir, String suffix) {
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		for (File f : files) {
			String found = null;
			if (f.isDirectory()) {
				found = findIn(root, f, suffix);
			} else {
				String rel = root.toURI().relativize(f.toURI()).getPath();
				if (rel.startsWith(PROGRAM_PACKAGE) && rel.endsWith(suffix)) {
					found = rel;
				}
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// ---- the CRUD service

	private static void crud(String method, ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle session = JapeSession.open();
		try {
			for (Object p : ctx.getRequestBody().getChildren("property")) {
				JapeSession.putProperty(((Element) p).getAttributeValue("name"), ((Element) p).getAttributeValue("value"));
			}
			crudCall(method, ctx);
		} finally {
			JapeSession.close(session);
		}
	}

	private static void crudCall(String method, ServiceContext ctx) throws Exception {
		Element request = ctx.getRequestBody();
		String entity = XMLUtils.getRequiredAttributeAsString(request, "entity");
		String listenerName = XMLUtils.getAttributeAsString(request, "listener");
		CRUDServiceListenerAdapter listener = listenerName == null ? new CRUDServiceListenerAdapter()
				: (CRUDServiceListenerAdapter) findRequiredClass(listenerName).newInstance();
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		Element records = new Element("records");
		ctx.getBodyElement().addContent(records);

		if ("loadRecords".equals(method)) {
			if (request.getChild("metadata") != null) {
				ctx.getBodyElement().addContent(interceptMetadata(listener, entity, request));
			}
			List<Object> params = new ArrayList<Object>();
			for (Object p : request.getChildren("param")) {
				String text = ((Element) p).getTextTrim();
				params.add(text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : text);
			}
			FinderWrapper finder = new FinderWrapper(entity, request.getChildTextTrim("where"), params.toArray());
			listener.beforeFind(finder);
			Collection<?> result = listener.loadCustomData(finder);
			if (result == null) {
				result = facade.findByDynamicFinderAsVO(finder);
			}
			for (Object vo : result) {
				if (vo instanceof DynamicVO) {
					listener.beforeLoadRecord((DynamicVO) vo);
				}
			}
			listener.afterResult(result);
			for (Object vo : result) {
				records.addContent(toRecord(vo));
			}
			return;
		}

		Element recordElem = XMLUtils.getRequiredChild(request, "record");
		String table = EntityCatalog.getTable(entity);
		DynamicVO given = (DynamicVO) EntityStore.newValueObject(entity);
		for (String column : EntityCatalog.getColumns(table)) {
			given.setProperty(column, null);
		}
		for (Object a : recordElem.getAttributes()) {
			Attribute attr = (Attribute) a;
			given.setProperty(attr.getName(), typed(table, attr.getName(), attr.getValue()));
		}
		DynamicVO stored = EntityStore.findByKey(entity, ((DynamicVOPojo) given).getPrimaryKey());

		if ("loadRecord".equals(method)) {
			if (stored == null) {
				throw new IllegalArgumentException("Registro não encontrado.");
			}
			listener.beforeLoadRecord(stored);
			records.addContent(toRecord(stored));
		} else if ("saveRecord".equals(method)) {
			DynamicVO saved;
			if (stored == null) {
				DynamicVO vo = (DynamicVO) facade.getDefaultValueObjectInstance(entity);
				for (Object a : recordElem.getAttributes()) {
					vo.setProperty(((Attribute) a).getName(), given.getProperty(((Attribute) a).getName()));
				}
				listener.beforeInsert(vo);
				saved = (DynamicVO) facade.createEntity(entity, (EntityVO) vo).getValueObject();
				listener.afterInsert(saved);
			} else {
				PersistentLocalEntity row = facade.findEntityByPrimaryKey(entity, ((DynamicVOPojo) stored).getPrimaryKey());
				DynamicVO vo = (DynamicVO) row.getValueObject();
				for (Object a : recordElem.getAttributes()) {
					vo.setProperty(((Attribute) a).getName(), given.getProperty(((Attribute) a).getName()));
				}
				listener.beforeUpdate(vo);
				row.setValueObject((EntityVO) vo);
				saved = vo;
				listener.afterUpdate(saved);
			}
			records.addContent(toRecord(saved));
		} else if ("removeRecord".equals(method)) {
			if (stored == null) {
				throw new IllegalArgumentException("Registro não encontrado.");
			}
			listener.beforeDelete(stored);
			facade.removeEntity(entity, ((DynamicVOPojo) stored).getPrimaryKey());
			listener.afterDelete(stored);
		} else {
			throw new IllegalArgumentException("Método do CRUD desconhecido: " + method);
		}
	}

	/**
	 * The screen's metadata, {@code <metadata><field name="COL" attribute="value"/></metadata>}, as
	 * the root entity's fields by their dictionary number (TDDCAM.NUCAMPO), through the listener's
	 * interceptMetadata; answered as the fields with their attributes.
	 */
	private static Element interceptMetadata(CRUDServiceListenerAdapter listener, String entity, Element request) throws Exception {
		String table = EntityCatalog.getTable(entity);
		DataSet dataSet = new DataSet();
		DataSetEntity dataSetEntity = new DataSetEntity();
		dataSet.getEntities().put(entity, dataSetEntity);
		Map<BigDecimal, String> names = new HashMap<BigDecimal, String>();
		for (Object f : request.getChild("metadata").getChildren("field")) {
			Element field = (Element) f;
			BigDecimal numero = NativeSql.getBigDecimal("NUCAMPO", "TDDCAM", "NOMETAB = ? AND NOMECAMPO = ?", table, field.getAttributeValue("name"));
			if (numero == null) {
				throw new IllegalArgumentException("Campo não encontrado no dicionário: " + table + "." + field.getAttributeValue("name"));
			}
			Map<String, AtributoCampo> attributes = new LinkedHashMap<String, AtributoCampo>();
			for (Object a : field.getAttributes()) {
				Attribute attr = (Attribute) a;
				if (!"name".equals(attr.getName())) {
					attributes.put(attr.getName(), new AtributoCampo(attr.getName(), attr.getValue()));
				}
			}
			dataSetEntity.getAttributesByField().put(numero, attributes);
			names.put(numero, field.getAttributeValue("name"));
		}
		Element metadata = new Element("metadata");
		DataSet result = listener.interceptMetadata(dataSet, request);
		for (Map.Entry<BigDecimal, Map<String, AtributoCampo>> e : result.getEntities().get(entity).getAttributesByField().entrySet()) {
			Element field = new Element("field").setAttribute("name", names.get(e.getKey()));
			for (AtributoCampo attr : e.getValue().values()) {
				field.setAttribute(attr.getNome(), attr.getValor());
			}
			metadata.addContent(field);
		}
		return metadata;
	}

	private static Class<?> findRequiredClass(String name) throws Exception {
		Class<?> type = findClass(name);
		if (type == null) {
			throw new IllegalArgumentException("Classe não encontrada: " + name);
		}
		return type;
	}

	private static Object typed(String table, String column, String text) throws Exception {
		Integer type = EntityCatalog.getColumnTypes(table).get(column);
		if (text == null || text.isEmpty() || type == null) {
			return text == null || text.isEmpty() ? null : text;
		}
		switch (type) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return new BigDecimal(text);
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return TimeUtils.toTimestamp(text);
		default:
			return text;
		}
	}

	private static Element toRecord(Object row) {
		Element record = new Element("record");
		if (row instanceof DynamicVOPojo) {
			for (Map.Entry<String, Object> e : ((DynamicVOPojo) row).getPropertyMap().entrySet()) {
				if (!(e.getValue() instanceof DynamicVO) && !(e.getValue() instanceof Collection) && e.getKey().matches("[A-Za-z_][A-Za-z0-9_]*")) {
					record.setAttribute(e.getKey(), XMLUtils.format(e.getValue()));
				}
			}
		} else {
			record.setText(XMLUtils.format(row));
		}
		return record;
	}

	// ---- uploads

	/** System property naming the files uploaded before the call: KEY=path[;KEY=path...]. */
	public static final String UPLOAD_PROPERTY = "mge.upload";

	/** Each file of mge.upload goes into the session under its key, as the platform's upload leaves it: a FileItem. */
	private static void putUploads(Map<String, Object> attributes) {
		String uploads = System.getProperty(UPLOAD_PROPERTY);
		if (uploads == null || uploads.trim().isEmpty()) {
			return;
		}
		for (String upload : uploads.split(";")) {
			int eq = upload.indexOf('=');
			final File file = new File(upload.substring(eq + 1).trim());
			// The FileItem answers only getInputStream, get, getName and getSize, all from the
			// file. getString and getContentType give null, isFormField gives false and write does
			// nothing, unlike a commons-fileupload item.
			attributes.put(upload.substring(0, eq).trim(), Proxy.newProxyInstance(org.apache.commons.fileupload.FileItem.class.getClassLoader(),
					new Class<?>[] { org.apache.commons.fileupload.FileItem.class }, new InvocationHandler() {
						public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
							String n = m.getName();
							if ("getInputStream".equals(n)) {
								return new java.io.FileInputStream(file);
							} else if ("get".equals(n)) {
								return Files.readAllBytes(file.toPath());
							} else if ("getName".equals(n)) {
								return file.getName();
							} else if ("getSize".equals(n)) {
								return file.length();
							}
							return neutral(m.getReturnType());
						}
					}));
		}
	}

	// ---- remote facades: the container's naming and the start's call of their methods

	/**
	 * A remote facade's method (its parameters Map, AuthenticationInfo, BigDecimal, String or
	 * OutputStream) called from the start: the JSON request is the Map (see fromJson), its members' values in order
	 * the BigDecimal and String parameters, the call's authentication the AuthenticationInfo; the
	 * response is {"retorno": value}, and what the method writes to the OutputStream is "saida".
	 */
	private static boolean callRemote(Object target, String methodName, ServiceContext ctx) throws Throwable {
		for (Method m : target.getClass().getMethods()) {
			if (!m.getName().equals(methodName) || m.getParameterTypes().length < 2) {
				continue;
			}
			JsonObject request = ctx.getJsonRequestBody() == null ? new JsonObject() : ctx.getJsonRequestBody();
			List<Object> values = new ArrayList<Object>();
			for (Map.Entry<String, com.google.gson.JsonElement> e : request.entrySet()) {
				values.add(fromJson(e.getValue()));
			}
			java.io.ByteArrayOutputStream saida = new java.io.ByteArrayOutputStream();
			Class<?>[] types = m.getParameterTypes();
			Object[] args = new Object[types.length];
			int next = 0;
			for (int i = 0; i < types.length; i++) {
				if (types[i] == Map.class) {
					args[i] = fromJson(request);
				} else if (types[i] == AuthenticationInfo.class) {
					args[i] = ctx.getAutentication();
				} else if (types[i] == java.io.OutputStream.class) {
					args[i] = saida;
				} else {
					Object v = next < values.size() ? values.get(next++) : null;
					args[i] = types[i] == String.class && v != null ? v.toString() : v;
				}
			}
			Object retorno;
			try {
				retorno = m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			JsonObject response = new JsonObject();
			response.add("retorno", toJson(retorno));
			if (saida.size() > 0) {
				response.addProperty("saida", new String(saida.toByteArray(), StandardCharsets.UTF_8));
			}
			ctx.setJsonResponse(response);
			return true;
		}
		return false;
	}

	/** JSON as the remote callers' values: numbers BigDecimal, dates (dd/MM/yyyy [HH:mm[:ss]]) Timestamp, objects Map, arrays List. */
	private static Object fromJson(com.google.gson.JsonElement e) {
		if (e == null || e.isJsonNull()) {
			return null;
		} else if (e.isJsonObject()) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, com.google.gson.JsonElement> m : e.getAsJsonObject().entrySet()) {
				map.put(m.getKey(), fromJson(m.getValue()));
			}
			return map;
		} else if (e.isJsonArray()) {
			List<Object> list = new ArrayList<Object>();
			for (com.google.gson.JsonElement item : e.getAsJsonArray()) {
				list.add(fromJson(item));
			}
			return list;
		}
		com.google.gson.JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isString() && p.getAsString().matches("\\d{2}/\\d{2}/\\d{4}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
			return TimeUtils.toTimestamp(p.getAsString());
		}
		return p.isNumber() ? p.getAsBigDecimal() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
	}

	/** A remote method's value as JSON: a value object's fields, maps, collections, dates dd/MM/yyyy HH:mm:ss. */
	private static com.google.gson.JsonElement toJson(Object value) {
		if (value == null) {
			return com.google.gson.JsonNull.INSTANCE;
		} else if (value instanceof DynamicVO) {
			JsonObject o = new JsonObject();
			DynamicVO vo = (DynamicVO) value;
			for (java.util.Iterator<?> it = vo.iterator(); it.hasNext();) {
				br.com.meldaria.jape.vo.VOProperty prop = (br.com.meldaria.jape.vo.VOProperty) it.next();
				if (!(prop.getValue() instanceof DynamicVO) && !(prop.getValue() instanceof Collection)) {
					o.add(prop.getName(), toJson(prop.getValue()));
				}
			}
			return o;
		} else if (value instanceof Map) {
			JsonObject o = new JsonObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				o.add(String.valueOf(e.getKey()), toJson(e.getValue()));
			}
			return o;
		} else if (value instanceof Collection) {
			com.google.gson.JsonArray a = new com.google.gson.JsonArray();
			for (Object item : (Collection<?>) value) {
				a.add(toJson(item));
			}
			return a;
		} else if (value instanceof Number) {
			return new com.google.gson.JsonPrimitive(new BigDecimal(value.toString()));
		} else if (value instanceof Boolean) {
			return new com.google.gson.JsonPrimitive((Boolean) value);
		} else if (value instanceof java.util.Date) {
			return new com.google.gson.JsonPrimitive(TimeUtils.formataDDMMYYYYHHMMSS(new java.sql.Timestamp(((java.util.Date) value).getTime())));
		} else if (value instanceof AuthenticationInfo) {
			JsonObject o = new JsonObject();
			o.addProperty("name", ((AuthenticationInfo) value).getName());
			o.addProperty("userID", ((AuthenticationInfo) value).getUserID());
			return o;
		}
		return new com.google.gson.JsonPrimitive(value.toString());
	}

	/**
	 * The container's naming, as a remote caller reaches it: the home of the session bean that the
	 * name stands for (its ejb-name, or its home's JNDI_NAME). The home's create() gives the remote
	 * interface; each call of it runs on a new bean (setSessionContext, ejbCreate) in one
	 * transaction, committed when it returns and rolled back when it fails or the bean marks it,
	 * with the caller's AuthenticationInfo (an argument) as the current user.
	 */
	public static Object lookup(String name) throws Exception {
		Element session = remoteSession(name);
		if (session == null) {
			throw new javax.naming.NameNotFoundException(name);
		}
		final Class<?> home = Class.forName(session.getChildTextTrim("home", session.getNamespace()));
		final Class<?> remote = Class.forName(session.getChildTextTrim("remote", session.getNamespace()));
		final String beanClass = session.getChildTextTrim("ejb-class", session.getNamespace());
		// The home answers only create. remove, getEJBMetaData and its other methods give null or
		// do nothing, unlike a container's EJBHome.
		return Proxy.newProxyInstance(home.getClassLoader(), new Class<?>[] { home }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if ("create".equals(m.getName())) {
					return remoteOf(remote, beanClass);
				}
				return neutral(m.getReturnType());
			}
		});
	}

	private static Object remoteOf(Class<?> remote, final String beanClass) {
		return Proxy.newProxyInstance(remote.getClassLoader(), new Class<?>[] { remote }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				// equals and hashCode go by the proxy's identity. getHandle, getPrimaryKey and
				// remove give null or do nothing, and isIdentical gives false even for the object
				// itself, where a container's EJBObject answers true.
				if (m.getDeclaringClass() == Object.class || m.getDeclaringClass() == javax.ejb.EJBObject.class) {
					return "equals".equals(m.getName()) ? proxy == args[0] : "hashCode".equals(m.getName()) ? System.identityHashCode(proxy) : neutral(m.getReturnType());
				}
				// Each call makes a new bean with its own transaction, so a stateful bean's fields
				// do not carry from one call to the next, as they do on one remote object of an
				// EJB container.
				boolean[] rollbackOnly = { false };
				boolean ok = false;
				AuthenticationInfo auth = null;
				for (Object arg : args == null ? new Object[0] : args) {
					if (arg instanceof AuthenticationInfo) {
						auth = (AuthenticationInfo) arg;
					}
				}
				if (auth == null) {
					BigDecimal user = new BigDecimal(System.getProperty(USER_PROPERTY, "0"));
					auth = new AuthenticationInfo(user.signum() == 0 ? "SUP" : "USUARIO " + user, user, BigDecimal.ZERO, 0);
				}
				auth.makeCurrent();
				try {
					ConnectionProvider.getConnection();
					Object bean = Class.forName(beanClass).newInstance();
					invokeIfPresent(bean, "setSessionContext", new Class<?>[] { SessionContext.class }, newSessionContext(rollbackOnly));
					invokeIfPresent(bean, "ejbCreate", new Class<?>[0]);
					Object result;
					try {
						result = bean.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(bean, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					ok = !rollbackOnly[0];
					return result;
				} finally {
					ConnectionProvider.end(ok);
					AuthenticationInfo.unregistry();
				}
			}
		});
	}

	/** The session of ejb-jar.xml with a remote interface whose ejb-name, or home's JNDI_NAME, is the name. */
	private static Element remoteSession(String name) throws Exception {
		InputStream in = ServiceDispatcher.class.getResourceAsStream("/META-INF/ejb-jar.xml");
		if (in == null) {
			return null;
		}
		try {
			for (java.util.Iterator<?> it = new SAXBuilder().build(in).getDescendants(new org.jdom.filter.ElementFilter("session")); it.hasNext();) {
				Element session = (Element) it.next();
				String home = session.getChildTextTrim("home", session.getNamespace());
				if (home == null || session.getChildTextTrim("remote", session.getNamespace()) == null) {
					continue;
				}
				if (name.equals(session.getChildTextTrim("ejb-name", session.getNamespace()))) {
					return session;
				}
				try {
					if (name.equals(Class.forName(home).getField("JNDI_NAME").get(null))) {
						return session;
					}
				} catch (NoSuchFieldException | ClassNotFoundException e) {
					// a home without a JNDI_NAME, or not built, is reached by its ejb-name only
				}
			}
			return null;
		} finally {
			in.close();
		}
	}

	/** The naming of the container (jndi.properties names it): lookup gives the beans' homes. */
	public static class Naming implements javax.naming.spi.InitialContextFactory {
		public javax.naming.Context getInitialContext(java.util.Hashtable<?, ?> environment) {
			// The context ignores its environment and answers only lookup, which reads ejb-jar.xml
			// afresh each time. bind, list and the other methods do nothing or give null, so a
			// name bound here is not found later, unlike a JNDI naming service.
			return (javax.naming.Context) Proxy.newProxyInstance(javax.naming.Context.class.getClassLoader(), new Class<?>[] { javax.naming.Context.class },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
							if ("lookup".equals(m.getName())) {
								return lookup(String.valueOf(args[0]));
							}
							return neutral(m.getReturnType());
						}
					});
		}
	}
}
