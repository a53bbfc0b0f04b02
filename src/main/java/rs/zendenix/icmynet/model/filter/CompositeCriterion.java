/*
 * Combines child criterions with AND or OR, evaluating them in list order and stopping as soon as
 * the result is known. It prints itself in the prefix notation that Criterion.parse reads back.
 */
package rs.zendenix.icmynet.model.filter;

import java.util.List;

import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;

/**
 * AND or OR over its criterions.
 */
public class CompositeCriterion extends Criterion {

	private static final String AND = "AND";
	private static final String OR = "OR";

	private final String operator;
	private final List<Criterion> criterions;

	public CompositeCriterion(String operator, List<Criterion> criterions) {
		// The check is case-sensitive, so "and" is rejected.
		if (!isOperator(operator)) {
			throw new IllegalArgumentException("Unknown operator " + operator);
		}
		this.operator = operator;
		this.criterions = criterions;
	}

	static boolean isOperator(String operator) {
		return AND.equals(operator) || OR.equals(operator);
	}

	public List<Criterion> getCriterions() {
		return criterions;
	}

	@Override
	public <R> boolean eval(R resource, AbstractValueProvider<String, R> provider) {
		for (Criterion criterion : criterions) {
			// AND stops at the first false, OR at the first true
			if (criterion.eval(resource, provider) == OR.equals(operator)) {
				return OR.equals(operator);
			}
		}
		// If no child decided the result, AND gives true and OR gives false; the same holds for an
		// empty list.
		return AND.equals(operator);
	}

	@Override
	public String toPrefixNotation() {
		// An empty list prints as (AND) or (OR).
		StringBuilder text = new StringBuilder("(").append(operator);
		for (Criterion criterion : criterions) {
			text.append(' ').append(criterion.toPrefixNotation());
		}
		return text.append(')').toString();
	}
}
