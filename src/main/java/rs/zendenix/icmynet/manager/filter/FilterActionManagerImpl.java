/*
 * Builds a FilterActionSet for one service from the filter_rule rows, ordered by position. Each
 * stored criterion text is parsed and paired with its action, and defaultOutcome is passed to the
 * set unchanged.
 */
package rs.zendenix.icmynet.manager.filter;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;

/**
 * Loads the filter rules of a service ("SYSLOG" or "TRAP") in their order.
 */
public class FilterActionManagerImpl {

	private final EntityManager em;

	public FilterActionManagerImpl(EntityManager em) {
		this.em = em;
	}

	public FilterActionSet findByServiceName(String service, String defaultOutcome) {
		FilterActionSet filters = new FilterActionSet(defaultOutcome);
		List<?> rules = em.createNativeQuery("SELECT criterion, action FROM filter_rule WHERE service = ?1 ORDER BY position")
				.setParameter(1, service).getResultList();
		for (Object rule : rules) {
			Object[] columns = (Object[]) rule;
			// A malformed criterion text makes Criterion.parse throw IllegalArgumentException,
			// which ends the load.
			filters.add(Criterion.parse((String) columns[0]), (String) columns[1]);
		}
		return filters;
	}
}
