/*
 * Holds the numeric vocabulary of the remote-control protocol as int constants: channel ids,
 * packet ids grouped by hundreds, special-action and option codes, virtual-channel control codes
 * and key codes. Only the key-name table carries logic. Two parallel arrays pair each display name
 * with the key code at the same index. They are built lazily by initialize on the first call to
 * any of the three public accessors, and getKeyCodeByName searches them. The other values are
 * compile-time constants that Java copies into the classes using them, so changing one means
 * recompiling those classes too.
 */
package com.mivilin.ignition.android.rc.net;

/**
 * Every member is static, so code uses this class by name; the two lazily built key tables are the
 * only state that ever changes.
 */
public class Protocol {

    /**
     * CHAN_CONTROL is a small plain number, while most channel ids below pack four ASCII letters
     * into one int, first letter in the top byte.
     */
    public static final int CHAN_CONTROL        = 0x01;
    /**
     * 'R' is 0x52, 'C' 0x43, 'T' 0x54 and 'L' 0x4C, so this evaluates to 0x5243544C; each shift
     * puts one char in its own byte, and since every letter is below 0x80 the result stays
     * positive.
     */
    public static final int CHAN_REMOTECONTROL  = ('R' << 24) |('C' << 16) | ('T' << 8) |'L';
    public static final int CHAN_REMOTECURSOR   = ('C' << 24) |('R' << 16) | ('S' << 8) |'R';
    public static final int CHAN_CLIPBOARD      = ('C' << 24) |('L' << 16) | ('I' << 8) |'P';
    public static final int CHAN_FILEXFER       = ('X' << 24) |('F' << 16) | ('E' << 8) |'R';
    public static final int CHAN_PROGRESSIVE    = ('P' << 24) |('R' << 16) | ('O' << 8) |'G';
    /**
     * Unlike its neighbours this id is a literal rather than packed letters; nothing in this class
     * checks that channel ids differ, so a new one must be kept distinct by hand.
     */
    public static final int CHAN_SOUND          = 0x42987612;
    public static final int CHAN_REMOTEPRINT    = ('P' << 24) |('R' << 16) | ('N' << 8) |'T';

    /**
     * Release is 0 and press is 1, so the key state fits a single flag value.
     */
    public static final int INPUT_KEY_RELEASE = 0;
    public static final int INPUT_KEY_PRESS = 1;

    /**
     * Packet ids fall into blocks by hundreds: 101 to 129, 201 to 213, 301 to 316, 501 to 522 and
     * 602. The blocks have gaps (no id here is 109 or 307), so an id cannot be derived as an
     * offset from the first of its block.
     */
    public static final int RCPACKETID_SCREENINFO = 101;
    public static final int RCPACKETID_SCREENINIT = 102;
    public static final int RCPACKETID_CURSORSHAPE = 103;
    public static final int RCPACKETID_SCREENDELTA = 104;
    public static final int RCPACKETID_IDLETIMEOUT = 105;
    public static final int RCPACKETID_CONSOLESTOP = 106;
    public static final int RCPACKETID_CONSOLESTART = 107;
    public static final int RCPACKETID_LZFSCREENINIT = 108;
    public static final int RCPACKETID_WTSINFO = 110;
    public static final int RCPACKETID_MOUSEMOVED = 111;
    public static final int RCPACKETID_MOVE = 112;
    public static final int RCPACKETID_MONITORINFO = 113;
    public static final int RCPACKETID_CURSORSHAPE_WITH_CACHE = 114;
    public static final int RCPACKETID_CURSORSHAPE_USE_CACHE = 115;
    public static final int RCPACKETID_ADAPTIVE_RES_ON = 116;
    public static final int RCPACKETID_ADAPTIVE_RES_OFF = 117;
    public static final int RCPACKETID_BANDWIDTHPROBE = 118;
    public static final int RCPACKETID_LOCALDISCONNECT = 119;
    public static final int RCPACKETID_REDIRECT = 120;
    public static final int RCPACKETID_CANNOT_CHAT = 121;
    public static final int RCPACKETID_CANNOT_DRAW = 122;
    public static final int RCPACKETID_INPUTBLOCK_ON = 123;
    public static final int RCPACKETID_INPUTBLOCK_OFF = 124;
    public static final int RCPACKETID_MONITORINFO_EX = 125;
    public static final int RCPACKETID_MSGBOX = 126;
    public static final int RCPACKETID_ONTHEFLY_ITEM = 127;
    public static final int RCPACKETID_IDLE_IMMINENT = 128;
    public static final int RCPACKETID_JPEG = 129;

