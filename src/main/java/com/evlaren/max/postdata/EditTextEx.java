/*
 * An EditText that re-highlights all of its text after every edit and reports physical back-key
 * releases to a registered listener. After each change the watcher removes the spans it set last
 * time, asks Highlighter for tokens in the current text, and sets the spans Highlighter makes for
 * each token's type over that token's range. NOTE tokens are treated specially so that they do not
 * stack on an earlier foreground color.
 */
package com.evlaren.max.postdata;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evlaren.max.postdata.highlight.Highlighter;
import com.evlaren.max.postdata.token.TextRange;
import com.evlaren.max.postdata.token.Token;
import com.evlaren.max.postdata.token.TokenType;

import java.util.ArrayList;
import java.util.List;

public class EditTextEx extends android.support.v7.widget.AppCompatEditText {
    private HighlightWatcher textWatcher;

    public EditTextEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWatcher();
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWatcher();
    }

    public EditTextEx(Context context) {
        super(context);
        initWatcher();
    }

    /**
     * Shared by all three constructors, so each instance registers exactly one watcher.
     */
    private void initWatcher(){
        textWatcher = new HighlightWatcher();
        this.addTextChangedListener(textWatcher);
    }

    private class HighlightWatcher implements TextWatcher {
        /**
         * Holds only the spans this watcher set in the last pass, so only those are removed before
         * re-highlighting and spans set by other code stay.
         */
        private List<Object> spans = new ArrayList<>();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * For a NOTE token, the first ForegroundColorSpan overlapping its range decides the
         * outcome: a span starting after the token is removed and the token is styled, while one
         * starting at or before the token start leaves the token unstyled. Example: a span from 5
         * with a NOTE token from 2 is removed, but a span from 0 makes the method return.
         */
        private void applySpans(Token token, Editable editable) {
            TokenType type = token.getType();
            TextRange range = token.getRange();
            int start = range.getStart(), end = range.getEnd();
            if (type == TokenType.NOTE) {
                ForegroundColorSpan[] exist = editable.getSpans(token.getRange().getStart(), token.getRange().getEnd(), ForegroundColorSpan.class);
                if (exist.length > 0) {
                    int existStart = editable.getSpanStart(exist[0]);
                    if (existStart > start)
                        editable.removeSpan(exist[0]);
                    else
                        return;
                }
            }
            List<Object> appliedSpans = Highlighter.createSpans(type);
            spans.addAll(appliedSpans);
            // INCLUSIVE_INCLUSIVE lets text typed at either edge of the range take the styles
            // until the next pass recomputes them.
            for (Object span: appliedSpans)
                editable.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            for (Object span : spans)
                editable.removeSpan(span);
            List<Token> tokens = Highlighter.findTokens(editable.toString());
            // With no tokens there is nothing to apply, and the old spans have already been taken
            // off the text.
            if (tokens.size() == 0)
                return;
            // Cleared only after removal, so the list tracks just this pass's spans.
            spans.clear();
            for (Token token : tokens)
                applySpans(token, editable);
        }
    }

    /**
     * Runs before the input method sees the key. Returning true consumes the back release; the
     * down event and all other keys go to default handling.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, final KeyEvent event) {
        boolean res = false;
        // 监听按键KEYCODE_BACK，这是物理返回键
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && this.backListener != null) {
            this.backListener.onBackPressed(this);
            res = true;
        }
        return res;
    }

    public void setBackListener(BackListener listener){
        this.backListener = listener;
    }
    /**
     * Null until setBackListener is called, and while it is null back keys are not intercepted.
     */
    private BackListener backListener;
    public interface BackListener {
        void onBackPressed(TextView view);
    }
}
