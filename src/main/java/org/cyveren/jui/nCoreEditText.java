package org.cyveren.jui;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * One edit box over the GL view, created and placed by nCoreEditTextHelper inside its layer.
 */
public class nCoreEditText extends EditText {
    private final int mIndex;
    private Cocos2dxGLSurfaceView mGLSurfaceView = null;
    private EditTextImeBackListener mImeBackListener = null;

    public interface EditTextImeBackListener {
        void onImeBack();
    }

    public nCoreEditText(Context context, int index) {
        super(context);
        mIndex = index;
    }

    public void setGLSurfaceView(Cocos2dxGLSurfaceView glSurfaceView) {
        mGLSurfaceView = glSurfaceView;
    }

    /**
     * The keyboard's action key, an EditorInfo IME action.
     */
    public void setActionType(int actionType) {
        setImeOptions(actionType);
    }

    public void setCustomInputType(int inputType) {
        setInputType(inputType);
    }

    public void setMultilineEnabled(boolean multiline) {
        if (multiline) {
            setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            setInputType(getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
    }

    /**
     * Place and size inside the helper's FrameLayout layer, in pixels.
     */
    public void setContentRect(int left, int top, int maxWidth, int maxHeight) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maxWidth, maxHeight);
        params.leftMargin = left;
        params.topMargin = top;
        setLayoutParams(params);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mImeBackListener = listener;
    }

    /**
     * Back while this box has the keyboard closes the keyboard; the listener hears of it.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && hasFocus() && mImeBackListener != null) {
            mImeBackListener.onImeBack();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