    /**
     * 602 is the only id in the 600 range.
     */
    public static final int RCPACKETID_PERMISSION_RESCHANGE = 602;

    /**
     * Declared apart from the other 300-range ids but numbered inside the same block, just after
     * MSGBOX_ANSWER at 314.
     */
    public static final int RCPACKETID_ONTHEFLY_TOGGLE = 315;
    public static final int RCPACKETID_IDLE_POSTPONE = 316;

    public static final int RCPACKETID_CHATLINE = 309;
    public static final int RCPACKETID_MSGBOX_ANSWER = 314;

    public static final int RCPACKETID_KBD = 301;
    public static final int RCPACKETID_MOUSE = 302;
    public static final int RCPACKETID_GETCLIPBOARD = 303;
    public static final int RCPACKETID_WANTAUTOCLIPBOARD = 304;
    public static final int RCPACKETID_SPECIAL = 305;
    public static final int RCPACKETID_SETSCREEN = 306;
    public static final int RCPACKETID_REQWTSCHANGE = 308;
    public static final int RCPACKETID_MONITORCHANGE = 310;
    public static final int RCPACKETID_QUALITYSCALE = 311;
    public static final int RCPACKETID_SETCPULIMIT = 312;
    public static final int RCPACKETID_MONITORCHANGE_EX = 313;

    /**
     * The FILESEND ids run 205 to 210 and the batch ids follow at 211 and 212, so the file-related
     * ids form one unbroken stretch.
     */
    public static final int RCPACKETID_ACK = 201;
    public static final int RCPACKETID_CLIPBOARD = 202;
    public static final int RCPACKETID_AUTOCLIPBOARD = 203;

    public static final int RCPACKETID_CONSOLEDATA = 204;

    public static final int RCPACKETID_FILESEND = 205;
    public static final int RCPACKETID_FILEDATA = 206;
    public static final int RCPACKETID_FILEEND  = 207;
    public static final int RCPACKETID_FILESEND_OK = 208;
    public static final int RCPACKETID_FILESEND_CANCEL = 209;
    public static final int RCPACKETID_FILESEND_ERROR = 210;
    public static final int RCPACKETID_FILEBATCH = 211;
    public static final int RCPACKETID_FILEBATCH_END = 212;
    public static final int RCPACKETID_CLIPBOARDERROR = 213;

    /**
     * Sound ids use three sub-blocks: 501 to 505 for prefs and stream, 510 to 513 for control and
     * format, and 520 to 522 for the mixer.
     */
    public static final int RCPACKETID_REMSND_GET_PREFS = 501;
    public static final int RCPACKETID_REMSND_PREFS = 502;
    public static final int RCPACKETID_REMSND_STREAM_INIT = 503;
    public static final int RCPACKETID_REMSND_STREAM_DATA = 504;
    public static final int RCPACKETID_REMSND_STREAM_END = 505;

    public static final int RCPACKETID_REMSND_CTRL_START = 510;
    public static final int RCPACKETID_REMSND_CTRL_STOP = 511;
    public static final int RCPACKETID_REMSND_CTRL_BWSET = 512;
    public static final int RCPACKETID_REMSND_FORMAT_SUPPORT = 513;
    /**
     * These two values, 1 and 2, are declared among the 5xx packet ids but numbered separately
     * from them.
     */
    public static final int RC_REMSND_MIXER_CTRL_SET_INPUT_VOLUME = 1;
    public static final int RC_REMSND_MIXER_CTRL_GET_INPUT_VOLUME = 2;
    public static final int RCPACKETID_REMSND_MIXER_CTRL = 520;
    public static final int RCPACKETID_REMSND_MIXER_BY_NAME = 521;
    public static final int RCPACKETID_REMSND_MIXER_INFO = 522;


