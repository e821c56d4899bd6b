/*
 * Translates Android key events and Unicode characters into the virtual key codes and modifier
 * flags that the Protocol class defines for the remote host. A KeyConverter instance is built from
 * one KeyEvent. Its constructor fixes the key code and three flags that tell the caller whether to
 * send the key to the host, let the system handle it, or open the settings popup. Two static
 * tables map code points to VirtualKey records. getVirtualKey checks the macOS table first when
 * asked and falls back to the base table. isSpecialKey and isControlCode let callers decide
 * beforehand which path a key or character should take.
 */
package com.mivilin.ignition.android.rc.ui.input;

import android.view.KeyEvent;

import com.mivilin.ignition.android.rc.net.Protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * virtual keycodes and modifiers for local HDX and RC
 * 
 */
public class KeyConverter 
{
    
    /**
     * Holds a Protocol VK code for mapped keys. For Alt and Shift it holds Android's own keycode,
     * and it stays 0 for the menu key and for any unlisted key.
     */
    private int keyCode = 0;
    private int keyModifier  = 0;
    /**
     * Set only for the menu key. It tells the caller to open settings instead of forwarding the
     * key.
     */
    private boolean popupSettings = false;
    /**
     * When true, the caller should let Android process the event itself. In the shown code only
     * Alt and Shift set it.
     */
    private boolean propagateEvent = false;
    /**
     * Starts true, so every key sends unless its case clears it. Only the modifier keys and the
     * menu key clear it.
     */
    private boolean sendEvent = true;
    
    /**
     * returns true if the given key is a control, modifier or arrow key
     * 
     * @param key - KeyEvent object
     * @return true if the given key is a control, modifier or arrow key
     */
    public static boolean isSpecialKey(KeyEvent key) {
        // The accepted keycodes are exactly the 15 cases the constructor handles. A true result
        // therefore means the constructor will set a mapped code or a flag instead of falling to
        // the 0 default.
        boolean isSpecialKey = false;
        
        switch (key.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_SYM:
            case KeyEvent.KEYCODE_EXPLORER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MENU:
                isSpecialKey = true;
                break;
        }
        return isSpecialKey;
    }
    
    /**
     * generate the special keymodifiers and keycodes depending on the device's
     * keyboard or depending on what key is triggered, so both HDX and RC can
     * send the according keycode to the RC host
     * 
     * @param key - Android's keyevent
     */
    public KeyConverter(KeyEvent key) 
    {
        // Fields keep their declared defaults unless a case overrides them. For example,
        // KEYCODE_TAB changes only keyCode, so sendEvent stays true and propagateEvent stays
        // false.
        switch (key.getKeyCode())
        { 
            case KeyEvent.KEYCODE_DPAD_UP:
                keyCode = Protocol.VK_UP; // VK_UP
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyCode = Protocol.VK_DOWN; // VK_DOWN
                break;                
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyCode = Protocol.VK_LEFT; // VK_LEFT
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyCode = Protocol.VK_RIGHT; // VK_RIGHT
                break;    
            // modifier keys are passed on to the system instead of being sent
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                propagateEvent = true;
                sendEvent = false;
                // The Android keycode is kept here, not a Protocol code. Since sendEvent is false,
                // the value only matters to callers that read it for local handling.
                keyCode = key.getKeyCode();
                break;
            case KeyEvent.KEYCODE_TAB:
                keyCode = Protocol.VK_TAB; // VK_TAB
                break;
            case KeyEvent.KEYCODE_SPACE:
                keyCode = Protocol.VK_SPACE; // VK_SPACE
                break;
            case KeyEvent.KEYCODE_SYM:
                keyCode = Protocol.VK_APPS; // VK_APPS
                break;
            case KeyEvent.KEYCODE_EXPLORER:
                // Only propagation is cleared here. sendEvent keeps its default true, so this key
                // is forwarded as the left Windows key.
                propagateEvent = false;
                keyCode = Protocol.VK_LWIN; // VK_LWIN
                break;
            case KeyEvent.KEYCODE_ENTER:
                keyCode = Protocol.VK_RETURN; // VK_RETURN
                break;
            case KeyEvent.KEYCODE_DEL:
                keyCode = Protocol.VK_BACK; // VK_BACK
                break;
            // menu key
            case KeyEvent.KEYCODE_MENU:
                // keyCode is not assigned in this case and keeps its initial 0. Neither sending
                // nor propagation happens, so the only effect is the settings flag.
                popupSettings = true;
                propagateEvent = false;
                sendEvent = false;
                break;    
            default:
                // Unlisted keys end with code 0, sendEvent still true and propagateEvent still
                // false. Callers should use isSpecialKey or the Unicode tables to route ordinary
                // characters.
                keyCode = 0;
        }
    }

