// Stands in for the platform's br.com.meldaria.jape.vo.DynamicVOPojo: a DynamicVO held in memory, as a map of properties.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.core.EntityStore;
import br.com.meldaria.jape.dao.EntityPrimaryKey;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicVOPojo implements DynamicVO, Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private String entityName;

	public DynamicVOPojo() {
	}

	/** A value object of the named entity: its references and key resolve through the catalog. */
	public DynamicVOPojo(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public Map<String, Object> getPropertyMap() {
		return properties;
	}

	/** A name such as "Parceiro.Cidade.NOMECID" reads through the references; a reference's name gives its value object. */
	public Object getProperty(String name) {
		if (properties.containsKey(name)) {
			return properties.get(name);
		}
		if (name.indexOf('.') < 0) {
			return entityName == null || EntityCatalog.getReferenceEntity(entityName, name) == null ? null : asDymamicVO(name);
		}
		int dot = name.indexOf('.');
		DynamicVO ref = asDymamicVO(name.substring(0, dot));
		return ref == null ? null : ref.getProperty(name.substring(dot + 1));
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** A property set on the value object, or a reference that its entity declares. */
	public boolean containsProperty(String name) {
		return properties.containsKey(name) || (entityName != null && EntityCatalog.hasReference(entityName, name));
	}

	public BigDecimal asBigDecimal(String name) {
		return toBigDecimal(getProperty(name));
	}

	public BigDecimal asBigDecimalOrZero(String name) {
		BigDecimal value = asBigDecimal(name);
		return value == null ? BigDecimal.ZERO : value;
	}

	public String asString(String name) {
		return toStringValue(getProperty(name));
	}

	public Timestamp asTimestamp(String name) {
		return toTimestamp(getProperty(name));
	}

	public int asInt(String name) {
		BigDecimal value = asBigDecimal(name);
		return value == null ? 0 : value.intValue();
	}

	public long asLong(String name) {
		BigDecimal value = asBigDecimal(name);
		return value == null ? 0L : value.longValue();
	}

	public double asDouble(String name) {
		BigDecimal value = asBigDecimal(name);
		return value == null ? 0d : value.doubleValue();
	}

	public boolean asBoolean(String name) {
		return toBoolean(getProperty(name));
	}

	public char[] asClob(String name) {
		String value = asString(name);
		return value == null ? null : value.toCharArray();
	}

	public DynamicVO asDymamicVO(String reference) {
		Object value = properties.get(reference);
		if (value instanceof DynamicVO) {
			return (DynamicVO) value;
		}
		if (entityName == null) {
			return null;
		}
		if (reference.indexOf('.') >= 0) {
			// A path of references (CabecalhoNota.TipoOperacao): each one read from the one before.
			Object last = getProperty(reference);
			return last instanceof DynamicVO ? (DynamicVO) last : null;
		}
		try {
			return EntityStore.findReference(this, reference);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public Collection asCollection(String reference) {
		Object value = properties.get(reference);
		if (value instanceof Collection) {
			return (Collection) value;
		}
		if (entityName == null) {
			return Collections.EMPTY_LIST;
		}
		try {
			return EntityStore.findChildren(this, reference);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void setAceptTransientProperties(boolean acept) {
		// Every property is accepted here; only the table's columns are written.
	}

	public DynamicVO buildClone() {
		DynamicVOPojo clone = new DynamicVOPojo(entityName);
		clone.properties.putAll(properties);
		return clone;
	}

	public Object getPrimaryKey() {
		if (entityName == null) {
			return null;
		}
		try {
			List<String> keys = EntityCatalog.getKeyColumns(EntityCatalog.getTable(entityName));
			Object[] values = new Object[keys.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = properties.get(keys.get(i));
			}
			return new EntityPrimaryKey(values);
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** A key sets its fields; null clears the key's last field, the one the data layer generates (a parent's key stays), unless that column has a default: then it is a value of the key, not a generated one, and stays. */
	public void setPrimaryKey(Object key) {
		if (entityName == null) {
			return;
		}
		try {
			List<String> keys = EntityCatalog.getKeyColumns(EntityCatalog.getTable(entityName));
			if (key == null) {
				if (!EntityCatalog.hasDefault(EntityCatalog.getTable(entityName), keys.get(keys.size() - 1))) {
					properties.put(keys.get(keys.size() - 1), null);
				}
				return;
			}
			Object[] values = EntityStore.keyValues(key);
			for (int i = 0; i < keys.size() && i < values.length; i++) {
				properties.put(keys.get(i), values[i]);
			}
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void clearReferences() {
		for (Iterator<Object> it = properties.values().iterator(); it.hasNext();) {
			Object value = it.next();
			if (value instanceof DynamicVO || value instanceof Collection) {
				it.remove();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T wrapInterface(final Class<T> type) {
		final DynamicVOPojo target = this;
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type, DynamicVO.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				return target.invokeTyped(proxy, method, args);
			}
		});
	}

	Object invokeTyped(Object proxy, Method method, Object[] args) throws Exception {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class || method.getDeclaringClass().isAssignableFrom(DynamicVOPojo.class)) {
			if ("equals".equals(name)) {
				return proxy == args[0];
			}
			return method.invoke(this, args);
		}
		int argc = args == null ? 0 : args.length;
		if (name.startsWith("set") && argc == 1) {
			setProperty(name.substring(3), args[0]);
			return null;
		}
		String property = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
		Class<?> returnType = method.getReturnType();
		if (Collection.class.isAssignableFrom(returnType) && !property.equals(property.toUpperCase())) {
			return asCollection(property);
		}
		if (returnType.isInterface() && !property.equals(property.toUpperCase())) {
			DynamicVO ref = asDymamicVO(property);
			if (ref == null || returnType.isInstance(ref)) {
				return ref;
			}
			return ref.wrapInterface(returnType);
		}
		return convert(properties.containsKey(property) ? properties.get(property) : properties.get(property.toUpperCase()), returnType);
	}

	public static Object convert(Object value, Class<?> type) {
		if (type == BigDecimal.class) {
			return toBigDecimal(value);
		} else if (type == String.class) {
			return toStringValue(value);
		} else if (type == Timestamp.class || type == java.util.Date.class) {
			return toTimestamp(value);
		} else if (type == boolean.class || type == Boolean.class) {
			return toBoolean(value);
		} else if (type == char[].class) {
			String s = toStringValue(value);
			return s == null ? null : s.toCharArray();
		} else if (type.isPrimitive()) {
			BigDecimal n = toBigDecimal(value);
			if (n == null) {
				n = BigDecimal.ZERO;
			}
			if (type == int.class) {
				return n.intValue();
			} else if (type == long.class) {
				return n.longValue();
			} else if (type == double.class) {
				return n.doubleValue();
			}
		}
		return value;
	}

	public static BigDecimal toBigDecimal(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else if (value instanceof Number) {
			return new BigDecimal(value.toString());
		} else if (value instanceof Boolean) {
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = value.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public static String toStringValue(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			return (String) value;
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof char[]) {
			return new String((char[]) value);
		} else if (value instanceof Clob) {
			try {
				Clob clob = (Clob) value;
				return clob.getSubString(1, (int) clob.length());
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return value.toString();
	}

	public static Timestamp toTimestamp(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof Timestamp) {
			return (Timestamp) value;
		} else if (value instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) value).getTime());
		} else if (value instanceof java.time.LocalDateTime) {
			return Timestamp.valueOf((java.time.LocalDateTime) value);
		} else if (value instanceof java.time.LocalDate) {
			return Timestamp.valueOf(((java.time.LocalDate) value).atStartOfDay());
		} else if (value instanceof java.time.OffsetDateTime) {
			return Timestamp.from(((java.time.OffsetDateTime) value).toInstant());
		} else if (value instanceof java.time.Instant) {
			return Timestamp.from((java.time.Instant) value);
		}
		return com.meldaria.util.TimeUtils.toTimestamp(value.toString());
	}

	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && "S".equalsIgnoreCase(value.toString().trim());
	}

	@Override
	public String toString() {
		return (entityName == null ? "" : entityName) + properties;
	}

	/** The properties that the value object holds, in the order they were set. */
	public List<String> getPropertyNames() {
		return new ArrayList<String>(properties.keySet());
	}

	/** References are read when asked for, so there is nothing left to load. */
	public void resolveProxies() {
	}

	public java.util.Iterator iterator() {
		List<VOProperty> list = new ArrayList<VOProperty>();
		for (Map.Entry<String, Object> e : properties.entrySet()) {
			list.add(new VOProperty(e.getKey(), e.getValue()));
		}
		return list.iterator();
	}
}
