/*
 * Lets native game code create and drive Android EditText widgets that sit in a transparent layer
 * over the GL surface, addressing each widget by an integer tag. The constructor must run first:
 * it builds that layer, adds it to the given FrameLayout, and fills the static fields that every
 * other method reads. Most methods post their work to the UI thread and look up the widget in the
 * shared tag map, doing nothing if the tag is unknown. Text edits, return actions and focus loss
 * flow back the other way: listeners read the current text and hand it to setEditBoxResult, which
 * calls into native code on the GL thread with a result code.
 */
package org.cyveren.jui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class nCoreEditTextHelper {
    private static Cocos2dxActivity sCocos2dxActivity = null;
    private static Cocos2dxGLSurfaceView sGLSurfaceView = null;
    /**
     * Maps tag to widget; entries are added and removed only inside UI-thread runnables, and
     * getEditTextText reads it directly from whatever thread calls it.
     */
    private static SparseArray<nCoreEditText> editTexts;
    /**
     * Next tag to hand out; it only grows, so a removed widget's tag is never given to a new one.
     */
    private static int viewTag = 0;
    private static FrameLayout sLayout = null;
    /**
     * Keyed by asset path, so each font file is loaded from assets at most once and then shared by
     * every widget that asks for it.
     */
    private static HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    /**
     * Result codes passed as wasReturn to nativeSetEditBoxResult.
     */
    private static final int EDIT_CANCEL = 0;
    private static final int EDIT_CHANGE = 1;
    private static final int EDIT_RETURN = 2;
    private static final int EDIT_LOST_FOCUS = 3;

    public nCoreEditTextHelper(FrameLayout framelayout, Cocos2dxGLSurfaceView glSurfaceView)
    {
        // The layer is an inner class, so it can be built here using this instance; it fills the
        // parent so widgets can be placed anywhere over the GL view.
        sLayout = new nCoreEditTextLayer(Cocos2dxActivity.getContext());
        sLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        framelayout.addView(sLayout);
        sCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        sGLSurfaceView = glSurfaceView;
        editTexts = new SparseArray<nCoreEditText>();

    }

    public static int createEditText(final int actionType, final int inputType, final boolean multiline)
    {
        // The tag is captured now because viewTag is incremented before the posted runnable runs.
        final int index = viewTag;

        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                //create edittext
                nCoreEditText editTextView = new nCoreEditText(sCocos2dxActivity, index);
                editTextView.setGLSurfaceView(sGLSurfaceView);
                editTextView.setBackgroundColor(Color.TRANSPARENT);
                editTextView.setActionType(actionType);
                editTextView.setCustomInputType(inputType);
                editTextView.setMultilineEnabled(multiline);
                //set return behaviour
                editTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView exampleView, int actionId,
                            KeyEvent event) {
                        // Fires for actions that are not an Enter key event and are either a real
                        // IME action or a key-down. For example, an IME "done" action with a null
                        // event passes both tests and reports EDIT_RETURN, while an Enter key
                        // event fails the first test and returns false so default handling goes
                        // on.
                        if ((null == event || KeyEvent.KEYCODE_ENTER != event.getKeyCode())
                                && (EditorInfo.IME_NULL != actionId || (null != event && KeyEvent.ACTION_DOWN == event.getAction())))
                        {
                            nCoreEditTextHelper.setEditBoxResult(index, getEditTextText(index), EDIT_RETURN);
                            return true;
                        }
                        return false;
                    }
                });
                //set text change handler
                editTextView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Sent on every change, including changes made by setEditTextText, so
                        // native code sees programmatic edits as EDIT_CHANGE too.
                        String text = getEditTextText(index);
                        nCoreEditTextHelper.setEditBoxResult(index, text, EDIT_CHANGE);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                //set focus change handler
                editTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View view, boolean hasFocus) {
                            // Only losing focus is reported; gaining focus sends nothing.
                            if (!hasFocus)
                            {
                                String text = getEditTextText(index);
                                nCoreEditTextHelper.setEditBoxResult(index, text, EDIT_LOST_FOCUS);
                            }
                            
                        }
                });
                editTextView.setOnEditTextImeBackListener(new nCoreEditText.EditTextImeBackListener() {
                        public void onImeBack() {
                            // Reports the text as a focus loss before hiding the keyboard, then
                            // hands focus back to the GL surface through hideKeyboard.
                            String text = getEditTextText(index);
                            nCoreEditTextHelper.setEditBoxResult(index, text, EDIT_LOST_FOCUS);
                            hideKeyboard(index);
                        }
                });
                //add edittext to layout
                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Wrap-content size at the layer's origin until setEditTextRect positions it.
                sLayout.addView(editTextView, lParams);
                //put edittext into list
                editTexts.put(index, editTextView);
            }
        });
        // Returns the tag at once, before the widget exists. When called off the UI thread, later
        // calls with this tag are posted behind this runnable and so run after the widget has been
        // stored.
        return viewTag++;
    }
    
    public static void removeEditText(final int index)
    {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                Log.e("aa", "Remove");
                nCoreEditText editTextView = editTexts.get(index);
                if (editTextView != null)
                {
                    // The map entry is dropped before the view leaves the layout, so any call that
                    // is still queued for this tag finds nothing and does nothing.
                    editTexts.remove(index);
                    sLayout.removeView(editTextView);
                }
            }
        });
    }

    public static void setEditTextRect(final int index, final int left, final int top, final int maxWidth, final int maxHeight)
    {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                Log.e("aa", "Rect");
                nCoreEditText editTextView = editTexts.get(index);
                if ( editTextView != null )
                {                   
                    //set widget size and position
                    editTextView.setContentRect(left, top, maxWidth, maxHeight);
                }
            }
        });
    }

    public static void setEditTextVisible(final int index, final boolean bVisible)
    {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run() {
                nCoreEditText editTextView = editTexts.get(index);
                if (editTextView != null)
                {
                    // GONE rather than INVISIBLE, so a hidden widget takes no layout space; hiding
                    // does not dismiss the keyboard.
                    editTextView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
                    if ( bVisible )
                    {
                        // Showing moves the cursor to the end, focuses the widget and raises the
                        // keyboard, in that order, so the keyboard attaches to a focused view.
                        editTextView.setSelection(editTextView.getText().length());
                        editTextView.requestFocus();
                        showKeyboard(index);                        
                    }
                }
            }
        });
    }

    public static void setEditTextFont(final int index, final String fontname, int fontsize)
    {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                Log.e("aa", "Size px");
                nCoreEditText editTextView = editTexts.get(index);
                if (editTextView != null)
                {
                    Typeface t;
                    // On a miss the font is loaded from the app's assets by path and cached under
                    // the same name.
                    if ( typefaceCache.containsKey(fontname) )
                    {
                        t = typefaceCache.get(fontname);
                    }
                    else
                    {
                        t = Typeface.createFromAsset(Cocos2dxActivity.getContext().getAssets(), fontname);
                        typefaceCache.put(fontname, t);
                    }
                    editTextView.setTypeface(t);
                    // Size is in pixels, as the game passes it.
                    editTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsize);
                }
            }
        });
    }

    public static void setEditTextColor(final int index, final int color)
    {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run() {
                nCoreEditText editTextView = editTexts.get(index);
                if (editTextView != null) {
                    editTextView.setTextColor(color);
                }
            }
        });
    }
    
    
    public static void setEditTextActionType(final int index, final int actionType)
    {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run() {
                nCoreEditText editTextView = editTexts.get(index);
                if (editTextView != null) {
                    editTextView.setActionType(actionType);
                }
            }
        });
    }

    /**
     * Not posted to the UI thread; it reads the map and the widget's text on the calling thread
     * and returns "" for an unknown tag.
     */
    public static String getEditTextText(int index)
    {
        nCoreEditText editTextView = editTexts.get(index);
        if (editTextView != null)
        {
            return editTextView.getText().toString();
        }
        else
        {
            return "";
        }
    }

    public static void setEditTextText(final int index, final String text, final int wasReturn)
    {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run() {
                nCoreEditText editTextView = editTexts.get(index);
                if (editTextView != null)
                {
                    // Fires the text watcher, so EDIT_CHANGE reaches native code before any
                    // EDIT_RETURN below.
                    editTextView.setText(text);
                    // Puts the cursor at the end of the text as set, which a max length may cut;
                    // text must not be null.
                    editTextView.setSelection(editTextView.getText().length());
                    // Passing EDIT_RETURN makes a programmatic set also report a return, as if the
                    // user had submitted; any other value only sets the text.
                    if (wasReturn == EDIT_RETURN)
                    {
                        nCoreEditTextHelper.setEditBoxResult(index, getEditTextText(index), EDIT_RETURN);
                    }
                }
            }
        });
    }

    public static void setEditTextMaxLength(final int index, final int length)
    {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run() {
                nCoreEditText editTextView = editTexts.get(index);
                if (editTextView != null)
                {
                    // Replaces every filter set earlier on the view with this single length limit.
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(length);
                    editTextView.setFilters(filterArray);
                }
            }
        });
    }
    
    public static void setEditTextSelection(final int index, final int start, final int stop)
    {
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            public void run() {
                nCoreEditText editTextView = editTexts.get(index);
                if (editTextView != null)
                {
                    // A stop of -1 means the end of the text; for example, start 0 with stop -1 on
                    // "hello" selects 0 to 5.
                    editTextView.setSelection( start, (stop == -1) ? editTextView.getText().length() : stop );
                }
            }
        });
    }
    
    /**
     * Called directly rather than posted, so it must run on the UI thread, as it does from
     * setEditTextVisible.
     */
    public static void showKeyboard(int index)
    {
        nCoreEditText editTextView = editTexts.get(index);
        if (editTextView != null)
        {
            ((InputMethodManager) Cocos2dxActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editTextView, InputMethodManager.SHOW_FORCED);
        }
        getKeyboardHeight();
    }

    public static void hideKeyboard(int index)
    {
        nCoreEditText editTextView = editTexts.get(index);
        if (editTextView != null)
        {
            //stop editing
            InputMethodManager imm = (InputMethodManager) Cocos2dxActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard using the layer's window token, which works whichever widget
            // holds input.
            imm.hideSoftInputFromWindow(sLayout.getWindowToken(), 0);
            
            final Runnable runnable = new Runnable() {  
                public void run() {                   
                }
            };
            Cocos2dxHelper.runOnGLThread(runnable);
            //focus GL surface
            sCocos2dxActivity.runOnUiThread(new Runnable() {
                public void run() {
                    sGLSurfaceView.requestFocus();
                }
            });
        }        
    }
    
    /**
     * Hops to the GL thread so the native callback runs on the thread that owns the game state;
     * text and code are captured as finals for the runnable.
     */
    static void setEditBoxResult(final int index, final String text, final int wasReturn)
    {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                nativeSetEditBoxResult(index, text, wasReturn);
            }
        };
        Cocos2dxHelper.runOnGLThread(runnable);
    }
    
    /**
     * Gives the height of the window's visible area, bottom minus top; for example, a frame from
     * 50 to 1200 gives 1150.
     */
    static int getKeyboardHeight()
    {
           Rect r = new Rect();
           View rootview = sCocos2dxActivity.getWindow().getDecorView();
           rootview.getWindowVisibleDisplayFrame(r);
           return r.bottom - r.top;
    }
    
    /**
     * Container for all edit widgets; touch interception falls back to FrameLayout's default
     * behaviour.
     */
    class nCoreEditTextLayer extends FrameLayout
    {
        public nCoreEditTextLayer(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }
        public nCoreEditTextLayer(Context context, AttributeSet attrs) 
        {
          super(context, attrs);
        }

        public nCoreEditTextLayer(Context context) 
        {
          super(context);
        }
        
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev)
        {
            if ( !isMotionEventOnChildren(ev) )
            //do not block touch events on layout background
            {
            }
            return super.onInterceptTouchEvent(ev);
        }
        
        /**
         * Tests the touch point against each child's bounds in the layer's coordinates with strict
         * inequalities, so points on an edge miss; for example, a child spanning left 10 to right
         * 110 does not contain x = 10.
         */
        public boolean isMotionEventOnChildren(MotionEvent ev)
        {
            float ex = ev.getX();
            float ey = ev.getY();
            for ( int i = 0; i < getChildCount(); i++ )
            {
                View v = getChildAt(i);
                if (ex > v.getLeft() && ex < v.getRight() && ey > v.getTop() && ey < v.getBottom())            
                {
                    return true;
                }
            }
            return false;
        }
        
    }
    
    /**
     * Implemented in native code; receives the tag, the current text and one of the EDIT_ codes.
     */
    private static native void nativeSetEditBoxResult(int index, String str, int wasReturn);
    /**
     * Native entry point for a keyboard height value, implemented on the native side.
     */
    public static native void onKeyboardHeightChanged(int height);
}
