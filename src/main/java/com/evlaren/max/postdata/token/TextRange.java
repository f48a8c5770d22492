/*
 * Holds a start and end offset fixed at construction; the constructor does no range check, so end
 * may be below start.
 */
package com.evlaren.max.postdata.token;

/**
 * The span of a token in the text: start inclusive, end exclusive.
 */
public class TextRange {
    private int start;
    private int end;
    public TextRange(int start, int end){
        this.start=start;
        this.end=end;
    }
    public int getStart() {
        return start;
    }
    public int getEnd() {
        return end;
    }
}
