/*
 * Executes an if/elseif/else chain in which each node tests its condition and either runs its body
 * or hands off to the next node. A node with no condition acts as the final else. A ReturnValue
 * from a body statement stops the chain and is passed up, so enclosing blocks can stop too.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.script.BooleanUtils;

class Conditional extends Statement {

	private Statement condition;
	private List<Statement> bodyStatements;
	private Conditional nextCondition;
	
	public Statement getCondition() {
		return condition;
	}

	public void setCondition(Statement condition) {
		this.condition = condition;
	}

	public List<Statement> getBodyStatements() {
		return bodyStatements;
	}

	public void setBodyStatements(List<Statement> bodyStatements) {
		this.bodyStatements = bodyStatements;
	}

	public Conditional getNextCondition() {
		return nextCondition;
	}

	public void setNextCondition(Conditional nextCondition) {
		this.nextCondition = nextCondition;
	}

	@Override
	public Object execute(Object self, HashMap<String, Object> localVariables) {		
		if (condition == null) {
			// logically this is an "else" block
			if (bodyStatements != null) {
				for (Statement statement : bodyStatements) {
					Object returnObj = statement.execute(self, localVariables);
					// Body statements run in order, and only a ReturnValue ends the block early;
					// other results are discarded.
					if(returnObj != null && returnObj instanceof ReturnValue) {
						return returnObj;
					}
				}
			}
		} else {
			// The condition's result is converted through BooleanUtils, which is also given this
			// node.
			if (BooleanUtils.getObjectAsBoolean(condition.execute(self, localVariables), this)) {
				if (bodyStatements != null) {
					for (Statement statement : bodyStatements) {
						Object returnObj = statement.execute(self, localVariables);
						if(returnObj != null && returnObj instanceof ReturnValue) {
							return returnObj;
						}
					}
				}
			} else {
				// Only a false condition reaches the next node. A null nextCondition ends the
				// chain and returns null.
				if(nextCondition != null) {
					Object returnObj = nextCondition.execute(self, localVariables);
					if(returnObj != null && returnObj instanceof ReturnValue) {
						return returnObj;
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		
		if(condition != null) {
			stringBuilder.append("if(" + condition + ") then");
		}
		if(bodyStatements != null) {
			for(Statement statement : bodyStatements) {
				stringBuilder.append("\n" + statement.toString());
			}
		}
		if(nextCondition != null) {
			// The next node prints right after "else", so an elseif node prints as "elseif(...)
			// then" and a plain else node adds only its body. The last node closes with end.
			stringBuilder.append("\nelse" + nextCondition.toString());
		} else {
			stringBuilder.append("\nend");
		}
		
		return stringBuilder.toString();
	}
}