    public int getKeyCode() {
        return  keyCode;
    }

    /**
     * Returns the modifier field, which the constructor leaves at its initial 0.
     */
    public int getKeyModifier() {
        return  keyModifier;
    }
    
    public boolean isPopupSettings() {
        return popupSettings;
    }
    
    public boolean propagateEvent() {
        return propagateEvent;
    }

    public boolean sendEvent() {
        return sendEvent;
    }
    
    /**
     * maps unicode characters to Windows virtual keycodes and the modifiers needed to produce them;
     * this conversion table is used for both macOS and Windows as the base map
     */
    public static Map<Integer, VirtualKey> unicodeToVirtualKeyMap = new HashMap<Integer, VirtualKey>(){
		// The anonymous subclass of the serializable HashMap declares its own serial id. The
		// instance-initializer block below fills the map when the class loads.
		private static final long serialVersionUID = -5090722552505344184L;
	
		{
		    // Uppercase letters map to their own code with Shift. Lowercase letters map to the
		    // same code without Shift, offset by 'a' - 'A' (32). For example, 'a' (97) gives
		    // VirtualKey(65, no Shift) and 'A' (65) gives VirtualKey(65, Shift).
		    for (int i = 'A'; i <= 'Z'; i++) {
		        put(i, new VirtualKey(i, true));
		        put(i + ('a' - 'A'), new VirtualKey(i));
		    }
		    // Digit characters map to virtual codes equal to their character values: '0' + i
		    // covers 48 through 57.
		    for(int i = 0; i <= 9; i++) {
		        put('0' + i, new VirtualKey('0' + i));
		    }
		    // These three entries are the only ones in the base table with isSpecialKey set. This
		    // lets consumers tell editing and whitespace keys apart from printable characters.
		    put((int)'\010', new VirtualKey(Protocol.VK_BACK, false, true));
		    put((int)'\n', new VirtualKey(Protocol.VK_RETURN, false, true));
		    put((int)' ', new VirtualKey(Protocol.VK_SPACE, false, true)); 
		    // Shifted punctuation reuses the code of the key it shares with an unshifted
		    // character, with the Shift flag set. For example, '!' becomes key '1' plus Shift, and
		    // ':' becomes VK_OEM_1 plus Shift while ';' is VK_OEM_1 alone.
		    put((int)'!', new VirtualKey('1', true));
		    put((int)'"', new VirtualKey(Protocol.VK_QUOTE, true));
		    put((int)'#', new VirtualKey('3', true));
		    put((int)'$', new VirtualKey('4', true));
		    put((int)'%', new VirtualKey('5', true));
		    put((int)'&', new VirtualKey('7', true));
		    put((int)'\'', new VirtualKey(Protocol.VK_QUOTE));
		    put((int)'(', new VirtualKey('9', true));
		    put((int)')', new VirtualKey('0', true));
		    put((int)'*', new VirtualKey('8', true));
		    put((int)'+', new VirtualKey(Protocol.VK_OEM_PLUS, true));
		    put((int)',', new VirtualKey(Protocol.VK_OEM_COMMA));
		    put((int)'-', new VirtualKey(Protocol.VK_OEM_MINUS));
		    put((int)'.', new VirtualKey(Protocol.VK_OEM_PERIOD));
		    put((int)'/', new VirtualKey(Protocol.VK_OEM_2));
		    put((int)':', new VirtualKey(Protocol.VK_OEM_1, true));
		    put((int)';', new VirtualKey(Protocol.VK_OEM_1));
		    put((int)'<', new VirtualKey(Protocol.VK_OEM_COMMA, true));
		    put((int)'=', new VirtualKey(Protocol.VK_OEM_PLUS));
		    put((int)'>', new VirtualKey(Protocol.VK_OEM_PERIOD, true));
		    put((int)'?', new VirtualKey(Protocol.VK_OEM_2, true));
		    put((int)'@', new VirtualKey('2', true));
		    put((int)'[', new VirtualKey(Protocol.VK_OEM_4));
		    put((int)'\\', new VirtualKey(Protocol.VK_OEM_5));
		    put((int)']', new VirtualKey(Protocol.VK_OEM_6));
		    put((int)'^', new VirtualKey('6', true));
		    put((int)'_', new VirtualKey(Protocol.VK_OEM_MINUS, true));
		    put((int)'`', new VirtualKey(Protocol.VK_OEM_3));
		    put((int)'{', new VirtualKey(Protocol.VK_OEM_4, true));
		    put((int)'|', new VirtualKey(Protocol.VK_OEM_5, true));
		    put((int)'}', new VirtualKey(Protocol.VK_OEM_6, true));
		    put((int)'~', new VirtualKey(Protocol.VK_OEM_3, true));
		}
    };
    
