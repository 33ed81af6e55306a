package unnamed;

/**
 * State of the "if" condition evaluator; ScriptEngine.runScript runs the operator-precedence
 * algorithm on these fields. Operands are pushed on valStack, operators on opStack.
 */
public final class ConditionParser {

	/**
	 * The engine whose money, choice, result and the like are read as operands.
	 */
	final ScriptEngine engine;

	/**
	 * The condition text, the index of the next character and the index of the last one.
	 */
	String expression;
	int pos, last;

	/**
	 * Reading the precedence table: in "a|b&c" the top '|' meets '&' as '<', so '&' is shifted and
	 * b&c is reduced first. In "a&b|c" the top '&' meets '|' as '>', so a&b is reduced before '|'
	 * is pushed.
	 */
	final IntStack valStack = new IntStack(64);
	final IntStack opStack = new IntStack(64);

	/**
	 * The operator characters, in the row and column order of precedence. Any other character
	 * starts an operand, so letters, digits, '[', ']' and ',' must never be added here.
	 */
	final String opChars = "#()!&|<=>";

	/**
	 * Indexed by [stack top][incoming character], both in opChars order: '<' shifts, '=' pops a
	 * matching pair, '>' reduces and 'E' makes the condition false. Every cell must hold one of
	 * these four, since any other value would loop forever. '!' binds tightest, then the
	 * comparisons, then '&', then '|'; binary operators are left-associative.
	 */
	final char[][] precedence = {
			"E<E<<<<<<".toCharArray(), // top '#': a literal '#' or an unmatched ')' is an error
			"E<=<<<<<<".toCharArray(), // top '(': an unclosed '(' is an error
			"EEEEEEEEE".toCharArray(), // top ')': never pushed
			"><><>>>>>".toCharArray(), // top '!': prefix, so a following '!' is shifted
			"><><>><<<".toCharArray(), // top '&'
			"><><<><<<".toCharArray(), // top '|'
			"><><>>>>>".toCharArray(), // top '<'
			"><><>>>>>".toCharArray(), // top '='
			"><><>>>>>".toCharArray(), // top '>'
	};

	/**
	 * constructor.
	 *
	 * @param engine the engine that owns this evaluator.
	 */
	public ConditionParser(ScriptEngine engine) {
		this.engine = engine;
	}
}
