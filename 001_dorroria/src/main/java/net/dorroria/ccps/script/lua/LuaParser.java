/*
 * Turns a script string into a list of Statement trees by reading tokens from the LuaLexer through
 * a LexerReader and dispatching on the first few tokens. The public parse calls handleNext in a
 * loop. handle chooses the statement kind and hands off to handleConditional, handleFor and
 * parseArguments, which call back into handle for nested expressions, so all of them advance one
 * shared token cursor. The caller's localVariableNames set is read and extended as local and for
 * variables are declared, and it decides whether a bare name becomes a LocalVariable.
 */
package net.dorroria.ccps.script.lua;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.Token;

public class LuaParser {
	private static final Logger LOG = LoggerFactory.getLogger();
	protected static HashSet<String> functionSeperators = new HashSet<String>(); 
	private static final String FOR = "for";
	private static final String IF = "if";
	private static final String IN = "in";
	private static final String ELSEIF = "elseif";
	private static final String ELSE = "else";
	private static final String END = "end";
	private static final String RETURN = "return";
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String NOT = "not";
	/**
	 * Words that handle reads as boolean literals; parseArguments also keeps them from becoming
	 * variable names.
	 */
	protected static HashSet<String> logicTokens = new HashSet<String>();
	/**
	 * Tokens that end a statement: handle returns null on any of them, consuming only ; and end,
	 * so else and elseif stay for handleConditional.
	 */
	protected static HashSet<String> endTokens = new HashSet<String>();
	/**
	 * parseConditionalStatement stops a branch body at any of these except if, which opens a
	 * nested conditional.
	 */
	protected static HashSet<String> conditionalTokens = new HashSet<String>();
	static{
		functionSeperators.add(".");
		functionSeperators.add(":");
		logicTokens.add(TRUE);
		logicTokens.add(FALSE);
		logicTokens.add(NOT);
		endTokens.add(";");
		endTokens.add(END);
		endTokens.add(ELSE);
		endTokens.add(ELSEIF);
		conditionalTokens.add(IF);
		conditionalTokens.add(END);
		conditionalTokens.add(ELSE);
		conditionalTokens.add(ELSEIF);
		
	}
	
	public static List<Statement> parse(String script, Object self, HashSet<String> localVariableNames){
		List<Statement> statements = new ArrayList<Statement>();
		// A null script gives an empty list; any failure in lexing or parsing, including the
		// IllegalStateException from handleNext, is logged and the statements built so far are
		// returned.
		if(script != null){
			try {
				CharStream input = (CharStream) new ANTLRInputStream(new ByteArrayInputStream(script.trim().getBytes())); 
		        LuaLexer lexer = new LuaLexer(input);
		        LexerReader lexerReader = new LexerReader(lexer);
		        parse(lexerReader, statements, self, localVariableNames);
			} catch (Throwable  e) {
				LOG.errorShowAlert(LuaParser.class, "Failed to parse: " + script, e);
			}
		}
		return statements;
	}
	
	private static void parse(LexerReader lexerReader, List<Statement> statements, Object self, HashSet<String> localVariableNames){
		while(lexerReader.hasNext()){
			// The last parsed statement is passed only for the warning about a stray closing
			// bracket.
			Statement statement = handleNext(lexerReader, self, localVariableNames, statements.size() > 0 ? statements.get(statements.size() - 1) : null);
			if(statement != null)
				statements.add(statement);
		}
	}
	