    public static final int SCREENDELTA_PACKETSIZE = 40;
    /**
     * RAMIRRMOVE values 0 to 2 form their own small enumeration, unrelated to the packet ids or to
     * SCREENDELTA_PACKETSIZE above.
     */
    public static final int RAMIRRMOVE_MOVE = 0;
    public static final int RAMIRRMOVE_PAINT = 1;
    public static final int RAMIRRMOVE_BACKBUFFER = 2;

    /**
     * Same value of 40 as SCREENDELTA_PACKETSIZE, but a separate constant, so either can change
     * alone.
     */
    public static final int JPEG_PACKETSIZE = 40;

    /**
     * Special-action codes are not declared in numeric order. Between ALTF01 at 7 and ALTF12 at 18
     * lie twelve values counting both ends, the same count as F1 to F12.
     */
    public static final int RCPK_SPEC_CTRLALTDEL = 1;
    public static final int RCPK_SPEC_CTRLALTBKSP = 2;
    public static final int RCPK_SPEC_PRTSC = 3;
    public static final int RCPK_SPEC_ALTTAB = 4;
    public static final int RCPK_SPEC_CTRLSHIFTESC = 5;
    public static final int RCPK_SPEC_CTRLESC = 6;
    public static final int RCPK_SPEC_ALTF01 = 7;
    public static final int RCPK_SPEC_ALTF12 = 18;
    public static final int RCPK_SPEC_CAPSLOCK = 22;
    public static final int RCPK_SPEC_WANTSLOWLINK = 21;
    public static final int RCPK_SPEC_WANTSFASTLINK = 23;
    public static final int RCPK_SPEC_WANTSQUALITYAUTO = 24;
    public static final int RCPK_SPEC_WANTSQUALITYLOW = 25;
    public static final int RCPK_SPEC_WANTSQUALITYHIGH = 26;
    public static final int RCPK_SPEC_WANTSQUALITYMED = 27;
    /**
     * WANTSQUALITYJPEG jumps to 42, well past the other quality codes 24 to 27 and 31.
     */
    public static final int RCPK_SPEC_WANTSQUALITYJPEG = 42;
    public static final int RCPK_SPEC_DRAWMODE_ON = 28;
    public static final int RCPK_SPEC_DRAWMODE_OFF = 29;
    public static final int RCPK_SPEC_DRAWMODE_CLS = 30;

    public static final int RCPK_SPEC_WANTSQUALITYDIALUP = 31;
    public static final int RCPK_SPEC_LASERPOINTER_ON = 32;
    public static final int RCPK_SPEC_LASERPOINTER_OFF = 33;

    /**
     * DISCONNECT and FOCUSLOST take 20 and 19, filling the values between ALTF12 at 18 and
     * WANTSLOWLINK at 21.
     */
    public static final int RCPK_SPEC_DISCONNECT = 20;
    public static final int RCPK_SPEC_FOCUSLOST = 19;

    // On-the-fly changeable options
    public static final int RC_ONTHEFLY_SCREENBLANK = 2;
    public static final int RC_ONTHEFLY_INPUTBLOCK = 3;

    /**
     * 5840 bytes per virtual-channel packet; DEFAULT_CHANBUFFER_SIZE below, 65536, holds 11 full
     * packets (11 × 5840 = 64240) with room to spare.
     */
    public static final int VCHANNEL_PACKET_SIZE = 5840;


    public static final int DEFAULT_CHANBUFFER_SIZE = 65536;
    /**
     * Control codes 1 to 5 for a virtual channel; the first two are a pause request and its
     * acknowledgement, and RESUMESEND at 3 follows them.
     */
    public static final int VCHANNEL_CTRL_PAUSESEND_WITH_DISCARD_PENDING = 1;
    public static final int VCHANNEL_CTRL_PAUSESEND_WITH_DISCARD_PENDING_ACK = 2;
    public static final int VCHANNEL_CTRL_RESUMESEND = 3;
    public static final int VCHANNEL_CTRL_BANDWIDTHINFO = 4;
    public static final int VCHANNEL_CTRL_HEARTBEAT = 5;

