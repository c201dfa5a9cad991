// Stands in for the platform's br.com.meldaria.modelcore.util.PersonalFilter: a user's filter (an expression over an entity and its references, with its parameters), compiled into SQL.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Read from {@code <personalFilter><expression>..</expression> (or <where>)<parameters><parameter type="I|F|D|S">value</parameter>..</parameters></personalFilter>}:
 * type I or F is a number, D a date, anything else text.
 */
public class PersonalFilter {
	/** The where expression, over the entities' names, and its ? parameters (read as such by the goals' update). */
	public final String expression;
	private final List<Object> parameters = new ArrayList<Object>();
	public final List<Object> params = parameters;
	private final Map<String, String> aliases = new HashMap<String, String>();

	public PersonalFilter(String expression) {
		this.expression = expression;
	}

	public static PersonalFilter buildFromXml(Element filter) throws Exception {
		if (filter == null) {
			return null;
		}
		String expression = filter.getChildTextTrim("expression");
		PersonalFilter result = new PersonalFilter(expression != null ? expression : filter.getChildTextTrim("where"));
		Element params = filter.getChild("parameters");
		if (params != null) {
			for (Object o : params.getChildren()) {
				Element p = (Element) o;
				String type = p.getAttributeValue("type");
				String text = p.getTextTrim();
				if (text.isEmpty()) {
					result.parameters.add(null);
				} else if ("I".equals(type) || "F".equals(type)) {
					result.parameters.add(new BigDecimal(text));
				} else if ("D".equals(type)) {
					result.parameters.add(TimeUtils.toTimestamp(text));
				} else {
					result.parameters.add(text);
				}
			}
		}
		return result;
	}

	public String getExpression() {
		return expression;
	}

	/** The filter's references to the entity are written with the alias. */
	public void setAlias(String entityName, String alias) {
		aliases.put(entityName, alias);
	}

	/** The expression as SQL over the root entity's table, its parameters in order. */
	public EntityDAO.CompiledCriteria compile(String rootEntity) throws Exception {
		return EntityFacadeFactory.getDWFFacade().getDAOInstance(rootEntity).buildCompiledCriteria(expression == null ? "" : expression, aliases, parameters.toArray());
	}
}
