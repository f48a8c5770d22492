/*
 * Regex sources for the highlighter, compiled through compile with MULTILINE. The keyword patterns
 * are plain alternations without word boundaries, so they also match inside longer words.
 */
package com.evlaren.max.postdata.highlight;

import java.util.regex.Pattern;

public class Regexes {
    public static String URL_PATTERN = "[a-zA-Z]+://[^\\s]*";
    /**
     * Because '.' stops at line ends, the greedy match runs from a line's first quote to its last,
     * so "a" x "b" on one line is a single match.
     */
    public static String STRING_PATTERN = "\".*\"";
    public static String FUNCTION_PATTERN = "Main|setgprs|setwifi|waitnetwork|killbyname|processisexist|waitprocess|setfilepath|copyfileto|wait|show|gethost|Add";
    public static String SYMBOL_PATTERN = "function |\\{|\\}|var |return ";
    public static String ATTRIBUTE_PATTERN = "Down|Post|Url|Type|PType|encoding|UserAgent|Cookie|Accept|Referer|ContentType|Origin|Host|ReadTimeOut|iserr|LasterrMessage|AutoRedirect|TimeOut|Setcookie|RequestHeaders";
    /**
     * The match includes the newline, so a comment on a last line that has no trailing newline is
     * not matched.
     */
    public static String NOTE_PATTERN = "//.*\n";
    public static String BOOL_PATTERN="true|false";
    public static Pattern compile(String regex) {
        return Pattern.compile(regex, Pattern.MULTILINE);
    }
}
