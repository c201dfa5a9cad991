// Stands in for the platform's com.meldaria.util.sql.Case: a SQL CASE expression built WHEN by WHEN.
package com.meldaria.util.sql;

public class Case extends Expression {
	private final StringBuilder whens = new StringBuilder();
	private String otherwise;

	public Case() {
		super(null);
	}

	public When when(String condition) {
		return new When(condition);
	}

	public Case _else(String value) {
		this.otherwise = value;
		return this;
	}

	@Override
	public String toString() {
		return "CASE" + whens + (otherwise == null ? "" : " ELSE " + otherwise) + " END";
	}

	public class When {
		private final String condition;

		When(String condition) {
			this.condition = condition;
		}

		public Case then(String value) {
			whens.append(" WHEN ").append(condition).append(" THEN ").append(value);
			return Case.this;
		}
	}
}
