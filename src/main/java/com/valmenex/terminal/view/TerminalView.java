/*
 * A custom Android View that draws a terminal session's emulator and turns hardware keys,
 * soft-keyboard input, taps, long presses, scrolls and pinches into input for a TerminalSession.
 * Keys arrive in onKey and go to dispatchKey, which tries the escape-sequence table in
 * handleSpecialKey and otherwise encodes the key into characters sent with the current Ctrl/Alt
 * state. Touches go to a GestureDetector in normal mode and to a TextSelectionController in copy
 * mode. Layout runs onMeasure, then refreshLayout, then applySettings, which derives rows and
 * columns from the measured size and cell metrics and resizes the session. setTerminalSession must
 * run before selection works, because it builds the selection controller from that session's
 * emulator.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valmenex.terminal.KeyEncoder;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.gesture.GestureCallback;
import com.valmenex.terminal.gesture.TerminalGestureListener;
import com.valmenex.terminal.gesture.TerminalInputListener;
import com.valmenex.terminal.input.TerminalTouchListener;
import com.valmenex.terminal.selection.SelectionCallback;
import com.valmenex.terminal.selection.TextSelectionController;
import com.valmenex.terminal.emulator.ScreenListener;
import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.style.TerminalMetrics;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.core.types.TerminalSessionType;
import com.valmenex.terminal.util.GridMath;
import com.valmenex.terminal.util.LinkExtractor;
import com.valmenex.terminal.util.log.ExceptionLogger;

import debug.log.DebugLogger;

import java.util.ArrayList;

public class TerminalView extends View implements View.OnKeyListener, TerminalInputListener {

    private Context context;
    private TerminalSession terminalSession;
    private float density;

    /**
     * One-shot Ctrl flag that sendChars applies to the characters it sends; afterwards sendChars
     * clears it unless ctrlSticky is set.
     */
    private boolean ctrlPressed;
    private boolean altPressed;
    /**
     * When true, sendChars leaves ctrlPressed set after sending, so Ctrl stays active for later
     * keys.
     */
    private boolean ctrlSticky;
    private boolean altSticky;
    /**
     * Set true by init; resetModifiers clears the modifier flags only while this is true, and
     * applySettings sets it to false.
     */
    private boolean needsInit;

    private TerminalSelectionListener statusListener;
    private TerminalMetrics terminalSettings;

    /**
     * Chooses where onTouchEvent sends touches and whether onDraw paints the selection; a key
     * press or a cleared selection turns it off again.
     */
    private boolean copyMode;

    private TextSelectionController selectionManager;
    private TerminalTouchListener touchListener;
    private GestureDetector gestureDetector;
    private boolean attachedView;
    private TerminalScrollerView scrollerView;
    /**
     * Cursor row from the previous onCursorMoved call, kept so that row can be repainted when the
     * cursor leaves it.
     */
    private int scrollRow;
    /**
     * zoom changes the font size only while this is true.
     */
    private boolean pinchEnabled;

    public TerminalView(Context context) {
        super(context);
        init(context);
    }

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TerminalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by pinch zoom and the public increase/decrease methods. The new size must differ from
     * the current one and lie between 2*density and 72*density. For example, with density 2 and
     * font size 144, a delta of +1 gives 145, which is above 144, so nothing changes. While
     * density is still 0, every positive size exceeds the upper bound.
     */
    private void changeFontSize(int delta) {
        final TerminalMetrics settings = getTerminalSettings();
        int fontSize = settings.getFontSize();
        final int size = fontSize + delta;

        if (size == fontSize || size > 72f * density || size < 2 * density) {
            DebugLogger.debug("onFontSizeChange()... Incorrect value of size");
            return;
        }

        settings.setFontSize(fontSize + delta);

        setTerminalSettings(settings);
        applySettings();
        // The input handler is restarted after the grid changes size.
        if (hasSession() && terminalSession.getInputHandler() != null) {
            terminalSession.getInputHandler().restart();
        }

        postInvalidate();
        if (hasSession()) {
            // History size is the new font size divided by density, so size 28 at density 2 sets
            // 14.
            terminalSession.setHistorySize((int) (size / density));
        }
        if (statusListener != null) {
            statusListener.onFontSizeChanged(this);
        }
    }

    /**
     * Passes the requested grid and the view's current grid so the listener can compare them.
     */
    private void notifyResize(int rows, int columns) {
        if (statusListener != null) {
            statusListener.onResize(rows, columns, getRows(), getColumns());
        }
    }

    /**
     * A key event with ACTION_MULTIPLE and KEYCODE_UNKNOWN carries a whole string (Android's
     * getCharacters), so every character in it is sent. Any other event becomes one character from
     * KeyEncoder. Exceptions are printed and swallowed, so a key that fails to encode produces no
     * input.
     */
    private void sendKeyEvent2(int keyCode, KeyEvent event) {
        try {
            final char[] chars;
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE
                    && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                chars = event.getCharacters().toCharArray();
            } else {
                chars = new char[] { KeyEncoder.encode(keyCode, event) };
            }

            sendChars(chars);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * needsInit is set before setup so that resetModifiers, run inside setup, clears the
     * modifiers. Registering the view as its own key listener routes hardware keys to onKey.
     */
    private void init(Context context) {
        needsInit = true;
        setup(context, null);
        setCopyMode(false);
        setOnKeyListener(this);
    }

    /**
     * Only the first call does any work, because context is null only then. context is assigned
     * first so that the nested applySettings call, reached through setTerminalSettings, returns
     * early instead of running the body again. When settings is null, a default TerminalMetrics is
     * created.
     */
    private void setup(Context context, TerminalMetrics settings) {
        if (this.context == null) {
            this.context = context;
            resetModifiers();
            setPadding(0, 0, 0, 0);

            requestFocus();
            this.terminalSettings = settings;
            if (terminalSettings == null) {
                setTerminalSettings(new TerminalMetrics());
            }

            // statusListener is usually still null at this point;
            // setOnTerminalStatusChangedListener passes the real listener to the touch listener
            // later. The line height is given in pixels: cell height times display density.
            touchListener = new TerminalTouchListener(this, context, statusListener,
                    getResources().getDisplayMetrics().density,
                    getTerminalSettings().getCharHeight() * getResources().getDisplayMetrics().density);
            setupGestures();
            setOnTouchListener(touchListener);
            setFocusable(true);
        }
    }

    private void notifyModifier(TerminalKey key, boolean state) {
        if (statusListener != null) {
            statusListener.onModifierChanged(this, key, state);
        }
    }

    private void notifyLinkClick(ArrayList<String> links, MotionEvent event) {
        if (statusListener != null) {
            statusListener.onLinkClick(this, links, event);
        }
    }

    /**
     * Sends the input to the shell.
     * 
     * @param input The input to send.
     */
    private void sendChars(char[] input) {
        // Reached only through dispatchKey, which checks hasSession first. Each character carries
        // the current modifier state.
        final TerminalSession session = getTerminalSession();
        for (char aChar : input) {
            session.sendKey(aChar, ctrlPressed, altPressed);
        }

        // One-shot modifiers are cleared only after the whole array is sent, so every character of
        // a multi-character event gets the same Ctrl/Alt state.
        if (!altSticky && altPressed) {
            altPressed = false;
            notifyModifier(TerminalKey.Key_Alt, altPressed);
        }

        if (!ctrlSticky && ctrlPressed) {
            ctrlPressed = false;
            notifyModifier(TerminalKey.Key_Ctrl, ctrlPressed);
        }
    }

    /**
     * Handles a grid size requested by the emulator. If it asks for more columns than the view can
     * show, the listener is told and nothing is resized. Otherwise the session is resized to the
     * requested grid using the view's measured pixel size.
     */
    private void resizeInternal(int rows, int columns) {
        if(columns > getColumns()) {
            notifyResize(rows, columns);
        } else {
            DebugLogger.info("makeInternalResize() called with: rows = [%d], columns = [%d]", rows, columns);
            getTerminalSession().resize2(rows, columns, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Handles a gesture for copying text
     *
     * @param event {@link MotionEvent}
     */
    private void handleCopyTouch(MotionEvent event) {
        sendCopyTouch(event);
    }

    /**
     * The gestureListener field is already set here, because field initializers run before any
     * constructor body calls init.
     */
    private void setupGestures() {
        final TerminalGestureListener listener = new TerminalGestureListener();
        listener.setCallback(gestureListener);
        gestureDetector = new GestureDetector(context, listener);
    }

    private void notifyGestureMode(boolean isGesture) {
        if (statusListener != null) {
            statusListener.onGestureModeChanged(this, isGesture);
        }
    }

    private void notifyStatusChanged() {
        if (statusListener != null) {
            statusListener.onStatusChanged();
        }
    }

    private void notifyEmptyClick() {
        if (statusListener != null) {
            statusListener.onEmptyClick(this);
        }
    }

    /**
     * Tells whether a soft keyboard is up by comparing the visible frame's height with the space
     * below its top edge. For example, with screen height 2000, frame top 80 and frame height
     * 1200, 1200 < 1920 gives true; a frame height of 1920 gives false. An empty or missing frame
     * counts as no keyboard.
     */
    private boolean isKeyboardShown() {
        if (isInEditMode()) {
            return false;
        }
        final int screenHeight = GridMath.screenHeight(getContext()).height();
        final Rect frame = GridMath.visibleFrame(getContext());
        if (frame == null || frame.height() == 0) {
            return false;
        }
        final int delta = screenHeight - frame.top;
        return frame.height() < delta;
    }

    private GestureCallback gestureListener = new GestureCallback() {
        @Override
        public void onDoubleClick() {
            if (hasSession()) {
                final TerminalSession session = getTerminalSession();
                session.sendChars(new char[] {'\t'});
                if (statusListener != null) {
                    statusListener.onSpecialKey("Tab");
                }
            }
        }

        @Override
        public void onLongClick(MotionEvent event) {
            // A long press starts a selection only when the touch listener has selection enabled.
            if(touchListener.isSelectionEnabled()) {
                handleCopyTouch(event);
            }
        }

        @Override
        public void onClick(MotionEvent event) {
            // Turns the tap's pixel position into a column and row using the cell size, then asks
            // LinkExtractor for links in that cell.
            final int x = GridMath.columnAt((int)event.getX(), getColumns(), getTerminalSettings().getCharWidth());
            final int y = GridMath.rowAt((int) event.getY(), getRows(), getTerminalSettings().getCharHeight());

            final TerminalSession session = getTerminalSession();
            if (session == null) {
                return;
            }

            final LinkExtractor linkExtractor = new LinkExtractor(session);
            final ArrayList<String> links = linkExtractor.getLinksAt(x, y);
            if (links.isEmpty()) {
                notifyEmptyClick();
            } else {
                notifyLinkClick(links, event);
            }
        }
    };

    /**
     * Only ACTION_DOWN and ACTION_MULTIPLE are handled; key-up events return false. A key that is
     * handled snaps the view back to the bottom of the scrollback first, so typed output stays
     * visible.
     */
    private boolean dispatchKey(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE)
                && hasSession()) {
            final TerminalEmulator emulator = getTerminalSession().getEmulator();
            if (!emulator.isAtBottom()) {
                emulator.scrollToBottom();
                postInvalidate();
            }

            if (event.isCtrlPressed()) {
                ctrlPressed = true;
            }

            // Only the left Alt meta bit sets the Alt flag here.
            if ((event.getMetaState() & KeyEvent.META_ALT_LEFT_ON) > 0) {
                altPressed = true;
            }

            // Special keys go first. Anything left that is not a system key is encoded as
            // characters, and system keys return false so the framework still gets them.
            return handleSpecialKey(event)
                    || (!event.isSystem() && handleKeyCode(keyCode, event));
        }

        return false;
    } 

    /**
     * The emulator's cursor-key mode picks the application (_APP) or normal sequence for arrows,
     * Home and End. A key not listed returns false, so dispatchKey falls back to character
     * encoding.
     */
    private boolean handleSpecialKey(KeyEvent event) {
        boolean isHandled = true;
        final boolean cursorKeysApp = getTerminalSession().getEmulator().isControlCursorViaCsi();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (cursorKeysApp) {
                    terminalSession.sendInput(TerminalKey.Key_LeftArrow_APP);
                } else {
                    // Ctrl combinations configured in the settings are left to the system
                    if(isArrowKeyWithModifier(event))
                        return false;

                    terminalSession.sendInput(TerminalKey.Key_LeftArrow);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (cursorKeysApp) {
                    terminalSession.sendInput(TerminalKey.Key_UpArrow_APP);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_UpArrow);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (cursorKeysApp) {
                    terminalSession.sendInput(TerminalKey.Key_RightArrow_APP);
                } else {
                    if(isArrowKeyWithModifier(event))
                        return false;

                    terminalSession.sendInput(TerminalKey.Key_RightArrow);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (cursorKeysApp) {
                    terminalSession.sendInput(TerminalKey.Key_DownArrow_APP);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_DownArrow);
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                // Enter always sends a carriage return; in line-feed mode a line feed follows it.
                final boolean cursorNewlineApp = getTerminalSession().getEmulator().isLineFeedMode();
                getTerminalSession().sendChars(new char[] {'\r'});
                if (cursorNewlineApp) {
                    getTerminalSession().sendChars(new char[] {'\n'});
                }
                break;
            case KeyEvent.KEYCODE_DEL:
                // With the backspace-as-Ctrl+H setting, the key is sent as 'H' with the Ctrl flag
                // instead of the BackSpace sequence.
                if (terminalSettings.isBackspaceAsCtrlH()) {
                    terminalSession.sendKey('H', true, false);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_BackSpace);
                }
                break;

            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                // A physical Ctrl key only arms the flag, which applies to the next characters
                // sendChars sends.
                ctrlPressed = true;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
                // Sets Alt only when some meta bit other than META_ALT_LEFT_ON is also present in
                // the event.
                if((event.getMetaState() & ~KeyEvent.META_ALT_LEFT_ON) > 0)
                    altPressed = true;
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                if (cursorKeysApp) {
                    terminalSession.sendInput(TerminalKey.Key_Home_APP);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_Home);
                }
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                terminalSession.sendInput(TerminalKey.Key_Esc);
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                if (cursorKeysApp) {
                    terminalSession.sendInput(TerminalKey.Key_End_APP);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_End);
                }
                break;
            case KeyEvent.KEYCODE_F1:
                terminalSession.sendInput(TerminalKey.Key_F1);
                break;
            case KeyEvent.KEYCODE_F2:
                terminalSession.sendInput(TerminalKey.Key_F2);
                break;
            case KeyEvent.KEYCODE_F3:
                terminalSession.sendInput(TerminalKey.Key_F3);
                break;
            case KeyEvent.KEYCODE_F4:
                terminalSession.sendInput(TerminalKey.Key_F4);
                break;
            case KeyEvent.KEYCODE_F5:
                // F5 to F10 send VT100 sequences for a VT100 session and xterm sequences for any
                // other type; F1 to F4, F11 and F12 each have a single sequence.
                if (terminalSession.getTerminalSessionType() == TerminalSessionType.VT100) {
                    terminalSession.sendInput(TerminalKey.Key_F5_VT100);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_F5_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F6:
                if (terminalSession.getTerminalSessionType() == TerminalSessionType.VT100) {
                    terminalSession.sendInput(TerminalKey.Key_F6_VT100);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_F6_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F7:
                if (terminalSession.getTerminalSessionType() == TerminalSessionType.VT100) {
                    terminalSession.sendInput(TerminalKey.Key_F7_VT100);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_F7_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F8:
                if (terminalSession.getTerminalSessionType() == TerminalSessionType.VT100) {
                    terminalSession.sendInput(TerminalKey.Key_F8_VT100);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_F8_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F9:
                if (terminalSession.getTerminalSessionType() == TerminalSessionType.VT100) {
                    terminalSession.sendInput(TerminalKey.Key_F9_VT100);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_F9_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F10:
                if (terminalSession.getTerminalSessionType() == TerminalSessionType.VT100) {
                    terminalSession.sendInput(TerminalKey.Key_F10_VT100);
                } else {
                    terminalSession.sendInput(TerminalKey.Key_F10_XTERM);
                }
                break;
            case KeyEvent.KEYCODE_F11:
                terminalSession.sendInput(TerminalKey.Key_F11_XTERM);
                break;
            case KeyEvent.KEYCODE_F12:
                terminalSession.sendInput(TerminalKey.Key_F12_XTERM);
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                terminalSession.sendInput(TerminalKey.Key_Page_Down);
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                terminalSession.sendInput(TerminalKey.Key_Page_Up);
                break;

            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }

    /**
     * Always returns true, so any non-system key that reaches it counts as consumed.
     */
    private boolean handleKeyCode(int keyCode, KeyEvent event) {
        sendKeyEvent2(keyCode, event);
        return true;
    }

    private TerminalMetrics getTerminalSettings() {
        return terminalSettings;
    }

    /**
     * The width is rounded down to whole cells. For example, 1085 pixels with 10-pixel cells gives
     * 108 * 10 = 1080. The top is the on-screen y, minus the gap between display height and view
     * height, plus the font size.
     */
    private Rect getViewRect() {
        final int topOffest = getViewTopOffset();
        final int[] location = new int[2];

        final int width = Math.round(getWidth() / getTerminalSettings().getCharWidth()) * getTerminalSettings().getCharWidth();
        getLocationOnScreen(location);

        return new Rect(location[0], location[1] - topOffest + terminalSettings.getFontSize(), width, getHeight());
    }

    private int getViewTopOffset() {
        return Resources.getSystem().getDisplayMetrics().heightPixels - getMeasuredHeight();
    }

    private void resetModifiers() {
        if (needsInit) {
            ctrlPressed = false;
            ctrlSticky = false;
            altPressed = false;
            altSticky = false;
        }
    }

    /**
     * Connects emulator events to the view. Screen changes repaint the whole view, cursor moves
     * repaint two rows, a bell raises a status change, and size requests go to resizeInternal.
     */
    private ScreenListener sessionListener = new ScreenListener() {
        @Override
        public void onScreenChanged() {
            postInvalidate();
        }

        @Override
        public void onCursorMoved(int startPosition, int currentPosition) {
            // Only the strip one cell high at the new cursor row and the strip at the previous row
            // are invalidated, instead of the whole view. scrollRow is updated last, so the next
            // call repaints this row.
            if (scrollRow != currentPosition) {
                final int charHeight = getTerminalSettings().getCharHeight();
                final int offset = getTerminalSettings().getTopOffset();
                final int top = GridMath.rowToY(currentPosition, charHeight, offset) + terminalSettings.getTopOffset();
                postInvalidate(0, top, getViewRect().width(), top + charHeight);

                final int prevTop = GridMath.rowToY(scrollRow, charHeight, offset) + terminalSettings.getTopOffset();
                postInvalidate(0, prevTop, getViewRect().width(), prevTop + charHeight);
                scrollRow = currentPosition;
            }
        }

        @Override
        public void onBell() {
            notifyStatusChanged();
        }

        @Override
        public void onSizeChanged(int rows, int cols) {
            resizeInternal(rows, cols);
        }
    };
    private boolean hasSession() {
        return getTerminalSession() != null;
    }

    /**
     * Needs a non-null session and is called only from setTerminalSession after that check, so
     * each new session gets a new controller built on its renderer state.
     */
    private void setupSelection() {
        final SelectionCallback selectionCallback = new SelectionCallback() {
            @Override
            public void onSelectionCleared() {
                // Clearing the selection also leaves copy mode, so touches go back to the gesture
                // detector.
                setCopyMode(false);
                postInvalidate();
                if(statusListener != null) statusListener.onSelectionCleared();
            }

            @Override
            public void onSelectionScroll(int delta, boolean endTop) {
                // Scrolls the viewport while a selection drags past an edge; isSelection is false,
                // so the controller is not scrolled a second time.
                scrollByAndSelect(delta, endTop, false);
            }

            @Override
            public void setMenuVisible(boolean isEndTop) {

            }
        };
        selectionManager = new TextSelectionController(context, terminalSession.getEmulator().getRendererState(), statusListener);
        selectionManager.setCallback(selectionCallback);
    }

    private boolean isCopyMode() {
        return copyMode;
    }

    /**
     * Used for gesture navigation; picks the arrow sequence that matches the emulator's cursor-key
     * mode, as handleSpecialKey does for hardware keys.
     */
    @Override
    public void moveUp() {
        if(getTerminalSession().getEmulator().isControlCursorViaCsi()) {
            sendKey(TerminalKey.Key_UpArrow_APP);
        } else {
            sendKey(TerminalKey.Key_UpArrow);
        }
    }

    @Override
    public void zoom(float scaleFactor) {
        // Each call moves the font size by exactly one step, whatever the scale's size: 1.3 gives
        // +1 and 0.8 gives -1.
        final int zoomMode = scaleFactor >= 1f ? 1 : -1;
        if(pinchEnabled) changeFontSize(zoomMode);
    }

    @Override
    public void scrollBy(int step, boolean isSelection) {
        // A positive step scrolls the viewport down and a negative one scrolls it up.
        scrollByAndSelect(step,step > 0, isSelection);
    }

    /**
     * cursorStart picks the direction: true scrolls down and false scrolls up. The selection moves
     * with the viewport only in copy mode with isSelection true. The scroller view, if set, is
     * refreshed to match the new position.
     */
    public void scrollByAndSelect(int delta, boolean cursorStart, boolean isSelection) {
        final TerminalSession session = getTerminalSession();
        if (session != null) {
            if (session.getInputHandler() != null) {
                session.getInputHandler().restart();
            }
            if(isCopyMode() && isSelection) {
                selectionManager.scrollBy(delta, cursorStart);
            }
            if(cursorStart) session.getEmulator().scrollViewportDown(delta);
            else session.getEmulator().scrollViewportUp(delta);
            if(scrollerView != null) {
                scrollerView.refresh();
            }
            postInvalidate();
        }
    }

    /**
     * Enters copy mode, then updates the controller with the current metrics and session before
     * passing on the touch, so the selection maps onto the current cell grid.
     */
    public void sendCopyTouch(MotionEvent event) {
        if(getTerminalSession() == null) return;
        setCopyMode(true);
        if(selectionManager != null) {
            selectionManager.setMetrics(getTerminalSettings());
            selectionManager.setEmulator(getTerminalSession());
            selectionManager.onTouch(this, event);
        }
        postInvalidate();
    }

    /**
     * This method handles all the special keys that initiate shell controls
     */
    public void sendKey(TerminalKey key) {
        // Scrolls to the bottom before sending, so the result of the key is visible; nothing
        // happens without a session.
        final TerminalSession session = getTerminalSession();
        if (session != null) {
            final TerminalEmulator emulator = session.getEmulator();
            if (!emulator.isAtBottom()) {
                emulator.scrollToBottom();
                postInvalidate();
            }
            session.sendInput(key);
        }
    }

    /**
     * Leaves copy mode before sending, so any selection stops being drawn.
     */
    public void sendText(String text) {
        setCopyMode(false);
        postInvalidate();
        final TerminalSession session = getTerminalSession();
        if(session != null) {
            session.sendText(text);
        }
    }

    public void setRendererOption(boolean fillBackground) {
        if (terminalSession != null && terminalSession.getEmulator() != null) {
            terminalSession.getEmulator().setCursorEnabledRenderer(fillBackground);
            postInvalidate();
        }
    }

    /**
     * Key mode 1 matches Ctrl alone and key mode 2 matches Ctrl+Shift; Alt must be up in both
     * cases. Any other mode never matches.
     */
    public boolean isArrowKeyWithModifier(KeyEvent event) {
        switch (terminalSettings.getKeyMode()) {
            case 1:
                if(event.isCtrlPressed() && !event.isShiftPressed() && !event.isAltPressed()) return true;
                break;
            case 2:
                if(event.isCtrlPressed() && event.isShiftPressed() && !event.isAltPressed()) return true;
                break;
        }
        return false;
    }

    @Override
    public void moveRight() {
        if(getTerminalSession().getEmulator().isControlCursorViaCsi()) {
            sendKey(TerminalKey.Key_RightArrow_APP);
        } else {
            sendKey(TerminalKey.Key_RightArrow);
        }
    }

    @Override
    public void moveLeft() {
        if(getTerminalSession().getEmulator().isControlCursorViaCsi()) {
            sendKey(TerminalKey.Key_LeftArrow_APP);
        } else {
            sendKey(TerminalKey.Key_LeftArrow);
        }
    }

    @Override
    public void moveDown() {
        if(getTerminalSession().getEmulator().isControlCursorViaCsi()) {
            sendKey(TerminalKey.Key_DownArrow_APP);
        } else {
            sendKey(TerminalKey.Key_DownArrow);
        }
    }

    @Override
    public void pageUp() {
        sendKey(TerminalKey.Key_Page_Up);
    }

    @Override
    public void pageDown() {
        sendKey(TerminalKey.Key_Page_Down);
    }

    @Override
    public void home() {
        if(getTerminalSession().getEmulator().isControlCursorViaCsi()) {
            sendKey(TerminalKey.Key_Home_APP);
        } else {
            sendKey(TerminalKey.Key_Home);
        }
    }

    /**
     * @return the terminal size in columns.
     */
    public int getColumns() {
        // A zero cell width would divide by zero, so the value is logged and 1 column is returned.
        // Otherwise the result is measured width divided by cell width, e.g. 1080 / 10 = 108.
        final int charWidth = getTerminalSettings().getCharWidth();
        if (charWidth == 0) {
            ExceptionLogger.getInstance().getHandler().handleAction("Char width", Integer.toString(charWidth));
            DebugLogger.error("Char width %d", charWidth);
            return 1;
        }
        return getMeasuredWidth() / charWidth;
    }

    /**
     * @return the terminal size in rows.
     */
    public int getRows() {
        final int charHeight = getTerminalSettings().getCharHeight();
        if (charHeight == 0) {
            ExceptionLogger.getInstance().getHandler().handleAction("Char height", Integer.toString(charHeight));
            DebugLogger.error("Char height %d", charHeight);
            return 1;
        }
        // The measured height is never negative, so a negative count can come only from a negative
        // cell height, and it is clamped to 0.
        final int rows = getMeasuredHeight() / charHeight;
        return rows < 0 ? 0 : rows;
    }

    public TextSelectionController getTerminalSelectionManager() {
        return selectionManager;
    }

    public TerminalSession getTerminalSession() {
        return terminalSession;
    }

    public Rect getViewFrame() {
        final Rect result = new Rect();
        getWindowVisibleDisplayFrame(result);

        return result;
    }

    @Override
    public void end() {
        if(getTerminalSession().getEmulator().isControlCursorViaCsi()) {
            sendKey(TerminalKey.Key_End_APP);
        } else {
            sendKey(TerminalKey.Key_End);
        }
    }

    /**
     * Does nothing until setAttachedView(true). It reports keyboard visibility as gesture mode,
     * and it snaps to the bottom except in copy mode, where moving the viewport would shift the
     * selection.
     */
    public void refreshLayout() {
        if (!attachedView) {
            return;
        }
        notifyGestureMode(isKeyboardShown());
        if (hasSession()) {
            TerminalEmulator emulator = getTerminalSession().getEmulator();
            if (!emulator.isAtBottom() && !isCopyMode()) {
                emulator.scrollToBottom();
            }

            applySettings();
        }
    }

    /**
     * Apply terminal settings (if any)
     * @return True if terminal was resized
     */
    public boolean applySettings() {
        needsInit = false;
        final int rows = getRows();
        final int columns = getColumns();
        if (rows == 0 || columns == 0) {
            return false;
        }
        setup(context, getTerminalSettings());
        return hasSession() && getTerminalSession().resize2(rows, columns, getMeasuredWidth(), getMeasuredHeight());
    }

    public void increaseFontSize() {
        changeFontSize(1);
    }

    public void decreaseFontSize() {
        changeFontSize(-1);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        // inputType 0 is TYPE_NULL, which asks the soft keyboard for plain key events instead of
        // editable text. The other flags turn off its enter action and full-screen extract UI.
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
        outAttrs.inputType = 0;
        outAttrs.privateImeOptions = "";

        return new BaseInputConnection(this, false) {
            @Override
            public boolean deleteSurroundingText(int leftLength, int rightLength) {
                final boolean handled;
                if (rightLength == 0 && leftLength == 0) {
                    handled = sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else {
                    for (int i = 0; i < leftLength; i++) {
                        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    }
                    handled = true;
                }
                return handled;
            }

        };
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Nothing is drawn in the layout editor, without a session, or before the view has a size.
        if (isInEditMode() || terminalSession == null) {
            return;
        }

        try {
            if (getMeasuredHeight() == 0 || getMeasuredWidth() == 0) {
                return;
            }
            final TerminalEmulator emulator = terminalSession.getEmulator();
            emulator.render(canvas);
            // The selection is painted over the text only in copy mode while the controller's
            // action mode is active.
            if (isCopyMode() && selectionManager != null && selectionManager.getActionMode()) {
                selectionManager.draw(canvas);
            }
        } catch (OutOfMemoryError e) {
            ExceptionLogger.getInstance().getHandler().handleThrowable(e);
            if (statusListener != null) {
                statusListener.onOutOfMemory();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.setFocusableInTouchMode(true);
    }

    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // In copy mode, any key clears the selection first; through the selection callback this
        // also leaves copy mode.
        if (isCopyMode() && selectionManager != null) {
            selectionManager.clearSelection();

        }

        // Back is never consumed, so the system still handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) return false;
        // super.onKeyDown runs before dispatchKey, and the key counts as handled if either one
        // handled it.
        final boolean superResult = super.onKeyDown(keyCode, event);
        final boolean dispatchResult = dispatchKey(keyCode, event);

        return dispatchResult || superResult;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // refreshLayout runs after every measure, so the terminal grid follows the view's new
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        refreshLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In normal mode touches feed the gesture detector; in copy mode they go to the selection
        // controller with fresh metrics. Both paths still return super's result.
        if(!isCopyMode()) {
            gestureDetector.onTouchEvent(event);
        } else {
            if(!hasSession()) return super.onTouchEvent(event);
            if(getTerminalSession() == null) return super.onTouchEvent(event);
            if(selectionManager != null) {
                selectionManager.setMetrics(getTerminalSettings());
                selectionManager.setEmulator(getTerminalSession());
                selectionManager.onTouch(this, event);
            }

            postInvalidate();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Also switches the emulator's online mode. refreshLayout stays idle while this flag is false.
     */
    public void setAttachedView(boolean attachedView) {
        DebugLogger.info("setAttachedView = %s", attachedView);
        if (hasSession()) {
            getTerminalSession().getEmulator().setOnlineMode(attachedView);
        }
        this.attachedView = attachedView;
    }

    public void setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
    }

    public void setDensityScreen(float density) {
        this.density = density;
    }

    /**
     * Selection and scrolling are switched together: enabling one disables the other.
     */
    public void setGestureMode(boolean enabled) {
        touchListener.setSelectionEnabled(enabled);
        touchListener.setScrollEnabled(!enabled);
    }

    public void setIsLongPressGranted(boolean isLongPressGranted) {
        touchListener.setLongPressGranted(isLongPressGranted);
    }

    /**
     * Copy and paste modes turn off both selection and scrolling; DEFAULT_MODE changes nothing.
     */
    public void setMode(ViewMode mode) {
        switch (mode) {
            case COPY_MODE:
            case PASTE_MODE:
                touchListener.setSelectionEnabled(false);
                touchListener.setScrollEnabled(false);
                break;
        }
    }

    /**
     * Passes the listener on to collaborators that already exist; a controller created later reads
     * statusListener when it is built.
     */
    public void setOnTerminalStatusChangedListener(TerminalSelectionListener statusListener) {
        this.statusListener = statusListener;
        if(selectionManager != null) {
            selectionManager.setListener(this.statusListener);
        }
        if (touchListener != null) {
            touchListener.setListener(statusListener);
        }
    }

    public void setPinchIsEnabled(boolean pinchEnabled) {
        this.pinchEnabled = pinchEnabled;
    }

    public void setSwipeDetectorTimerTick(int tick) {
        touchListener.setSwipeTimerTick(tick);
    }

    public void setTerminalScrollerView(TerminalScrollerView scrollerView) {
        this.scrollerView = scrollerView;
    }

    /**
     * For a non-null session, registers the emulator listener, sets online mode from attachedView,
     * applies the current font metrics and builds a new selection controller.
     */
    public void setTerminalSession(TerminalSession terminalSession) {
        DebugLogger.info("setTerminalSession. Is session null = %s", terminalSession == null);
        this.terminalSession = terminalSession;
        if (hasSession()) {
            this.terminalSession.setSizeListener(sessionListener);
            this.terminalSession.getEmulator().setOnlineMode(attachedView);

            this.terminalSession.getEmulator().setFontMetrics(terminalSettings);
            setupSelection();
        }
    }

    /**
     * Sends the metrics to the emulator before applySettings, so the emulator uses the new cell
     * size when it is resized.
     */
    public void setTerminalSettings(TerminalMetrics terminalSettings) {
        this.terminalSettings = terminalSettings;
        if(terminalSession != null) {
            terminalSession.getEmulator().setFontMetrics(this.terminalSettings);
        }

        applySettings();
    }

    /**
     * The first argument arms Alt for the next characters and the second makes it sticky; the
     * listener is told only when Alt is turned on.
     */
    public void setUseAlt(boolean altState, boolean altState1) {
        altPressed = altState;
        altSticky = altState1;
        if(altPressed) notifyModifier(TerminalKey.Key_Alt, altPressed);
    }

    /**
     * Same pattern as setUseAlt, for Ctrl.
     */
    public void setUseCtrl(boolean ctrlState, boolean ctrlState2) {
        ctrlPressed = ctrlState;
        ctrlSticky = ctrlState2;
        if(ctrlPressed) notifyModifier(TerminalKey.Key_Ctrl, ctrlPressed);
    }

    /**
     * Only COPY_MODE and PASTE_MODE change anything in setMode.
     */
    public enum ViewMode {
        DEFAULT_MODE, COPY_MODE, PASTE_MODE
    }
}
