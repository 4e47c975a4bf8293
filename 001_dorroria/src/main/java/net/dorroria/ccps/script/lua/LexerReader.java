/*
 * Wraps the lexer with a lookahead queue that the peek methods fill on demand. getValue consumes
 * from that queue first and falls back to the lexer only when it is empty. It also remembers the
 * previously consumed token.
 */
package net.dorroria.ccps.script.lua;

import java.util.LinkedList;

import org.antlr.runtime.Token;

class LexerReader {
	private LuaLexer lexer;
	private LinkedList<Token> peekedTokens = null;
	private Token previousToken = null;
	private Token currentToken = null;
	
	public LexerReader(LuaLexer lexer){
		this.lexer = lexer;
	}
	
	private void getPeeked(int index){
		if(peekedTokens == null){
			peekedTokens = new LinkedList<Token>();
		}
		// Fills the queue until it holds index+1 tokens; for example, with one token queued,
		// peek(2) pulls two more.
		int numToPeekAt = (index + 1) - peekedTokens.size();
		if(numToPeekAt >= 0){
			for(int i = 0; i < numToPeekAt; i++){
				peekedTokens.add(lexer.nextToken());
			}
		}
	}
	
	public boolean hasNext(){
		getPeeked(0);
		// -1 is the end-of-file token type
		return peekedTokens.get(0).getType() != -1;
	}
	
	public String peek(int index) {
		getPeeked(index);
		return peekedTokens.get(index).getText();
	}
	
	public Token peekToken() {
		getPeeked(0);
		return peekedTokens.get(0);
	}
	
	public String getValue() {
		previousToken = currentToken;
		if(peekedTokens != null && peekedTokens.size() > 0) {
			currentToken = peekedTokens.removeFirst();
			if(peekedTokens.size() <= 0) {
				// An emptied queue is reset to null, and getPeeked recreates it.
				peekedTokens = null;
			}
		} else {
			currentToken = lexer.nextToken();
		}
		return currentToken.getText();
	}
	
	/**
	 * Returns null until getValue has been called at least twice.
	 */
	public String getPreviousValue() {
		if(previousToken != null) {
			return previousToken.getText();
		} else {
			return null;
		}
	}
}
