/*
 * Turns Android hardware keys, trackball motion, touch-down events and soft-keyboard text into key
 * and mouse actions sent through Sender to a remote host. Hardware keys enter through
 * dispatchKeyEvent, which handles Menu and Back itself, routes D-pad keys to onKeyDown/onKeyUp and
 * passes the rest to the input-connection relayer. Committed text goes through commitText, which
 * splits it into per-character press/release pairs. Modifier state is read from on-screen toggle
 * buttons found through proxy, and dispatchKeyEventFromRelayer keeps those toggles in step with
 * physical modifier keys. trackBallCount, backPressed and pressedKeys carry state between calls,
 * so each depends on the order in which events arrive.
 */
package com.mivilin.ignition.android.rc.ui.input;

import android.app.Activity;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.net.Protocol;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.ui.RemoteControlActivity;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.rc.ui.mouse.MouseController;
import com.mivilin.ignition.android.ui.component.RemoteControlRelayer;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;

import java.util.HashSet;
import java.util.Set;

public class RemoteScreenKeyHandler extends KeyHandlerBase {

    /**
     * Used only by commitText, to log a null text when full logging is enabled.
     */
    private static FileLogger.Logger logger = FileLogger.getLogger("RemoteScreenKeyHandler");
    /**
     * Activity whose view hierarchy holds the Alt, Ctrl, Shift, Cmd and Win toggles; every
     * modifier lookup calls findViewById on it at the moment of use.
     */
    private Activity proxy;
    public final RemoteControlRelayer inputConnectionRelayer;
    private RemoteControlActivity rcActivity;
    /**
     * Counts trackball events so that only every third one produces arrow keys.
     */
    private int trackBallCount = 0;
    /**
     * Set by a first Back down and consumed by the matching Back up, so handleBack runs only after
     * a full press seen by this handler.
     */
    private boolean backPressed = false;
    /**
     * Key codes currently held, as reported by the relayer; used to tell whether either the left
     * or the right variant of a modifier is still down.
     */
    private Set<Integer> pressedKeys = new HashSet<Integer>();

    /**
     * Set in every modifier value sent; the other flags are ORed on top, e.g. Alt plus Shift gives
     * 0x100 | 0x80 | 0x20 = 0x1A0.
     */
    private static int KEYMODIFIER_MUST = 0x100;
    private static int KEYMODIFIER_CTRL = 0x40;
    private static int KEYMODIFIER_ALT = 0x80;
    private static int KEYMODIFIER_META = 0x10;
    private static int KEYMODIFIER_SHIFT = 0x20;

    public RemoteScreenKeyHandler(Activity proxy, RemoteControlActivity rcActivity, RemoteControlRelayer inputConnectionRelayer) {
        this.proxy = proxy;
        this.rcActivity = rcActivity;
        this.inputConnectionRelayer = inputConnectionRelayer;
    }

    public void setInputConnectionRelayer() {
        // Posts a task through messageToUIThread with no payload rather than changing focus
        // directly.
        rcActivity.messageToUIThread(Constants.TASK_GIVE_FOCUS_TO_RELAYER, null);
    }

    public RemoteControlRelayer getInputConnectionRelayer() {
        return inputConnectionRelayer;
    }

    // hw key pressed
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Starts as handled, so Menu and key downs while the activity is not in the foreground are
        // consumed without sending anything.
        boolean bEventHandled = true;

