/*
 * Turns a filter expression string into a Condition tree. parseCondition runs the ANTLR lexer and
 * parser over the text, then hands the resulting syntax tree to walkTree. walkTree recursively
 * maps each node by its token type onto a conjunction, disjunction, negation or comparison object.
 * Binary nodes recurse into both children and negation into its single child; any other token type
 * goes to the comparison builder. Parse failures are rethrown as an unchecked RuntimeException
 * that wraps the RecognitionException.
 */
package net.dorroria.ccps.geopackage.toc.filter;

import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

/**
 * Parses filter expressions like:
 *
 * [PWC]=0
 * ([PWC]=0 or [PWC]='' or [PWC]=1 and [WLE]=8)
 */

public class FilterParserImpl {
	/**
	 * The lexer, token stream and parser are built fresh on every call, so one FilterParserImpl
	 * instance keeps no parse state between calls.
	 */
	public Condition parseCondition(final String in) {
		try {
				final FilterLexer lex  = new FilterLexer(new ANTLRStringStream(in));
			  final CommonTokenStream tokens = new CommonTokenStream(lex);
			  final FilterParser parser = new FilterParser(tokens);
			  // start_rule builds the syntax tree; walkTree then does all conversion into
			  // Condition objects.
			  final FilterParser.start_rule_return r = parser.start_rule();
			  return walkTree((CommonTree)r.getTree());
		} catch (RecognitionException e) {
				throw new RuntimeException("Failed to parse Filter expression", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private Condition walkTree(final CommonTree t) throws RecognitionException {
		final int tokenType = t.getType();
		// Token types as generated for the filter grammar
		switch (tokenType) {
		case -1: // EOF
			// An end-of-input node yields a null Condition, so callers of parseCondition must
			// accept null.
			return null;
		case 5: // AND
			return walkConjunction(t.getChildren());
		case 36: // OR
			return walkDisjunction(t.getChildren());
		case 32: // NOT
			return walkNegation(t.getChildren());
		default:
			return walkComparison(tokenType, t.getChildren());
		}
	}

	private Condition walkConjunction(final List<?> children) throws RecognitionException {
		// The left child is walked before the right, so the order of the two operands in the
		// source is kept.
		final Condition lhs = walkTree((CommonTree) children.get(0));
		final Condition rhs = walkTree((CommonTree) children.get(1));
		return new CondConjunction(lhs, rhs);
	}

	private Condition walkDisjunction(final List<?> children) throws RecognitionException {
		final Condition lhs = walkTree((CommonTree) children.get(0));
		final Condition rhs = walkTree((CommonTree) children.get(1));
		return new CondDisjunction(lhs, rhs);
	}

	private Condition walkNegation(final List<?> children) throws RecognitionException {
		final Condition operand = walkTree((CommonTree) children.get(0));
		return new CondNegation(operand);
	}

	private Condition walkComparison(final int tokenType, final List<?> children) throws RecognitionException {
		// Child 0 holds the property token and child 1 the operand token; the operand text is used
		// exactly as the token gives it.
		String prop = ((CommonTree) children.get(0)).getText();
		final String operand = ((CommonTree) children.get(1)).getText();
		// strip the surrounding brackets from a property name like [PWC]
		if (prop.matches("[\\[].*[\\]]")) prop = prop.substring(1, prop.length() - 1); 
		// For example, "[PWC]=0" has its brackets stripped to "PWC" and, with the EQUAL token,
		// becomes a CondComparison of PWC EQUAL "0".
		switch (tokenType) {
		case 12: return new CondComparison(prop, CondComparison.Operator.EQUAL, operand);
		case 27: return new CondComparison(prop, CondComparison.Operator.LESS, operand);
		case 26: return new CondComparison(prop, CondComparison.Operator.LESS_OR_EQUAL, operand);
		case 33: return new CondComparison(prop, CondComparison.Operator.NOT_EQUAL, operand);
		case 17: return new CondComparison(prop, CondComparison.Operator.GREATER_OR_EQUAL, operand);
		case 18: return new CondComparison(prop, CondComparison.Operator.GREATER, operand);
		}
		// A token type outside the six operators gives null instead of an exception.
		return null;
	}
	
	/**
	 * The result is discarded, so a sample passes as long as parsing throws nothing.
	 */
	private static void test(final String in) throws Exception {
		new FilterParserImpl().parseCondition(in);
	}
	
	public static void main(final String[] args) throws Exception {
		test("[PWC]=0");
		test("([PWC]=0 or [PWC]='' or [PWC]=1 and [WLE]=8)");
	}
}
