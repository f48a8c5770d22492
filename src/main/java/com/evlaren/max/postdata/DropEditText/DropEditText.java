/*
 * An EditText with a right-side arrow icon; tapping the icon area hides the soft keyboard and
 * opens a popup list under the field, and picking an item copies its text into the field and
 * closes the list. The icon switches to the rise image when the list opens and back to the drop
 * image in onDismiss. The ListView exists from init, but the PopupWindow is only built in
 * onLayout, so the field must be laid out before a tap can open the list. Callers supply the items
 * through setAdapter.
 */
package com.evlaren.max.postdata.DropEditText;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evlaren.max.postdata.R;

@SuppressLint("AppCompatCustomView")
public class DropEditText extends EditText implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
    private int                  dropIconRes;
    private int                  riseIconRes;
    private Drawable             arrowDrawable;
    /**
     * Built in onLayout rather than init so that its width can match the laid-out view.
     */
    private PopupWindow          popup;
    private ListView             list;

    public DropEditText(Context context) {
        this(context, null);
    }

    public DropEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DropEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Opens the list 5 pixels below the field's bottom-left corner, then shows the rise icon until
     * onDismiss restores the drop icon.
     */
    private void showDropDown() {
        popup.showAsDropDown(this, 0, 5);
        setRiseIcon();
    }

    private void init(Context c) {
        list = new ListView(c);
        dropIconRes = R.mipmap.drop;
        riseIconRes = R.mipmap.rise;
        setDropIcon();
        list.setOnItemClickListener(this);
    }

    /**
     * Bounds must be set by hand because setCompoundDrawables draws with the drawable's current
     * bounds. Only the right slot, index 2, is replaced; the left, top and bottom drawables are
     * passed back unchanged.
     */
    private void setDropIcon() {
        arrowDrawable = getResources().getDrawable(dropIconRes);
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], arrowDrawable, getCompoundDrawables()[3]);
    }

    private void setRiseIcon() {
        arrowDrawable = getResources().getDrawable(riseIconRes);
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], arrowDrawable,
                getCompoundDrawables()[3]);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Runs on every dismissal, whether from an item click, back or a touch outside, so the icon
     * always returns to the drop arrow.
     */
    public void onDismiss() {
        setDropIcon();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The field's text is the adapter item's toString(), so adapter items must render as the
        // wanted text.
        setText(list.getAdapter().getItem(position).toString());
        popup.dismiss();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && (popup == null || !popup.isShowing())) {
            // The popup is rebuilt on a layout change so its width follows the current view width.
            // A popup that is showing is kept, so that an item click or back still dismisses it.
            popup = new PopupWindow(list, getWidth(), LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popup.setFocusable(true);
            popup.setOnDismissListener(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 is the right drawable; with none set, every touch goes to the normal
            // EditText handling.
            if (getCompoundDrawables()[2] != null) {
                // getWidth() - getTotalPaddingRight() + getPaddingRight() is the left edge of the
                // icon plus its drawable padding. For example, a width of 400, right padding of
                // 10, a 48-pixel icon and no drawable padding give a total right padding of 58, so
                // taps with x between 352 and 400 open the list.
                boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight() + getPaddingRight())
                        && (event.getX() < ((getWidth())));
                if (touchable) {
                    hideKeyboard();
                    showDropDown();
                    // Consuming the event keeps EditText from also moving the cursor or reopening
                    // the keyboard.
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Can be called before layout, since the ListView is created in init.
     */
    public void setAdapter(BaseAdapter adapter) {
        list.setAdapter(adapter);
    }
}
