package com.mivilin.ignition.android.ui.fragment;

import static org.junit.Assert.assertNotNull;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignitioneu.android.MainPagerProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private static final String ACCOUNT = "email a@mail.example\npassword pw\nsession S1\n"
			+ "profile 1 0 1 Me\n"
			+ "computer 5\nname DESK\ngroup 1 Office\nprofile 1\nstate 1\n";

	@Test
	public void signInShowsComputerList() throws Exception {
		AppDriver.account(ACCOUNT);
		MainPagerProxy app = AppDriver.start();
		assertNotNull(AppDriver.fragment(app, FragmentCLS.class));
		AppDriver.submitSignIn(app, "a@mail.example", "pw");
		AppDriver.idleUntil(() -> AppDriver.fragment(app, FragmentComputerList.class) != null);
	}
}