	/**
	 * Reads one statement or expression and returns it, or null when the head token only closes
	 * something. With a receiver, the head is expected to be a separator that continues a chain,
	 * as in receiver:name(args) or receiver.key; a chain that cannot continue returns the receiver
	 * itself.
	 */
	private static Statement handle(LexerReader lexerReader, Statement receiver, Object self, HashSet<String> localVariableNames, Statement prevStatement){
		Statement curStatement = null;
		String token1 = lexerReader.peek(0);
		if(token1.equals(")")){
			LOG.warn(LuaParser.class, "Extra end bracket located. Throwing it away." + (prevStatement != null ? "Previous Statement: " + prevStatement.toString() : ""));
			lexerReader.getValue();
			return null;
		}
		if(endTokens.contains(token1)){
			if(token1.equals(";") || token1.equals("end") || token1.equals("<EOF>")){
				lexerReader.getValue();
			}
			return curStatement;
		} else if(token1.equals(IF)) {
			curStatement = handleConditional(lexerReader, self, localVariableNames);
		} else if(token1.equals(FOR)){
			curStatement = handleFor(lexerReader, self, localVariableNames);
		} else if(token1.equals(RETURN)){
			// parseArguments discards the return keyword as if it were a bracket and reads up to
			// ;, so return x; keeps only x, and a bare return; returns true.
			List<Statement> statements = parseArguments(lexerReader, ";", self, localVariableNames);
			if(statements.size() > 0)
				curStatement = new Return(statements.get(0));
			else curStatement = new Return(new Bool(true));
		} else if(token1.equals("local")){
			// For local name = expr, the = is left for parseArguments to discard and only the
			// first expression before ; is kept; without = or an expression, null is returned with
			// the tokens already consumed.
			lexerReader.getValue();
			String variableName = lexerReader.getValue();
			String assignment = lexerReader.peek(0);
			if(assignment.equals("=")){
				List<Statement> statements = parseArguments(lexerReader, ";", self, localVariableNames);
				if(statements.size() > 0){
					LocalVariableAssignment localVariable = new LocalVariableAssignment(variableName, statements.get(0));
					localVariableNames.add(variableName);
					return localVariable;
				}
			}
		} else if(token1.equals(NOT)){
			boolean negated = true;
			lexerReader.getValue();
			// The operand is whatever one handle call returns, including any call chain, and the
			// Bool is returned without the chain check below.
			Statement statement = handle(lexerReader, null, self, localVariableNames, prevStatement);
			return new Bool(negated, statement);
		} else if(logicTokens.contains(token1)){
			curStatement = new Bool(lexerReader);
		} else if("\"\"".equals(token1)){
			lexerReader.getValue();
			return new StringConstant("");
		} else if(localVariableNames.contains(token1)){
			// A declared local followed by anything but an end token or ) becomes the receiver of
			// a chain, such as item.name or item:getId().
			LocalVariable variable = new LocalVariable(lexerReader.getValue());
			String nextToken = lexerReader.peek(0);
			if(endTokens.contains(nextToken) || nextToken.equals(")")){
				curStatement = variable;
			} else {
				curStatement = handle(lexerReader, variable, self, localVariableNames, prevStatement);
			}
		} else {
			String token2 = lexerReader.peek(1);
			String token3 = lexerReader.peek(2);
			if(receiver != null){
				if(functionSeperators.contains(token1) && token3.equals("(")){
					// Java evaluates the arguments left to right, so the separator is read, then
					// the method name, then the bracketed arguments.
					curStatement = new FunctionCall(receiver, lexerReader.getValue(), lexerReader.getValue(), parseArguments(lexerReader, ")", self, localVariableNames));
				} else if(functionSeperators.contains(token1) && !token3.equals("(")){
					// receiver.key with no following ( becomes a map lookup with no name.
					lexerReader.getValue(); // dont care about the seperator
					String key = lexerReader.getValue();
	            	curStatement = new HashMapCall(receiver,null,key);
				}
			} else {	
				String token4 = lexerReader.peek(3);
				// name.method( or name:method( with no receiver yet: the first token becomes the
				// receiver through getReceiver.
				if(functionSeperators.contains(token2) && token4.equals("(")){
					curStatement = new FunctionCall(getReceiver(lexerReader.getValue(), self), lexerReader.getValue(), lexerReader.getValue(), parseArguments(lexerReader, ")", self, localVariableNames));
				} else {
					String token6 = lexerReader.peek(5);
					// a.b.c not followed by ( looks up key c in b on a; with a.b.c( the getter
					// case below reads only a.b and leaves .c( for the chain.
					if(token2.equals(".") && token4.equals(".") && !token6.equals("(")){
						Statement mapReceiver = getReceiver(lexerReader.getValue(), self);
						lexerReader.getValue(); // dont care about the seperator
						String name = lexerReader.getValue();
						lexerReader.getValue();
						String key = lexerReader.getValue();
	            	    curStatement = new HashMapCall(mapReceiver,name,key);
					} else if(token2.equals(".")){
						Statement funcReceiver = getReceiver(lexerReader.getValue(), self);
						String seperator = lexerReader.getValue();
						String name = lexerReader.getValue();
						// A property read becomes a no-argument getter call, so self.name calls
						// getName on Self; the first letter is upper-cased with the default
						// locale.
						name = "get"+(new String(""+name.charAt(0))).toUpperCase(Locale.getDefault())+name.substring(1);
						curStatement = new FunctionCall(funcReceiver, seperator, name, new ArrayList<Statement>());
					}
				}
			}
		}
		
		if(curStatement == null && receiver != null){
			return receiver;
		}
		
		// A separator after a finished statement continues the chain: a:b():c() becomes the call c
		// on the result of the call b.
		if(curStatement != null && functionSeperators.contains(lexerReader.peek(0))){
			return handle(lexerReader, curStatement, self, localVariableNames, prevStatement);
		}
		
		return curStatement;
	}

