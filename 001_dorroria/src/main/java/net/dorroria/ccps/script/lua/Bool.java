/*
 * Represents a boolean literal, optionally negated by a leading "not", or a plain or negated
 * wrapper around another statement. That statement's result is coerced to a boolean when executed.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

class Bool extends Statement {

	private static final Logger LOG = LoggerFactory.getLogger();
	private boolean value;
	private boolean negated;
	private Statement expression;

	public Bool(boolean value) {
		this.value = value;
	}

	/**
	 * Consumes one token, or two when the first is "not". Any token other than true or false is
	 * logged and taken as false.
	 */
	public Bool(LexerReader lexerReader) {
		expression = null;
		String token = lexerReader.getValue();

		if(token.equals("not")){
			negated = true;
			token = lexerReader.getValue();
		} else {
			negated = false;
		}

		if (token.equals("true")) {
			value = true;
		} else if (token.equals("false")) {
			value = false;
		} else {
			value = false;
			LOG.warn(getClass(), "Non true/false string: Assumed false");
		}
	}

	public Bool(boolean negated, Statement statement) {
		this.negated = negated;
		this.expression = statement;
	}

	public Boolean execute(Object self, HashMap<String, Object> localVariables){
		if(expression == null){
			if(negated){
				return !value;
			} else {
				return value;
			}
		} else {
			boolean toReturn = false;
			try {
				// A non-Boolean result makes this cast throw. The catch then runs the expression a
				// second time, so its side effects happen twice.
				toReturn = (Boolean)expression.execute(self, localVariables);
				if(negated){
					return !toReturn;
				}
			} catch(Exception e){
				// Not a Boolean: evaluate again and interpret its string form
				Object returned = expression.execute(self, localVariables);
				if(returned != null) {
					String b = returned.toString();
					// Only the text "true" or "1" counts as true. A null result or text such as
					// "0" or "yes" gives false before negation is applied.
					if(b != null && (b.equals("true") || b.equals("1"))){
						toReturn = true;
					} else {
						toReturn = false;
					}
				}
				if(negated){
					return !toReturn;
				}
			}
			return toReturn;
		}
	}

	@Override
	public String toString(){
		if(expression != null) {
			if(negated) {
				return "not " + expression.toString();
			} else {
				return expression.toString();
			}
		} else {
			if(negated) {
				// A negated literal prints its already-flipped value, so one parsed from "not
				// true" prints as false.
				return value ? "false" : "true";
			} else {
				return value ? "true" : "false";
			}
		}
	}
}
