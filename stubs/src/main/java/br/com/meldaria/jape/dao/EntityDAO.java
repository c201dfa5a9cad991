// Stands in for the platform's br.com.meldaria.jape.dao.EntityDAO: an entity's data access, with its fields' types from the dictionary.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.core.EntityStore;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Types;

public class EntityDAO {
	private final String entityName;

	public EntityDAO(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public EntityVO getDefaultValueObjectInstance() throws Exception {
		return EntityStore.newValueObject(entityName);
	}

	/** True when the field is a column of the entity's table. */
	public boolean hasField(String field) throws Exception {
		return EntityCatalog.getColumnTypes(EntityCatalog.getTable(entityName)).containsKey(field);
	}

	/** The text as the field's type: numbers as BigDecimal, dates as Timestamp, the rest as text; empty text is null. */
	public Object getFieldTypedValue(String value, String field) throws Exception {
		if (value == null || value.isEmpty()) {
			return null;
		}
		Integer type = EntityCatalog.getColumnTypes(EntityCatalog.getTable(entityName)).get(field);
		if (type == null) {
			return value;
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
			return new BigDecimal(value.trim());
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return TimeUtils.toTimestamp(value);
		default:
			return value;
		}
	}
}
