package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.util.AttributeSet;

import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * EditText implementation special for the security code field. 
 */
public class EditTextSecurityCode extends EditTextCustom {

	private static FileLogger.Logger logger = FileLogger.getLogger(EditTextSecurityCode.class.getSimpleName());
	
	private static final String DASH = "-";
	private static final char DASH_CHAR = DASH.charAt(0);
	/**
	 * The field always holds MAX_LENGTH characters: four code characters, the dash at index
	 * DASH_POSITION and four more, e.g. "AB12-CD34". Empty slots are spaces.
	 */
	private static final int MAX_LENGTH = 9;
	private static final int DASH_POSITION = 4;
	
	/**
	 * Set while this class edits the text itself, so the filter and the re-entrant onTextChanged
	 * calls caused by those edits leave the text alone.
	 */
	private boolean changing = false;
	
	public EditTextSecurityCode(Context context) {
		super(context);
		init();
	}

	public EditTextSecurityCode(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextSecurityCode(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
    	try {
    		setFilters(new InputFilter[] { new InputFilter.AllCaps(), new AlphaNumericFilter() } );
    	} catch(Exception e) {
    		GuardianInterface.handleException(e);
    	}
	}
	
	public void reset() {
		setText("");
	}

	private static boolean isAlphanumeric(char c) {
		return Character.isDigit(c) 
				|| ((c >= 'a') && (c <= 'z'))
				|| ((c >= 'A') && (c <= 'Z'))
		;
	}
	
    private class AlphaNumericFilter implements InputFilter {

       @Override
       public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	       // Only single-character input is checked; pasted text passes through and is cleaned in
	       // onTextChanged. A dash is kept only when typed at DASH_POSITION.
	       if ((source.length() == 1) && ! changing) {
	    	   char c = source.charAt(0);
	    	   if (!isAlphanumeric(c) && !(c == DASH_CHAR && dstart == DASH_POSITION)) {
	    		   return "";
	    	   }
	       }
	       
	       // keep original
	       return null;
       }               
    }

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		try {
			if(!changing) {
				changing = true;
				
				logger.d("onTextChanged(length=" + text.length() + ",start=" + start + ",before=" + before + ",after=" + after + ")");
				
				Editable s = getEditableText();
				
				int final_selection_start = -1;
				
				super.onTextChanged(text, start, before, after);
				
				String chunk = text.toString().substring(start, start + after);
				// Deleting the dash at index 4 deletes the character before it instead: the dash
				// is put back and index 3 is removed.
				if(before == 1 && after == 0 && chunk.length() == 0) {
					// deleted a character, we need to fill in some symbol on the right hand side to keep all the symbols in place and we must move the dash if neccessary
					if(start == DASH_POSITION) {
						s.insert(DASH_POSITION, DASH);
						start--;
						s.replace(start, start + 1, "");
					}
					
					// Deleting left of the dash shifts the first half left by one. E.g. deleting B
					// from "ABCD-EFGH" gives "ACD-EFGH", then "ACDE-FGH", padded to "ACDE-FGH ".
					if(start < DASH_POSITION) {
						char shift_char = s.charAt(DASH_POSITION);
						s.replace(DASH_POSITION - 1, DASH_POSITION, shift_char + "");
						s.replace(DASH_POSITION, DASH_POSITION + 1, DASH_CHAR + "");
					}
					final_selection_start = start;
				} else if(before == 0 && after == 1 && chunk.length() > 0) {
					// The typed character is removed and then written over the slot at start, so
					// it overwrites the next space instead of shifting the rest.
					s.replace(start, start + after, ""); // get rid of the added character, we're going to insert it something else later
					
					// character adding
					if(start == DASH_POSITION && chunk.charAt(0) != DASH_CHAR) {
						start++; // skip over the dash if the character is not a dash
					}
						
					// Input at index MAX_LENGTH or beyond is dropped, leaving the cursor to the
					// fallback below.
					if(start < MAX_LENGTH) {
						s.replace(start, start + after, chunk);
						final_selection_start = start + after;
					}
					// The cursor jumps over the dash after the fourth character.
					if(final_selection_start == DASH_POSITION) {
						final_selection_start++;
					}
				} else {
					// any other change: remove every character that is not allowed
					for(int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						
						if(c == ' ' || !isAlphanumeric(c)) {
							if(c == DASH_CHAR && i == DASH_POSITION) continue; // dash is allowed on the correct position
							s.replace(i, i + 1, ""); // this is a space or not an alphanumeric character. Let's get rid of it
							i--;
						}
					}
				}
				
				// massage the string to the correct format: space on some positions where its missing
				while(s.length() < MAX_LENGTH) {
					s.append(" ");
				}
				
				// massage the string to the correct format: dash on the right position
				if(s.charAt(DASH_POSITION) != DASH_CHAR) {
					s.insert(DASH_POSITION, DASH_CHAR + "");
				}
				
				// cut the string to the maximum length
				if(s.length() > MAX_LENGTH) {
					s.replace(MAX_LENGTH, s.length(), "");
				}
				
				// no selection position yet: place the cursor after the last alphanumeric character
				if(final_selection_start == -1) {
					// E.g. "AB  -    " puts the cursor at 2; an all-blank field puts it at 0.
					final_selection_start = 0;
					for(int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						if(c != ' ' && c != DASH_CHAR) {
							if(isAlphanumeric(c)) {
								final_selection_start = i + 1;
							}
						}
					}
				}
				Selection.setSelection(s, final_selection_start);
				changing = false;
			}
		} catch(Exception e) {
			GuardianInterface.handleException(e);
		}
	};
}
