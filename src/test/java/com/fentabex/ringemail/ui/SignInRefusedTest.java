package com.fentabex.ringemail.ui;

import static org.junit.Assert.assertEquals;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.login.SignInActivity;
import com.fentabex.wl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in that cannot go on: an empty field, or no push server to reach. */
@RunWith(RobolectricTestRunner.class)
public class SignInRefusedTest {

	@Test
	public void anEmptyAccountFieldIsRefused() throws Exception {
		AppHost host = new AppHost().launch();
		SignInActivity signIn = SignInTest.signIn(host, "", "secret");
		host.step();
		assertEquals(signIn.getString(R.string.RID_FORM_VALIDATION_MISSING_FIELDS), ShadowToast.getTextOfLatestToast());
		assertEquals(signIn, host.top());
	}

	@Test
	public void withNoPushServerTheConnectionFailsAndTheUserIsBackOnTheSignInScreen() throws Exception {
		AppHost.servers().push.close();
		AppHost host = new AppHost().launch();
		SignInActivity signIn = SignInTest.signIn(host, "nobody@example.com", "secret");
		String failed = signIn.getString(R.string.RID_UPLINK_UI_CONNECTION_FAILED);
		long deadline = System.currentTimeMillis() + 120000;
		while (!failed.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) host.step();
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertEquals(signIn, host.waitFor(SignInActivity.class, 20000));
	}
}
