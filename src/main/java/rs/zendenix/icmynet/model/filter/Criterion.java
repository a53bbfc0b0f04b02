/*
 * Parsing tokenises the whole text with one regular expression, then a recursive descent reads
 * exactly one criterion. The tokens are shared through a one-element position array that serves as
 * the cursor. A parenthesised form is composite when its first token is AND or OR. Otherwise it is
 * a simple comparison of field, operator and quoted value.
 */
package rs.zendenix.icmynet.model.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;

/**
 * A condition on a resource. Its text form is prefix notation, e.g.
 * (AND (= SEVERITY "3") (CONTAINS MESSAGE "fail")), which is how filters and alarms store it;
 * parse reads that text back.
 */
public abstract class Criterion {

	/**
	 * A token is a parenthesis, a double-quoted string whose backslash escapes are kept raw, or a
	 * run of other characters without spaces, parentheses or quotes.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s()\"]+)");

	public abstract <R> boolean eval(R resource, AbstractValueProvider<String, R> provider);

	public abstract String toPrefixNotation();

	@Override
	public String toString() {
		return toPrefixNotation();
	}

	public static Criterion parse(String prefixNotation) {
		List<String> tokens = new ArrayList<String>();
		Matcher matcher = TOKEN.matcher(prefixNotation);
		int end = 0;
		// lookingAt anchors at the start of the region, and the region moves past each match, so
		// tokens may be separated only by whitespace.
		while (matcher.lookingAt()) {
			tokens.add(matcher.group(1));
			end = matcher.end();
			matcher.region(end, prefixNotation.length());
		}
		// Text the tokenizer could not match is an error. For example, in (= A "x) the unclosed
		// quote stops matching and "x) is left over.
		if (!prefixNotation.substring(end).trim().isEmpty()) {
			throw new IllegalArgumentException("Cannot read criterion at: " + prefixNotation.substring(end));
		}
		// The array lets the recursive calls move one shared cursor forward.
		int[] position = new int[] { 0 };
		Criterion criterion = read(tokens, position);
		// A second criterion after the first, as in (= A "1") (= B "2"), leaves tokens unread and
		// is rejected.
		if (position[0] != tokens.size()) {
			throw new IllegalArgumentException("Text after criterion: " + prefixNotation);
		}
		return criterion;
	}

	private static Criterion read(List<String> tokens, int[] position) {
		expect(tokens, position, "(");
		String operator = next(tokens, position);
		Criterion criterion;
		if (CompositeCriterion.isOperator(operator)) {
			List<Criterion> criterions = new ArrayList<Criterion>();
			// Children are read while the next token is "("; anything else ends the list and must
			// then be ")".
			while (position[0] < tokens.size() && tokens.get(position[0]).equals("(")) {
				criterions.add(read(tokens, position));
			}
			criterion = new CompositeCriterion(operator, criterions);
		} else {
			String field = next(tokens, position);
			String value = next(tokens, position);
			if (!value.startsWith("\"")) {
				throw new IllegalArgumentException("Value must be quoted: " + value);
			}
			// The outer quotes are stripped and escapes removed, so the token "x\"y" gives x"y.
			// SimpleCriterion checks the operator.
			criterion = new SimpleCriterion(field, operator, value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1"));
		}
		expect(tokens, position, ")");
		return criterion;
	}

	private static String next(List<String> tokens, int[] position) {
		// An empty text lands here on its first token and reports a criterion that ends too early.
		if (position[0] >= tokens.size()) {
			throw new IllegalArgumentException("Criterion ends too early");
		}
		return tokens.get(position[0]++);
	}

	private static void expect(List<String> tokens, int[] position, String token) {
		String found = next(tokens, position);
		if (!found.equals(token)) {
			throw new IllegalArgumentException("Expected " + token + " but found " + found);
		}
	}
}
