/*
 * Robolectric tests that drive nCoreEditTextHelper only through its static calls by box index.
 * Each test then checks the resulting EditText state and the ordered list of native result calls
 * that AppStart records. Setup starts the activity, creates one text box and clears the log before
 * each test acts, and tearDown stops the activity. Across the tests, code 1 marks a text change, 2
 * a return and 3 a lost focus.
 */
package org.cyveren.jui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class nCoreEditTextHelperTest {
    private FrameLayout frame;
    private FrameLayout layer;
    private int index;
    private nCoreEditText box;

    @Before
    public void setUp() {
        AppActivity activity = AppStart.start();
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The tests treat child 0 of this frame as the game view that takes focus back, and child
        // 1 as the layer that holds the boxes.
        frame = (FrameLayout) content.getChildAt(0);
        layer = (FrameLayout) frame.getChildAt(1);
        index = nCoreEditTextHelper.createEditText(EditorInfo.IME_ACTION_DONE, InputType.TYPE_CLASS_TEXT, false);
        // Taking the layer's last child assumes createEditText appends the new box after any
        // existing children.
        box = (nCoreEditText) layer.getChildAt(layer.getChildCount() - 1);
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        AppStart.stop();
    }

    /**
     * For index 0, text "hi" and code 2, this gives "nativeSetEditBoxResult(0, hi, 2)".
     */
    private String result(String text, int code) {
        return "nativeSetEditBoxResult(" + index + ", " + text + ", " + code + ")";
    }

    @Test
    public void typingReturnAndLostFocusReachTheGame() {
        assertEquals(EditorInfo.IME_ACTION_DONE, box.getImeOptions());
        nCoreEditTextHelper.setEditTextVisible(index, true);
        assertTrue(box.hasFocus());

        box.getText().append("h");
        box.getText().append("i");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        frame.getChildAt(0).requestFocus();

        // Each append reports a change with the whole text so far, and the editor action reports a
        // return. Moving focus to the game view then reports a lost focus, in that order.
        assertEquals(Arrays.asList(result("h", 1), result("hi", 1), result("hi", 2), result("hi", 3)),
                AppStart.nativeCalls());
    }

    @Test
    public void setTextReportsAChangeAndAReturnOnlyWhenAsked() {
        nCoreEditTextHelper.setEditTextText(index, "one", 0);
        nCoreEditTextHelper.setEditTextText(index, "two", 2);

        // Flag 0 reports only the change, while flag 2 adds a return after it. The cursor ends
        // after the new text, at 3 for "two".
        assertEquals(Arrays.asList(result("one", 1), result("two", 1), result("two", 2)), AppStart.nativeCalls());
        assertEquals(3, box.getSelectionStart());
    }

    @Test
    public void maxLengthCutsLongerText() {
        nCoreEditTextHelper.setEditTextMaxLength(index, 3);
        nCoreEditTextHelper.setEditTextText(index, "abcdef", 0);

        // With a limit of 3, "abcdef" is cut to "abc" and the cursor sits at its end.
        assertEquals("abc", nCoreEditTextHelper.getEditTextText(index));
        assertEquals(3, box.getSelectionEnd());
    }

    @Test
    public void selectionToMinusOneEndsAtTheTextsEnd() {
        nCoreEditTextHelper.setEditTextText(index, "hello", 0);
        // An end of -1 resolves to the text length, 5 for "hello".
        nCoreEditTextHelper.setEditTextSelection(index, 1, -1);

        assertEquals(1, box.getSelectionStart());
        assertEquals(5, box.getSelectionEnd());
    }

    @Test
    public void rectPlacesTheBoxInTheLayer() {
        nCoreEditTextHelper.setEditTextRect(index, 10, 20, 300, 40);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 40),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
    }

    @Test
    public void fontSizeIsInPixels() {
        nCoreEditTextHelper.setEditTextFont(index, "DejaVuSans.ttf", 40);

        // getTextSize returns pixels, so reading back 40 shows the size was applied without
        // scaling.
        assertEquals(40f, box.getTextSize(), 0.01f);
    }

    @Test
    public void backFromTheKeyboardReportsLostFocus() {
        nCoreEditTextHelper.setEditTextVisible(index, true);
        // Back released before the keyboard handles it reports a lost focus with the empty text,
        // and focus returns to the game view.
        box.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(result("", 3), AppStart.nativeCalls().get(0));
        assertTrue(frame.getChildAt(0).hasFocus());
    }

    @Test
    public void aRemovedBoxIgnoresLaterCalls() {
        nCoreEditTextHelper.removeEditText(index);
        nCoreEditTextHelper.setEditTextText(index, "gone", 2);
        nCoreEditTextHelper.setEditTextVisible(index, true);

        // Once removed, the box is detached, reads as empty text and produces no native calls.
        assertEquals(-1, layer.indexOfChild(box));
        assertEquals("", nCoreEditTextHelper.getEditTextText(index));
        assertEquals(Collections.emptyList(), AppStart.nativeCalls());
    }
}
