package rs.zendenix.icmynet.model.filter.provider;

/**
 * Gives the value of a field of a resource, for criteria to test.
 *
 * @param <K> the type of the field key
 * @param <R> the type of the resource
 */
public abstract class AbstractValueProvider<K, R> {

	/**
	 * Criteria get each tested field through this. What a missing field yields is left to the
	 * subclass.
	 */
	public abstract Object getValue(R resource, K key);
}