        if (KeyEvent.KEYCODE_MENU != keyCode && rcActivity.isInForeground()) {
            if (KeyConverter.isSpecialKey(e)) {     // is a special key we send the code
                KeyConverter kc = new KeyConverter(e);
                int kcode = kc.getKeyCode();

                // arrows with ALT are not sent
                boolean send = decideSendKey(e.isAltPressed(), kcode);

                // The converter can still veto sending; modifiers come from the toggles, not from
                // the event.
                if (send && kc.sendEvent())
                    Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, kcode, e.getUnicodeChar(), getKeyModifiersForSend());

                // Returning false lets Android's default handling also see this key.
                if (kc.propagateEvent()) {
                    bEventHandled = false;
                }
            } else {
                bEventHandled = super.onKeyDown(keyCode, e);
            }
        }

        return bEventHandled;
    }

    // hw key released
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        boolean bEventHandled = true;

        // Explorer and Search releases are consumed without action; unlike onKeyDown, Menu is not
        // excluded here.
        if (KeyEvent.KEYCODE_EXPLORER != keyCode && KeyEvent.KEYCODE_SEARCH != keyCode) {
            if (rcActivity.isInForeground()) {
                if (KeyConverter.isSpecialKey(e)) {     // is a special key we send the code
                    KeyConverter kc = new KeyConverter(e);
                    int kcode = kc.getKeyCode();

                    // arrows with ALT are not sent
                    boolean send = decideSendKey(e.isAltPressed(), kcode);
                    int unicode = e.getUnicodeChar();

                    if (send) {
                        if (kc.sendEvent())
                            Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, kcode, unicode, getKeyModifiersForSend());
                    }
                    else {      // ALT + up/down arrow scrolls with the mouse wheel instead
                        // Alt+Up scrolls with 1 and Alt+Down with -1; Alt+Left and Alt+Right leave
                        // dy at 0.
                        int dy = 0;
                        switch (kcode) {
                            case Protocol.VK_UP:
                                dy = 1;
                                break;
                            case Protocol.VK_DOWN:
                                dy = -1;
                                break;
                        }

                        // Copied into a final local so the anonymous Runnable can capture it.
                        final int delta = dy;
                        Sender.runOnSenderThread(new Runnable() {
                            @Override
                            public void run() {
                                Sender.sendMouseAction(0, delta, 4, 0);
                            }
                        });
                    }

                    // Settings are toggled on release only, after any key has been sent.
                    if (kc.isPopupSettings())
                        rcActivity.toggleSettings();

                    if (kc.propagateEvent())
                        bEventHandled = false;

                }
            }
        }
        return bEventHandled;
    }

    public boolean onTrackballEvent(MotionEvent event) {

        // need to send remote keyboard key
        // in case get a few trackball events, do not want to produce a lot of keyboard events
        trackBallCount++;
        // Only the third event's X and Y are looked at, e.g. events one and two are ignored, the
        // third sends keys and resets the count; a diagonal move can send two arrow keys at once.
        if (trackBallCount >= 3) {
            trackBallCount = 0;

            if (event.getY() < 0)
                Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_UP, 0, 0);

            if (event.getY() > 0)
                Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_DOWN, 0, 0);

            if (event.getX() > 0)
                Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_RIGHT, 0, 0);

            if (event.getX() < 0)
                Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_LEFT, 0, 0);
        }

        // when returning true, it will actually eat up the event
        // that way motion events will not be also generated
        return true;
    }

    // send ALT, CTRL and SHIFT modifiers
    public int getKeyModifiersForSend() {
        // Unlike getModifier, this ignores the Cmd and Win toggles, so Meta is never set here.
        int modifier = KEYMODIFIER_MUST;

        if (((ToggleButton) proxy.findViewById(R.id.tbtnKeyAlt)).isChecked())
            modifier |= KEYMODIFIER_ALT;

        if (((ToggleButton) proxy.findViewById(R.id.tbtnKeyCtrl)).isChecked())
            modifier |= KEYMODIFIER_CTRL;

        if (((ToggleButton) proxy.findViewById(R.id.tbtnKeyShift)).isChecked())
            modifier |= KEYMODIFIER_SHIFT;

        return modifier;
    }

    // check if ALT key is pressed
    private boolean isAltPressed() {
        // Read live from the toggle each time; commitText uses it to decide whether Alt must be
        // synthesized.
        return (((ToggleButton) proxy.findViewById(R.id.tbtnKeyAlt)).isChecked());
    }

    /**
     * False only for an arrow with Alt, e.g. Alt with VK_UP gives false while Ctrl with VK_UP
     * gives true.
     */
    private static boolean decideSendKey(boolean isAlt, int kcode) {
        // key switch when ALT pressed - do not send received arrows
        return !(isAlt &&
                        (Protocol.VK_UP == kcode ||
                                Protocol.VK_DOWN == kcode ||
                                Protocol.VK_LEFT == kcode ||
                                Protocol.VK_RIGHT == kcode));
    }

    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean result = true;
        // If the base class handles the event, it is reported as handled and nothing below runs.
        if (super.dispatchKeyEvent(e))
            return result;

        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_SEARCH:
                // suppress this keycode
                break;
            case KeyEvent.KEYCODE_MENU:
                if (e.getAction() == KeyEvent.ACTION_UP) {
                    rcActivity.toggleSettings();
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // InputDeviceInfo is only queried from Gingerbread onwards; on older versions Back
                // always takes the handleBack path.
                if (Controller.getInstance().getAndroidVersion() >= Build.VERSION_CODES.GINGERBREAD) {
                    int deviceType = InputDeviceInfo.getDeviceType(e);
                    // back from a touchpad or mouse acts as the right mouse button
                    if ((deviceType & InputDeviceInfo.SOURCE_TOUCHPAD) == InputDeviceInfo.SOURCE_TOUCHPAD ||
                            (deviceType & InputDeviceInfo.SOURCE_MOUSE) == InputDeviceInfo.SOURCE_MOUSE) {
                        // Sends at the current pointer position, with 1 on down and 2 on up as the
                        // third argument; clearing backPressed stops a later Back up from running
                        // handleBack, and the break skips that path.
                        MouseController miceCtrl = RemoteScreenController.getInstance(0L).mouseController;
                        switch (e.getAction()) {
                            case KeyEvent.ACTION_DOWN:
                                Sender.sendMouseAction(miceCtrl.getMouseX(), miceCtrl.getMouseY(), 1, 2);
                                break;
                            case KeyEvent.ACTION_UP:
                                Sender.sendMouseAction(miceCtrl.getMouseX(), miceCtrl.getMouseY(), 2, 2);
                                break;
                        }
                        backPressed = false;
                        break;
                    }
                }

                if (e.getAction() == KeyEvent.ACTION_UP) {
                    if (backPressed) {
                        backPressed = false;
                        rcActivity.handleBack();
                    }
                } else if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    // Long-press repeats have a non-zero count and do not re-arm the flag.
                    if (e.getRepeatCount() == 0)
                        backPressed = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // result stays true whatever onKeyDown or onKeyUp return; ACTION_MULTIPLE is
                // forwarded to the proxy activity.
                switch (e.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        onKeyDown(e.getKeyCode(), e);
                        break;
                    case KeyEvent.ACTION_UP:
                        onKeyUp(e.getKeyCode(), e);
                        break;
                    case KeyEvent.ACTION_MULTIPLE:
                        proxy.onKeyMultiple(e.getKeyCode(), e.getRepeatCount(), e);
                }
                break;
            default:
                // let's try sending it to the input connection
                if (!inputConnectionRelayer.dispatchKeyEvent(e))
                    result = super.dispatchKeyEvent(e);
                break;
        }

        return result;
    }

    // commit text to a remote connection
    public void commitText(CharSequence text, int newCursorPosition) {
        // Null text is logged and dropped, and text arriving while the activity is not in the
        // foreground is dropped silently.
        if (text == null) {
            if(FileLogger.FULL_LOG_ENABLED) logger.e("commitText - text is null");
            return;
        }

        if (!rcActivity.isInForeground())
            return;

        // Both host capabilities are read once per call and apply to every character in the text.
        boolean isUnicodeSupported = Controller.getInstance().getRemoteControllerTask().isUnicodeSupported();
        boolean hostIsMac = Controller.getInstance().getRemoteControllerTask().isHostMac();

        if (text != null) {

            for (int i = 0; i < text.length(); i++) {
                char clocal = text.charAt(i);

                // With the Shift toggle on, a lowercase letter is raised, e.g. 'a' becomes 'A'; an
                // uppercase character always stays uppercase.
                boolean isUppercase = false;
                if (Character.isUpperCase(clocal) || isShiftPressed())
                    isUppercase = true;

                if (Character.isUpperCase(clocal) && !isUppercase)
                    clocal = Character.toLowerCase(clocal);
                else if (Character.isLowerCase(clocal) && isUppercase)
                    clocal = Character.toUpperCase(clocal);

                int unicode = getUnicodeOfUnknownCharacter(clocal);
                // The mapping depends on the host type, so the same character can give different
                // virtual keys for a Mac host.
                KeyConverter.VirtualKey virtualKey = KeyConverter.getVirtualKey(unicode, hostIsMac);

                // The keystroke path runs when a virtual key exists and the host either lacks
                // unicode support or the key is special; otherwise the unicode path below is
                // tried.
                if (virtualKey != null && (!isUnicodeSupported || virtualKey.isSpecialKey)) {
                    // Starts from all toggled modifiers, including Meta, and adds Shift when the
                    // key needs it.
                    int modifier = getModifier();
                    if (virtualKey.isShiftNeeded)
                        modifier |= KEYMODIFIER_SHIFT;

                    // Shift is synthesized only if the toggle is off, so a Shift the user holds is
                    // never released by the matching step below.
                    if (virtualKey.isShiftNeeded && !isShiftPressed()) {
                        // press shift
                        Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_SHIFT, 0, modifier);
                    }

                    // The release step reuses this value, so Alt is released only if it was
                    // pressed here.
                    boolean altPressed = false;
                    if (virtualKey.isAltNeeded) {
                        altPressed = isAltPressed();
                    }

                    if (virtualKey.isAltNeeded && !altPressed) {
                        // press alt
                        Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_MENU, 0, modifier);
                    }

                    // Control codes are sent with unicode 0 and only the virtual key; other keys
                    // carry both.
                    if (virtualKey.virtualKeyCode != 0 && KeyConverter.isControlCode(unicode)) {
                        // control codes are sent without unicode
                        Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, virtualKey.virtualKeyCode, 0, modifier);
                        Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, virtualKey.virtualKeyCode, 0, modifier);
                    } else {
                        Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, virtualKey.virtualKeyCode, unicode, modifier);
                        Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, virtualKey.virtualKeyCode, unicode, modifier);
                    }

                    // The toggle is not changed between the press and this check, so the release
                    // matches the earlier synthesized press.
                    if (virtualKey.isShiftNeeded && !isShiftPressed()) {
                        // release shift
                        Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_SHIFT, 0, modifier);
                    }

                    if (virtualKey.isAltNeeded && !altPressed) {
                        // release alt
                        Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_MENU, 0, modifier);
                    }

                } else {
                    // When the host lacks unicode and no virtual key was found, the character is
                    // dropped.
                    if (isUnicodeSupported) {
                        boolean wrapShift = false;

                        // For a letter typed with the Shift toggle on, Shift is released before
                        // the unicode keystroke and pressed again after it, so Shift is up on the
                        // remote side while the character is sent and the held state is restored
                        // afterwards.
                        boolean isVirtualKeyCodeShiftNeeded = virtualKey != null ? virtualKey.isShiftNeeded : false;
                        if (!isVirtualKeyCodeShiftNeeded && (isShiftPressed() && Character.isLetter(clocal)))
                            wrapShift = true;

                        if (wrapShift)
                            Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_SHIFT, 0, KEYMODIFIER_MUST);
                        // Sent with key code 0 and only the MUST flag, so toggled Ctrl, Alt or
                        // Meta are not applied on this path.
                        Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, 0, unicode, KEYMODIFIER_MUST);
                        Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, 0, unicode, KEYMODIFIER_MUST);
                        if (wrapShift)
                            Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_SHIFT, 0, KEYMODIFIER_MUST);
                    }
                }
            }
        }
    }

    private int getModifier() {
        // Same as getKeyModifiersForSend plus Meta when Cmd or Win is checked, e.g. Ctrl and Win
        // give 0x100 | 0x40 | 0x10 = 0x150.
        int modifier = KEYMODIFIER_MUST;

        if (isShiftPressed())
            modifier |= KEYMODIFIER_SHIFT;

        if (((ToggleButton) proxy.findViewById(R.id.tbtnKeyAlt)).isChecked()) {
            modifier |= KEYMODIFIER_ALT;
        }

        if (((ToggleButton) proxy.findViewById(R.id.tbtnKeyCtrl)).isChecked()) {
            modifier |= KEYMODIFIER_CTRL;
        }

        if (((ToggleButton) proxy.findViewById(R.id.tbtnCmd)).isChecked() ||
                ((ToggleButton) proxy.findViewById(R.id.tbtnWin)).isChecked())
            modifier |= KEYMODIFIER_META;

        return modifier;
    }

    private boolean isShiftPressed() {
        return (((ToggleButton) proxy.findViewById(R.id.tbtnKeyShift)).isChecked());
    }

    // backspace pressed - send to remote device
    public void deleteSurroundingText(int leftLength, int rightLength) {
        // Sends exactly one backspace per call; leftLength and rightLength are not used.
        Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_BACK, 0, KEYMODIFIER_MUST);
        Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_BACK, 0, KEYMODIFIER_MUST);
    }

    private int getUnicodeOfUnknownCharacter(char clocal) {
        // Widens the UTF-16 char to int; because commitText walks the text by char, a character
        // outside the Basic Multilingual Plane arrives here as two separate surrogate values.
        return clocal;
    }


    public void dispatchTouchEvent(MotionEvent ev) {
        // Only a touch-down triggers adjustText; the relayer is null-checked before use.
        if (inputConnectionRelayer != null &&
                MotionEvent.ACTION_DOWN == ev.getAction()) {
            inputConnectionRelayer.adjustText();
        }
    }

    public void onTouchEvent(MotionEvent ev) {
        // Same check as dispatchTouchEvent, applied to events that reach onTouchEvent.
        if (inputConnectionRelayer != null &&
                MotionEvent.ACTION_DOWN == ev.getAction()) {
            inputConnectionRelayer.adjustText();
        }
    }

    public boolean dispatchKeyEventFromRelayer(KeyEvent e) {
        int keyAction;
        int keyCode = e.getKeyCode();
        // pressedKeys is updated before any toggle is set, so the modifier cases below see the
        // key's new state; actions other than down and up are reported as unhandled.
        switch (e.getAction()) {
            case KeyEvent.ACTION_DOWN:
                pressedKeys.add(keyCode);
                keyAction = Protocol.INPUT_KEY_PRESS;
                break;
            case KeyEvent.ACTION_UP:
                pressedKeys.remove(keyCode);
                keyAction = Protocol.INPUT_KEY_RELEASE;
                break;
            default:
                return false;
        }

        // Computed from the toggles before any modifier case below changes them.
        int modifier = getModifier();

        // F1..F12 are mapped to the remote function keys
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            // Mapped by offset, e.g. F5 gives 4 added to VK_F1.
            Sender.sendKeyAction(keyAction, keyCode - KeyEvent.KEYCODE_F1 + Protocol.VK_F1,
                    0, modifier);
            return true;
        }

        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                // Alt keys update only the Alt toggle and are never sent as keys; with a hardware
                // keyboard the toggle is left alone but the key is still consumed. The toggle
                // stays checked while either side is held.
                if (!Controller.getInstance().isHardwareKeyboardUsed()) {
                    ToggleButton altButton = (ToggleButton) proxy.findViewById(R.id.tbtnKeyAlt);
                    altButton.setChecked(pressedKeys.contains(KeyEvent.KEYCODE_ALT_LEFT) || pressedKeys.contains(KeyEvent.KEYCODE_ALT_RIGHT));
                }
                return true;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                // Shift updates the toggle whether or not a hardware keyboard is used.
                ToggleButton shiftButton = (ToggleButton) proxy.findViewById(R.id.tbtnKeyShift);
                shiftButton.setChecked(pressedKeys.contains(KeyEvent.KEYCODE_SHIFT_LEFT) || pressedKeys.contains(KeyEvent.KEYCODE_SHIFT_RIGHT));
                return true;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                ToggleButton ctrlButton = (ToggleButton) proxy.findViewById(R.id.tbtnKeyCtrl);
                ctrlButton.setChecked(pressedKeys.contains(KeyEvent.KEYCODE_CTRL_LEFT) || pressedKeys.contains(KeyEvent.KEYCODE_CTRL_RIGHT));
                return true;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
                ToggleButton cmdButton = (ToggleButton) proxy.findViewById(R.id.tbtnCmd);
                ToggleButton winButton = (ToggleButton) proxy.findViewById(R.id.tbtnWin);
                // One Meta state drives both the Cmd and Win toggles.
                boolean checked = pressedKeys.contains(KeyEvent.KEYCODE_META_LEFT) || pressedKeys.contains(KeyEvent.KEYCODE_META_RIGHT);
                cmdButton.setChecked(checked);
                winButton.setChecked(checked);
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                Sender.sendKeyAction(keyAction, Protocol.VK_ESCAPE, 0, modifier);
                return true;
            case KeyEvent.KEYCODE_FORWARD_DEL: // delete
                // Forward delete is sent only without a hardware keyboard, but it is consumed in
                // both cases.
                if (!Controller.getInstance().isHardwareKeyboardUsed()) {
                    Sender.sendKeyAction(keyAction, Protocol.VK_DELETE, 0, modifier);
                }
                return true;
            case KeyEvent.KEYCODE_MOVE_HOME:
                Sender.sendKeyAction(keyAction, Protocol.VK_HOME, 0, modifier);
                return true;
            case KeyEvent.KEYCODE_MOVE_END:
                Sender.sendKeyAction(keyAction, Protocol.VK_END, 0, modifier);
                return true;
            case KeyEvent.KEYCODE_INSERT:
                Sender.sendKeyAction(keyAction, Protocol.VK_INSERT, 0, modifier);
                return true;
        }
        // Any other key is reported as unhandled so the caller can process it.
        return false;
    }
}
