/*
 * Token kinds in the order findTokens searches for them.
 */
package com.evlaren.max.postdata.token;

public enum TokenType {
    STRING,
    FUNTION,
    ATTRIBUTE,
    SYMBOL,
    BOOL,
    NOTE,

}