	/**
	 * handle() for the statement and argument loops: a token that nothing consumes fails the parse
	 * instead of being read again forever.
	 */
	private static Statement handleNext(LexerReader lexerReader, Object self, HashSet<String> localVariableNames, Statement prevStatement){
		Token before = lexerReader.peekToken();
		Statement statement = handle(lexerReader, null, self, localVariableNames, prevStatement);
		// The head token is compared by reference, so consuming any token counts as progress even
		// when no statement is built.
		if(statement == null && before == lexerReader.peekToken()){
			throw new IllegalStateException("Unexpected token: " + before.getText());
		}
		return statement;
	}

	/**
	 * Any name other than self becomes a StringConstant holding the name itself.
	 */
	private static Statement getReceiver(String value, Object self) {
		if(value != null && value.equals("self"))
			return new Self();
		return new StringConstant(value);
	}

	/**
	 * Builds one branch per call and links the rest through setNextCondition, recursing once per
	 * elseif or else; reading end or <EOF> returns null and closes the chain. The condition must
	 * be in brackets, since parseArguments discards the first token and stops at ).
	 */
	private static Conditional handleConditional(LexerReader lexerReader, Object self, HashSet<String> localVariableNames){
		Conditional conditional = new Conditional();
		String value = lexerReader.getValue();
		if(!(value.equals(END) || value.equals("<EOF>"))){
			if(value.equals(IF) || value.equals(ELSEIF)){
				List<Statement> conditions = parseArguments(lexerReader, ")", self, localVariableNames);
				if(conditions != null && conditions.size() > 0){
					conditional.setCondition(conditions.get(0));
				}
				// Discards the token after the closing bracket, such as then.
				lexerReader.getValue();
			}
			ArrayList<Statement> bodyStatements = new ArrayList<Statement>();
			// A nested if in the body consumes its own end, so only end, else or elseif at this
			// level stop the body.
			parseConditionalStatement(lexerReader, bodyStatements, self, localVariableNames);
			conditional.setBodyStatements(bodyStatements);
			Conditional nextCondition = handleConditional(lexerReader, self, localVariableNames);
			if(nextCondition != null)
				conditional.setNextCondition(nextCondition);
		} else return null;
		
		return conditional;
	}
	
	/**
	 * Accepts for v in f(expr) do ... end and for i, v in f(expr) do ... end; the name f and do
	 * are dropped. Only the first bracketed expression is kept, and empty brackets make get(0)
	 * throw, which the top-level parse logs.
	 */
	private static For handleFor(LexerReader lexerReader, Object self, HashSet<String> localVariableNames){
		lexerReader.getValue();
		boolean indexed = true;
		// With one loop name the second token is in; with i, v it is the comma.
		if(IN.equals(lexerReader.peek(1))){
			indexed = false;
		}
		String indexToken = null;
		if(indexed){
			indexToken = lexerReader.getValue();
			// Loop names stay in the shared set after the loop ends.
			localVariableNames.add(indexToken);
			lexerReader.getValue();
		}
		String varToken = lexerReader.getValue();
		localVariableNames.add(varToken);
		lexerReader.getValue();
		lexerReader.getValue();
		List<Statement> statements = parseArguments(lexerReader, ")", self, localVariableNames);
		lexerReader.getValue();
		ArrayList<Statement> bodyStatements = new ArrayList<Statement>();
		while(!lexerReader.peek(0).equals(END)){
			Statement statement = handleNext(lexerReader, self, localVariableNames, null);
			if(statement != null)
				bodyStatements.add(statement);
		}
		lexerReader.getValue();
		return new For(indexToken, varToken, statements.get(0), bodyStatements);
	}
	
