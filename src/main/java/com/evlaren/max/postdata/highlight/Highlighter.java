/*
 * Finds syntax tokens in script text by running one regex per TokenType over the whole text, and
 * maps a token type to the color spans used to paint it. findTokens returns Tokens that hold
 * TextRange offsets, and the caller turns each token's type into spans with createSpans. The
 * colors for ATTRIBUTE, FUNTION and SYMBOL are read from static fields on MainActivity each time
 * spans are created.
 */
package com.evlaren.max.postdata.highlight;

import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import com.evlaren.max.postdata.MainActivity;
import com.evlaren.max.postdata.token.TextRange;
import com.evlaren.max.postdata.token.Token;
import com.evlaren.max.postdata.token.TokenType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Highlighter {
    /**
     * Creates new span objects on each call, because setting the same span object again on a
     * Spannable moves it instead of adding a second range.
     */
    public static List<Object> createSpans(TokenType type) {
        List<Object> list = new ArrayList<>();
        switch (type) {
            case ATTRIBUTE:
                list.add(new ForegroundColorSpan(MainActivity.color1));
                break;
            case FUNTION:
                list.add(new ForegroundColorSpan(MainActivity.color3));
                break;
            case SYMBOL:
                list.add(new ForegroundColorSpan(MainActivity.primaryDarkColor));
                break;
            case STRING:
                list.add(new ForegroundColorSpan(Color.BLUE));
                break;
            case BOOL:
                list.add(new ForegroundColorSpan(Color.BLUE));
                break;
            case NOTE:
                list.add(new ForegroundColorSpan(Color.GRAY));
                break;
        }

        return list;
    }

    /**
     * Tokens are grouped by type in enum order, not sorted by position, and they can overlap. For
     * example, show("true") yields STRING 5..11, then FUNTION 0..4, then BOOL 6..10. Patterns are
     * compiled again on every call.
     */
    public static List<Token> findTokens(String javascript){
        List<Token> list = new ArrayList<Token>();
        for (TokenType type : TokenType.values()) {
            Pattern p = getPattern(type);
            if (p == null) {
                continue;
            }
            Matcher m = p.matcher(javascript);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                list.add(new Token(type,new TextRange(start,end)));
            }
        }
        return list;
    }
    /**
     * Each of the six constants has a case here; the null branch is what findTokens skips.
     */
    private static Pattern getPattern(TokenType type) {
        Pattern p;
        switch (type) {
            case STRING:
                p = Regexes.compile(Regexes.STRING_PATTERN);
                break;
            case SYMBOL:
                p = Regexes.compile(Regexes.SYMBOL_PATTERN);
                break;
            case FUNTION:
                p = Regexes.compile(Regexes.FUNCTION_PATTERN);
                break;
            case ATTRIBUTE:
                p = Regexes.compile(Regexes.ATTRIBUTE_PATTERN);
                break;
            case NOTE:
                p = Regexes.compile(Regexes.NOTE_PATTERN);
                break;
            case BOOL:
                p = Regexes.compile(Regexes.BOOL_PATTERN);
                break;
            default:
                p = null;
                break;
        }
        return p;
    }
}