    /**
     * Key and button codes follow the Windows virtual-key numbering. MBUTTON is 0x04 because 0x03
     * belongs to VK_CANCEL.
     */
    public static final int VK_LBUTTON        = 0x01;
    public static final int VK_RBUTTON        = 0x02;
    public static final int VK_MBUTTON        = 0x04;

    public static final int VK_CANCEL         = 0x03;
    public static final int VK_BACK           = 0x08;
    public static final int VK_TAB            = 0x09;

    public static final int VK_CLEAR          = 0x0C;
    public static final int VK_RETURN         = 0x0D;

    public static final int VK_SHIFT          = 0x10;
    public static final int VK_CONTROL        = 0x11;
    public static final int VK_MENU           = 0x12;
    public static final int VK_PAUSE          = 0x13;
    public static final int VK_CAPITAL        = 0x14;

    /**
     * KANA and HANGUL share 0x15, and HANJA and KANJI share 0x19, so mapping a code back to a
     * single constant name is not one-to-one.
     */
    public static final int VK_KANA           = 0x15;
    public static final int VK_HANGUL         = 0x15;
    public static final int VK_JUNJA          = 0x17;
    public static final int VK_FINAL          = 0x18;
    public static final int VK_HANJA          = 0x19;
    public static final int VK_KANJI          = 0x19;

    public static final int VK_ESCAPE         = 0x1B;

    public static final int VK_CONVERT        = 0x1C;
    public static final int VK_NONCONVERT     = 0x1D;
    public static final int VK_ACCEPT         = 0x1E;
    public static final int VK_MODECHANGE     = 0x1F;

    public static final int VK_SPACE          = 0x20;
    public static final int VK_PRIOR          = 0x21;
    public static final int VK_NEXT           = 0x22;
    public static final int VK_END            = 0x23;
    public static final int VK_HOME           = 0x24;
    public static final int VK_LEFT           = 0x25;
    public static final int VK_UP             = 0x26;
    public static final int VK_RIGHT          = 0x27;
    public static final int VK_DOWN           = 0x28;
    public static final int VK_SELECT         = 0x29;
    public static final int VK_PRINT          = 0x2A;
    public static final int VK_EXECUTE        = 0x2B;
    public static final int VK_SNAPSHOT       = 0x2C;
    public static final int VK_INSERT         = 0x2D;
    public static final int VK_DELETE         = 0x2E;
    public static final int VK_HELP           = 0x2F;

    /**
     * Digit and letter codes equal the ASCII codes of '0' to '9' and 'A' to 'Z', so for an
     * uppercase char c the code is just (int) c; for example 'K' gives 0x4B.
     */
    public static final int VK_KEY_0          = 0x30;
    public static final int VK_KEY_1          = 0x31;
    public static final int VK_KEY_2          = 0x32;
    public static final int VK_KEY_3          = 0x33;
    public static final int VK_KEY_4          = 0x34;
    public static final int VK_KEY_5          = 0x35;
    public static final int VK_KEY_6          = 0x36;
    public static final int VK_KEY_7          = 0x37;
    public static final int VK_KEY_8          = 0x38;
    public static final int VK_KEY_9          = 0x39;

    public static final int VK_KEY_A          = 0x41;
    public static final int VK_KEY_B          = 0x42;
    public static final int VK_KEY_C          = 0x43;
    public static final int VK_KEY_D          = 0x44;
    public static final int VK_KEY_E          = 0x45;
    public static final int VK_KEY_F          = 0x46;
    public static final int VK_KEY_G          = 0x47;
    public static final int VK_KEY_H          = 0x48;
    public static final int VK_KEY_I          = 0x49;
    public static final int VK_KEY_J          = 0x4A;
    public static final int VK_KEY_K          = 0x4B;
    public static final int VK_KEY_L          = 0x4C;
    public static final int VK_KEY_M          = 0x4D;
    public static final int VK_KEY_N          = 0x4E;
    public static final int VK_KEY_O          = 0x4F;
    public static final int VK_KEY_P          = 0x50;
    public static final int VK_KEY_Q          = 0x51;
    public static final int VK_KEY_R          = 0x52;
    public static final int VK_KEY_S          = 0x53;
    public static final int VK_KEY_T          = 0x54;
    public static final int VK_KEY_U          = 0x55;
    public static final int VK_KEY_V          = 0x56;
    public static final int VK_KEY_W          = 0x57;
    public static final int VK_KEY_X          = 0x58;
    public static final int VK_KEY_Y          = 0x59;
    public static final int VK_KEY_Z          = 0x5A;

