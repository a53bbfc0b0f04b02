package rs.zendenix.icmynet.model.filter.actions;

import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;

/**
 * Ordered filter rules: the action of the first rule whose criterion matches is the outcome,
 * else the default outcome.
 */
public class FilterActionSet {

	private final String defaultOutcome;
	private final List<Criterion> criterions = new ArrayList<Criterion>();
	private final List<String> actions = new ArrayList<String>();

	public FilterActionSet(String defaultOutcome) {
		this.defaultOutcome = defaultOutcome;
	}

	/**
	 * criterions and actions are parallel lists kept the same length by adding them together here;
	 * rules are tried in the order they were added.
	 */
	public void add(Criterion criterion, String action) {
		criterions.add(criterion);
		actions.add(action);
	}

	/**
	 * The first matching rule wins, so a later rule never overrides an earlier one. With no rules,
	 * the default outcome is returned.
	 */
	public String getOutcome(Object resource, AbstractValueProvider<String, Object> provider) {
		for (int i = 0; i < criterions.size(); i++) {
			if (criterions.get(i).eval(resource, provider)) {
				return actions.get(i);
			}
		}
		return defaultOutcome;
	}
}