    /**
     * this conversion table is used if the RC host OS is macOS
     */
    public static Map<Integer, VirtualKey> unicodeToVirtualKeyMapMac = new HashMap<Integer, VirtualKey>() {
        // Overlay entries for a macOS host. Every entry sets isAltNeeded, so the character is
        // produced by holding Alt, and for the last three entries Shift too, on the given base
        // key.
        private static final long serialVersionUID = -1047602369897135022L;

    {
	put((int)'\u00A1', new VirtualKey('1', false, false, true));
	put((int)'\u2122', new VirtualKey('2', false, false, true));
	put((int)'\u00A3', new VirtualKey('3', false, false, true));
	put((int)'\u00A2', new VirtualKey('4', false, false, true));
	put((int)'\u221E', new VirtualKey('5', false, false, true));
	put((int)'\u00A7', new VirtualKey('6', false, false, true));
	put((int)'\u00B6', new VirtualKey('7', false, false, true));
	put((int)'\u2022', new VirtualKey('8', false, false, true));
	put((int)'\u2260', new VirtualKey('9', false, false, true));
	put((int)'\u0153', new VirtualKey('Q', false, false, true));
	put((int)'\u2211', new VirtualKey('W', false, false, true));
	put((int)'\u00AE', new VirtualKey('R', false, false, true));
	put((int)'\u2020', new VirtualKey('T', false, false, true));
	put((int)'\u00A5', new VirtualKey('Y', false, false, true));
	put((int)'\u00F8', new VirtualKey('O', false, false, true));
	put((int)'\u03C0', new VirtualKey('P', false, false, true));
	put((int)'\u201C', new VirtualKey(Protocol.VK_OEM_4,false,false,true));
	put((int)'\u2018', new VirtualKey(Protocol.VK_OEM_6,false,false,true));
	put((int)'\u00E5', new VirtualKey('A',false,false,true));
	put((int)'\u00DF', new VirtualKey('S',false,false,true));
	put((int)'\u2202', new VirtualKey('D',false,false,true));
	put((int)'\u0192', new VirtualKey('F',false,false,true));
	put((int)'\u00A9', new VirtualKey('G',false,false,true));
	put((int)'\u02D9', new VirtualKey('H',false,false,true));
	put((int)'\u2206', new VirtualKey('J',false,false,true));
	put((int)'\u02DA', new VirtualKey('K',false,false,true));
	put((int)'\u00AC', new VirtualKey('L',false,false,true));
	put((int)'\u2026', new VirtualKey(Protocol.VK_OEM_1,false,false,true));
	put((int)'\u00E6', new VirtualKey(Protocol.VK_QUOTE,false,false,true));
	put((int)'\u00AB', new VirtualKey(Protocol.VK_OEM_5,false,false,true));
	put((int)'\u03A9', new VirtualKey('Z',false,false,true));
	put((int)'\u2248', new VirtualKey('X',false,false,true));
	put((int)'\u00E7', new VirtualKey('C',false,false,true));
	put((int)'\u221A', new VirtualKey('V',false,false,true));
	put((int)'\u2228', new VirtualKey('B',false,false,true));
	put((int)'\u00B5', new VirtualKey('M',false,false,true));
	put((int)'\u2264', new VirtualKey(Protocol.VK_OEM_COMMA,false,false,true));
	put((int)'\u2265', new VirtualKey(Protocol.VK_OEM_PERIOD,false,false,true));
	put((int)'\u00F7', new VirtualKey(Protocol.VK_OEM_2,false,false,true));
	// This entry is keyed by a plain int code point instead of a char literal. It maps to key '2'
	// with both Shift and Alt.
	put(8364, new VirtualKey('2', true,false,true));
	// The base table also has a '`' entry. Because getVirtualKey checks this table first for
	// macOS, a Mac host gets VK_OEM_102 with Shift and Alt instead of VK_OEM_3.
	put((int)'`', new VirtualKey(Protocol.VK_OEM_102, true,false,true));
	put((int)'\u02DC', new VirtualKey('N', true,false,true));
	}
	};
	