    public static final int VK_LWIN           = 0x5B;
    public static final int VK_RWIN           = 0x5C;
    public static final int VK_APPS           = 0x5D;

    /**
     * Numpad digits are contiguous from 0x60, so VK_NUMPAD0 + d is digit d; 7 gives 0x67.
     */
    public static final int VK_NUMPAD0        = 0x60;
    public static final int VK_NUMPAD1        = 0x61;
    public static final int VK_NUMPAD2        = 0x62;
    public static final int VK_NUMPAD3        = 0x63;
    public static final int VK_NUMPAD4        = 0x64;
    public static final int VK_NUMPAD5        = 0x65;
    public static final int VK_NUMPAD6        = 0x66;
    public static final int VK_NUMPAD7        = 0x67;
    public static final int VK_NUMPAD8        = 0x68;
    public static final int VK_NUMPAD9        = 0x69;
    public static final int VK_MULTIPLY       = 0x6A;
    public static final int VK_ADD            = 0x6B;
    public static final int VK_SEPARATOR      = 0x6C;
    public static final int VK_SUBTRACT       = 0x6D;
    public static final int VK_DECIMAL        = 0x6E;
    public static final int VK_DIVIDE         = 0x6F;
    /**
     * F1 to F24 are contiguous from 0x70, so function key n is VK_F1 + n - 1; F12 is 0x70 + 11 =
     * 0x7B.
     */
    public static final int VK_F1             = 0x70;
    public static final int VK_F2             = 0x71;
    public static final int VK_F3             = 0x72;
    public static final int VK_F4             = 0x73;
    public static final int VK_F5             = 0x74;
    public static final int VK_F6             = 0x75;
    public static final int VK_F7             = 0x76;
    public static final int VK_F8             = 0x77;
    public static final int VK_F9             = 0x78;
    public static final int VK_F10            = 0x79;
    public static final int VK_F11            = 0x7A;
    public static final int VK_F12            = 0x7B;
    public static final int VK_F13            = 0x7C;
    public static final int VK_F14            = 0x7D;
    public static final int VK_F15            = 0x7E;
    public static final int VK_F16            = 0x7F;
    public static final int VK_F17            = 0x80;
    public static final int VK_F18            = 0x81;
    public static final int VK_F19            = 0x82;
    public static final int VK_F20            = 0x83;
    public static final int VK_F21            = 0x84;
    public static final int VK_F22            = 0x85;
    public static final int VK_F23            = 0x86;
    public static final int VK_F24            = 0x87;


    public static final int VK_NUMLOCK        = 0x90;
    public static final int VK_SCROLL         = 0x91;

    public static final int VK_OEM_1          = 0xBA;   // ';:' for US
    public static final int VK_OEM_PLUS       = 0xBB;   // '+' any country
    public static final int VK_OEM_COMMA      = 0xBC;   // ',' any country
    public static final int VK_OEM_MINUS      = 0xBD;   // '-' any country
    public static final int VK_OEM_PERIOD     = 0xBE;   // '.' any country
    public static final int VK_OEM_2          = 0xBF;   // '/?' for US
    public static final int VK_OEM_3          = 0xC0;   // '`~' for US
    public static final int VK_OEM_4          = 0xDB;   //  '[{' for US
    public static final int VK_OEM_5          = 0xDC;   //  '\|' for US
    public static final int VK_OEM_6          = 0xDD;   //  ']}' for US
    public static final int VK_OEM_102        = 0xE2;   //  'Angle bracket or backslash'

