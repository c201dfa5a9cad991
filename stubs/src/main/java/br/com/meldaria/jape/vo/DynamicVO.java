// Stands in for the platform's br.com.meldaria.jape.vo.DynamicVO: an entity's value object as named properties with typed getters.
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public interface DynamicVO extends EntityVO {
	Object getProperty(String name);

	void setProperty(String name, Object value);

	boolean containsProperty(String name);

	BigDecimal asBigDecimal(String name);

	BigDecimal asBigDecimalOrZero(String name);

	String asString(String name);

	Timestamp asTimestamp(String name);

	int asInt(String name);

	long asLong(String name);

	double asDouble(String name);

	boolean asBoolean(String name);

	char[] asClob(String name);

	/** The value object that a reference of this entity points to, or null. */
	DynamicVO asDymamicVO(String reference);

	/** The value objects of a one-to-many reference of this entity. */
	Collection asCollection(String reference);

	void setAceptTransientProperties(boolean acept);

	DynamicVO buildClone();

	Object getPrimaryKey();

	void setPrimaryKey(Object key);

	void clearReferences();

	/** A proxy of the typed interface (getXXX/setXXX over the properties). */
	<T> T wrapInterface(Class<T> type);

	/** Loads the references still held as proxies. */
	void resolveProxies();

	/** The properties (VOProperty), in the order they were set. */
	java.util.Iterator iterator();
}