    /**
     * Returns null if neither table holds the code point. Callers must handle that case, for
     * example for any character outside ASCII on a non-Mac host.
     */
    public static VirtualKey getVirtualKey(int unicode, boolean forMac) {
		VirtualKey ret = null;
		if (forMac) {
		    ret = unicodeToVirtualKeyMapMac.get(unicode);
		}

		if (ret == null) {
		    ret = unicodeToVirtualKeyMap.get(unicode);
		}
		return ret;
    }
	
	public static boolean isControlCode(int unicode) {
		// Accepts the C0 range 0-31 and the range 127-159, which covers DEL and the C1 controls.
		// Backspace (8) and newline (10) count as control codes here even though the base table
		// maps them.
		return (unicode >= 0 && unicode <= 31) || (unicode >= 127 && unicode <= 159);
	}
	
    /**
     * A mutable record of one key press to send: the virtual key code plus flags for Shift, Alt
     * and special-key handling. Each constructor defaults any omitted flag to false.
     */
    public static class VirtualKey {
		public int virtualKeyCode;
		public boolean isShiftNeeded;
		public boolean isSpecialKey;
		public boolean isAltNeeded;
		
        public VirtualKey(int virtualKeyCode, boolean isShiftNeeded) {
			super();
			this.virtualKeyCode = virtualKeyCode;
			this.isShiftNeeded = isShiftNeeded;
			this.isSpecialKey = false;
			this.isAltNeeded = false;
		}
        
        public VirtualKey(int virtualKeyCode, boolean isShiftNeeded, boolean isSpecialKey) {
			super();
			this.virtualKeyCode = virtualKeyCode;
			this.isShiftNeeded = isShiftNeeded;
			this.isSpecialKey = isSpecialKey;
			this.isAltNeeded = false;
		}

        public VirtualKey(int virtualKeyCode) {
			super();
			this.virtualKeyCode = virtualKeyCode;
			this.isShiftNeeded = false;
			this.isSpecialKey = false;
			this.isAltNeeded = false;
		}

        public VirtualKey(int virtualKeyCode, boolean isShiftNeeded, boolean isSpecialKey, boolean isAltNeeded) {
			super();
			this.virtualKeyCode = virtualKeyCode;
			this.isShiftNeeded = isShiftNeeded;
			this.isSpecialKey = isSpecialKey;
			this.isAltNeeded = isAltNeeded;
		}
    }
}