    public static final int VK_ATTN           = 0xF6;
    public static final int VK_CRSEL          = 0xF7;
    public static final int VK_EXSEL          = 0xF8;
    public static final int VK_EREOF          = 0xF9;
    public static final int VK_PLAY           = 0xFA;
    public static final int VK_ZOOM           = 0xFB;
    public static final int VK_NONAME         = 0xFC;
    public static final int VK_PA1            = 0xFD;
    public static final int VK_OEM_CLEAR      = 0xFE;

    /**
     * An alias of VK_OEM_3 (0xC0), not a separate key.
     */
    public static final int VK_BACK_QUOTE     = VK_OEM_3;
    public static final int VK_QUOTE          = 0xDE;   //  ''"' for US

    /**
     * Left and right variants alternate from 0xA0 to 0xA5, while the side-neutral SHIFT, CONTROL
     * and MENU stay at 0x10 to 0x12.
     */
    public static final int VK_LSHIFT         = 0xA0;
    public static final int VK_RSHIFT         = 0xA1;
    public static final int VK_LCONTROL       = 0xA2;
    public static final int VK_RCONTROL       = 0xA3;
    public static final int VK_LMENU          = 0xA4;
    public static final int VK_RMENU          = 0xA5;

    /**
     * Parallel lookup tables, null until initialize runs; keyNames[i] names the key whose code is
     * keyCodes[i].
     */
    private static int[] keyCodes;
    private static String [] keyNames;

    /**
     * Returns the shared table itself, not a copy, so a caller writing into it changes what
     * getKeyCodeByName finds later.
     */
    public final static String[] getKeyNames () {
        if (keyNames == null) {
            initialize();
        }
        return keyNames;
    }

    /**
     * Checks only its own array, which is enough because initialize always assigns both.
     */
    public final static int[] getKeyCodes() {
        if (keyCodes == null) {
            initialize();
        }
        return keyCodes;
    }

    /**
     * Compares names case-insensitively. For example "page up" matches "Page Up" at index 10 and
     * returns VK_PRIOR, 0x21. A name with no match, including null because equalsIgnoreCase(null)
     * is false, yields 0. That is the same code "None" maps to, so callers cannot tell the two
     * apart.
     */
    public static int getKeyCodeByName(String name) {
        int result = 0;
        if (keyNames == null || keyCodes == null)
            initialize();
        // Searching backwards only matters if two names matched the same input; with the present
        // distinct names the first and last match coincide.
        for(int i = keyNames.length - 1;i>=0;i--) {
            if (keyNames[i].equalsIgnoreCase(name)) {
                result = keyCodes[i];
                break;
            }
        }
        return result;
    }

    /**
     * Builds both tables together. Each holds 30 entries, and their orders must stay aligned,
     * since an insertion in only one array shifts every later pairing.
     */
    private final static void initialize() {
        keyNames = new String[] {
                "None",
                "Enter",
                "Escape",
                "Tab",
                "Space",
                "Backspace",
                "Insert",
                "Delete",
                "Home",
                "End",
                "Page Up",
                "Page Down",
                "Left",
                "Up",
                "Right",
                "Down",
                "Num Lock",
                "Scroll Lock",
                "F1",
                "F2",
                "F3",
                "F4",
                "F5",
                "F6",
                "F7",
                "F8",
                "F9",
                "F10",
                "F11",
                "F12"
        };
        // Entry 0 is the plain number 0 for "None"; every other entry is a VK constant in the same
        // order as the names.
        keyCodes = new int[] {
                0,
                VK_RETURN,
                VK_ESCAPE,
                VK_TAB,
                VK_SPACE,
                VK_BACK,
                VK_INSERT,
                VK_DELETE,
                VK_HOME,
                VK_END,
                VK_PRIOR,
                VK_NEXT,
                VK_LEFT,
                VK_UP,
                VK_RIGHT,
                VK_DOWN,
                VK_NUMLOCK,
                VK_SCROLL,
                VK_F1,
                VK_F2,
                VK_F3,
                VK_F4,
                VK_F5,
                VK_F6,
                VK_F7,
                VK_F8,
                VK_F9,
                VK_F10,
                VK_F11,
                VK_F12
        };
    }

}
