/*
 * Immutable pairing of a token type with its text range, produced by Highlighter.findTokens.
 */
package com.evlaren.max.postdata.token;

public class Token {
    private TokenType type;
    private TextRange range;
    public Token(TokenType type, TextRange range){
        this.type=type;
        this.range=range;
    }
    public TokenType getType() {
        return type;
    }
    public TextRange getRange() {
        return range;
    }
}