	private static void parseConditionalStatement(LexerReader lexerReader, List<Statement> statements, Object self, HashSet<String> localVariableNames){
		while(!conditionalTokens.contains(lexerReader.peek(0)) || IF.equals(lexerReader.peek(0))) {
			Statement statement = handleNext(lexerReader, self, localVariableNames, null);
			if(statement != null) statements.add(statement);
		}
	}
	
	/**
	 * Reads a comma-separated list up to endBracket, discarding the first token and the endBracket
	 * itself. Callers pass a bracket, =, or return as that first token. Literals are matched here,
	 * { starts a nested Array ending at }, and anything else goes through handleNext.
	 */
	private static List<Statement> parseArguments(LexerReader lexerReader, String endBracket, Object self, HashSet<String> localVariableNames){
		List<Statement> arguments = new ArrayList<Statement>();
		lexerReader.getValue(); // throw away the bracket
		boolean negValue = false;
		String tokenValue = null;
		while(!(tokenValue = lexerReader.peek(0)).equals(endBracket)){
			if(tokenValue.equals("nil")){
				lexerReader.getValue();
				arguments.add(new StringConstant(null));
			} else if(tokenValue.equals("self") && !functionSeperators.contains(lexerReader.peek(1))){
				lexerReader.getValue();
				arguments.add(new Self());
			} else if(tokenValue.matches("[a-zA-Z_][a-zA-Z_0-9]*") && (lexerReader.peek(1).equals(endBracket)
					|| lexerReader.peek(1).equals(","))
					&& !logicTokens.contains(tokenValue)){
				// Any bare identifier just before a comma or the end bracket becomes a
				// LocalVariable, declared or not.
				arguments.add(new LocalVariable(lexerReader.getValue()));
			} else if(isIntegerConstant(tokenValue)){
				// A preceding - is applied here, so the tokens - 5 give -5; the flag is cleared
				// only by a number.
				arguments.add(new IntegerConstant(Integer.parseInt((negValue ? "-" : "") + lexerReader.getValue())));
				negValue = false;
			} else if(isDoubleConstant(tokenValue)){
				arguments.add(new DoubleConstant(Double.parseDouble((negValue ? "-" : "") + lexerReader.getValue())));
				negValue = false;
			} else if(tokenValue.equals("-")){
				negValue = true;
				lexerReader.getValue();
			} else if(tokenValue.startsWith("\"") || tokenValue.startsWith("'")){
				tokenValue = lexerReader.getValue();
				// Double backslashes are reduced to one and the first and last characters, the
				// quotes, are dropped, so a quoted a, two backslashes, b gives a, one backslash,
				// b.
				tokenValue = tokenValue.replace("\\\\", "\\");
				arguments.add(new StringConstant(tokenValue.substring(1, tokenValue.length()-1)));
			} else if(tokenValue.startsWith("{")){
				arguments.add(new Array(parseArguments(lexerReader, "}", self, localVariableNames)));
			} else if(tokenValue.equals(",")){
				lexerReader.getValue(); // throw away the comma
			} else {
				Statement statement = handleNext(lexerReader, self, localVariableNames, null);
				if(statement != null)
					arguments.add(statement);
			}
		}
		lexerReader.getValue();
		return arguments;
	}
	
	private static boolean isIntegerConstant(String value){
		try{
			// Checked before the double test, so 7 becomes an IntegerConstant while 7.5, or
			// 3000000000, which overflows int, becomes a DoubleConstant.
			Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	private static boolean isDoubleConstant(String value){
		try{
			Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}


}
