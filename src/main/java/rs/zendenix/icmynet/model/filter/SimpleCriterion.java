/*
 * Checks one field of a resource, fetched through the value provider, against a fixed value. The
 * comparison operators compare as numbers when both sides parse as numbers and fall back to string
 * order otherwise. toPrefixNotation escapes the value so that Criterion.parse reads back the same
 * criterion.
 */
package rs.zendenix.icmynet.model.filter;

import java.util.Arrays;
import java.util.List;

import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;

/**
 * Compares one field with a value: =, !=, <, <=, >, >= (as numbers when both sides are numbers,
 * else as text) or CONTAINS (text). A field without a value matches nothing.
 */
public class SimpleCriterion extends Criterion {

	/**
	 * Operators are matched case-sensitively, so "contains" is rejected.
	 */
	private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<", "<=", ">", ">=", "CONTAINS");

	private final String fieldName;
	private final String operator;
	private final String value;

	public SimpleCriterion(String fieldName, String operator, String value) {
		if (!OPERATORS.contains(operator)) {
			throw new IllegalArgumentException("Unknown operator " + operator);
		}
		this.fieldName = fieldName;
		this.operator = operator;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	@Override
	public <R> boolean eval(R resource, AbstractValueProvider<String, R> provider) {
		Object actual = provider.getValue(resource, fieldName);
		// A missing field is false for every operator, including !=.
		if (actual == null) {
			return false;
		}
		String text = actual.toString();
		if (operator.equals("CONTAINS")) {
			return text.contains(value);
		}
		// "10" against "9" compares as numbers, 10 > 9, and "1.0" equals "1". "10" against "x"
		// falls back to string order, where "10" < "x".
		int comparison = compare(text, value);
		switch (operator) {
			case "=":
				return comparison == 0;
			case "!=":
				return comparison != 0;
			case "<":
				return comparison < 0;
			case "<=":
				return comparison <= 0;
			case ">":
				return comparison > 0;
			// Only >= can reach this branch, because the constructor admits just the listed
			// operators.
			default:
				return comparison >= 0;
		}
	}

	private static int compare(String actual, String expected) {
		try {
			return Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
		} catch (NumberFormatException e) {
			return actual.compareTo(expected);
		}
	}

	@Override
	public String toPrefixNotation() {
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled. For example, a"b prints as (= F "a\"b").
		return "(" + operator + " " + fieldName + " \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
	}
}
