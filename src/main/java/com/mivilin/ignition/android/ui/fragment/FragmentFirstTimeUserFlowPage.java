/*
 * Renders one page of a five-page first-run walkthrough, with the page number from the arguments
 * indexing PAGE_LAYOUT_IDS. onAttach creates the LocalizationHandler that onCreateView needs, so
 * attachment must come first. onCreateView inflates the page, caps the image size on single-panel
 * layouts, wires the skip and finish buttons and localizes texts, wrapping several messages onto a
 * line count chosen by orientation and screen size. Either button closes the hosting activity, and
 * onConfigurationChanged repositions the first page's title.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.screen.ScreenUtil;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.LocalizationHandler;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

public class FragmentFirstTimeUserFlowPage extends Fragment implements View.OnClickListener {

	/**
	 * Argument key that newInstance writes and onCreate and onCreateView read.
	 */
	public static final String SAVED_PAGE_NUMBER = "aaa";
	private static FileLogger.Logger logger = FileLogger.getLogger("FragmentFirstTimeUserFlowPage");

	/**
	 * Indexed directly by the page number, so valid pages are 0 to 4; any other number fails at
	 * the lookup in onCreateView.
	 */
	private static final int[] PAGE_LAYOUT_IDS = new int[] { R.layout.first_time_uf_page1, R.layout.first_time_uf_page2,
			R.layout.first_time_uf_page3, R.layout.first_time_uf_page4, R.layout.first_time_uf_page5 };

	private LocalizationHandler mLocalizationHandler = null;

	private int mPageNumber;

	public static FragmentFirstTimeUserFlowPage newInstance(int _pageNumber) {
		FragmentFirstTimeUserFlowPage fragment = new FragmentFirstTimeUserFlowPage();
		Bundle args = new Bundle();
		args.putInt(SAVED_PAGE_NUMBER, _pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mLocalizationHandler = new LocalizationHandler(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPageNumber = getArguments() != null ? getArguments().getInt(SAVED_PAGE_NUMBER) : 0;
	}

	/**
	 * Holds txtFirstTime1 from the last inflated page; on layouts without that id it is null and
	 * onConfigurationChanged does nothing.
	 */
	private TextView title_page1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (title_page1 != null && title_page1.getParent() != null
				&& title_page1.getParent() instanceof RelativeLayout) {
			// Tablet landscape centers the title in its parent; otherwise it stretches to full
			// height and sits above the image.
			if (Controller.getInstance().isTabletLayoutEnabled() && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.CENTER_IN_PARENT);
				param.addRule(RelativeLayout.CENTER_HORIZONTAL);

				title_page1.setLayoutParams(param);
			} else {
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				param.addRule(RelativeLayout.ABOVE, R.id.imgFirstTime1);
				param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				title_page1.setLayoutParams(param);
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup container, Bundle savedInstanceState) {
		mPageNumber = getArguments().getInt(SAVED_PAGE_NUMBER);

		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("onCreateView: page " + mPageNumber);
		}

		View resultView = _inflater.inflate(PAGE_LAYOUT_IDS[mPageNumber], container, false);

		title_page1 = (TextView) resultView.findViewById(R.id.txtFirstTime1);

		if (!Controller.getInstance().isDualPanelEnabled()) {
			// limit the image size on single panel layouts
			final ImageView img = (ImageView) resultView.findViewById(R.id.imgFirstTime1);
			if (img != null) {
				img.setAdjustViewBounds(true);
				// Converts dp to pixels and adds 0.5 to round: at density 2.0, 400 * 2 + 0.5 =
				// 800.5 gives 800 px high and 1000 px wide.
				final float scale = getResources().getDisplayMetrics().density;
				final int pixelsHeight = (int) (400 * scale + 0.5f);
				final int pixelsWidth = (int) (500 * scale + 0.5f);
				img.setMaxHeight(pixelsHeight);
				img.setMaxWidth(pixelsWidth);
			}
		}
		setupOnClickListeners(resultView);
		localizeTexts(resultView);
		return resultView;
	}

	/**
	 * Set up the on click listeners for certain views
	 * 
	 * @param _resultView
	 */
	private void setupOnClickListeners(View _resultView) {
		// Only pages whose layout holds these buttons get listeners; the null checks cover the
		// other pages.
		View v = _resultView.findViewById(R.id.btnFirstTimeFinish);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = _resultView.findViewById(R.id.btnFirstTimeSkip);
		if (v != null) {
			v.setOnClickListener(this);
		}
	}

	/**
	 * Sets texts for the ids of all five pages on every page; the wrapping overload skips ids the
	 * current layout lacks. Example: txtFirstTime3 wraps to 3 lines in landscape or on xlarge
	 * screens and to 4 otherwise.
	 */
	private void localizeTexts(View _resultView) {
		final boolean landscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		final int screenSize = ScreenUtil.getScreenSize(_resultView.getContext());

		final boolean large = screenSize == Constants.SCREEN_SIZE_LARGE;
		final boolean xlarge = screenSize == Constants.SCREEN_SIZE_XLARGE;

		setTextForView(R.id.txtFirstTime1, Messages.LMSG_FIRSTTIMEUSERFLOW1_MESSAGE, landscape && !xlarge ? 3 : 2, _resultView);
		setTextForView(R.id.btnFirstTimeSkip, Messages.LMSG_FIRSTTIMEUSERFLOW1_SKIP, _resultView);
		setTextForView(R.id.txtFirstTime2, Messages.LMSG_FIRSTTIMEUSERFLOW2_MESSAGE, landscape ? 2 : 3, _resultView);
		setTextForView(R.id.txtFirstTime3, Messages.LMSG_FIRSTTIMEUSERFLOW3_MESSAGE, landscape ? 3 : xlarge ? 3 : 4, _resultView);
		setTextForView(R.id.txtFirstTime3Step1, Messages.LMSG_FIRSTTIMEUSERFLOW3_STEP1, _resultView);
		setTextForView(R.id.txtFirstTime3Step2, Messages.LMSG_FIRSTTIMEUSERFLOW3_STEP2, _resultView);
		setTextForView(R.id.txtFirstTime3Step3, Messages.LMSG_FIRSTTIMEUSERFLOW3_STEP3, _resultView);
		setTextForView(R.id.txtFirstTime4, Messages.LMSG_FIRSTTIMEUSERFLOW4_MESSAGE, landscape && (large || xlarge) ? 1 : 2, _resultView);
		setTextForView(R.id.txtFirstTime5, Messages.LMSG_FIRSTTIMEUSERFLOW5_MESSAGE, landscape ? 2 : (large || xlarge ? 3 : 4), _resultView);
		setTextForView(R.id.btnFirstTimeFinish, Messages.LMSG_FIRSTTIMEUSERFLOW5_FINISH, _resultView);
	}

	private void setTextForView(int id, int msgId, View _resultView) {
		mLocalizationHandler.setTextForView((TextView) _resultView.findViewById(id), msgId);
	}

	/**
	 * Sets the message wrapped onto roughly the given number of lines.
	 */
	private void setTextForView(int id, int msgId, int numberOfLines, View _resultView) {
		if (numberOfLines == 1) {
			setTextForView(id, msgId, _resultView);
			return;
		}
		String message = mLocalizationHandler.getRawMessage(msgId);
		logger.d("FTUF=" + message);
		String[] explodedMsg = message.split("\\s+");

		StringBuilder newString = new StringBuilder();

		if (explodedMsg.length == 1) {
			newString.append(message);
		} else if (explodedMsg.length == numberOfLines) {
			for (String s : explodedMsg) {
				newString.append(s).append("\n");
			}
		} else {
			int optimalLineWidth = message.length() / numberOfLines;

			int currentLen = 0;
			int currentLine = 1;
			for (int wordIndex = 0; wordIndex < explodedMsg.length; wordIndex++) {
				if (currentLen + explodedMsg[wordIndex].length() <= optimalLineWidth) {
					newString.append(explodedMsg[wordIndex]).append(" ");
					currentLen += 1 + explodedMsg[wordIndex].length();
				} else {
					currentLine++;
					// With nothing yet on the current line and the counter at the next-to-last
					// line, the word is put on a line of its own; currentLen stays 0.
					if (currentLen == 0 && currentLine == numberOfLines - 1 && wordIndex != explodedMsg.length - 1) {
						newString.append(explodedMsg[wordIndex]).append("\n");
					} else {
						// Avoids a leading line break when the very first word is already wider
						// than the target width.
						if (newString.length() > 0) {
							newString.append("\n");
						}
						newString.append(explodedMsg[wordIndex]).append(" ");
						currentLen = 1 + explodedMsg[wordIndex].length();
					}
				}
			}
		}

		// strip trailing spaces and line breaks
		while (newString.length() > 0) {
			char lastChar = newString.charAt(newString.length() - 1);
			if (lastChar != ' ' && lastChar != '\n') {
				break;
			}
			newString.deleteCharAt(newString.length() - 1);
		}

		// Absent views are skipped, so a missing id on this page is harmless here.
		TextView textView = (TextView) _resultView.findViewById(id);
		if (textView != null) {
			textView.setText(newString.toString());
		}
	}

	@Override
	public void onClick(View v) {
		// Skip and finish both just finish the host activity; moving between pages is not handled
		// here.
		switch (v.getId()) {
		case R.id.btnFirstTimeSkip:
		case R.id.btnFirstTimeFinish:
			getActivity().finish();
			break;
		default:
			break;
		}
	}

}
