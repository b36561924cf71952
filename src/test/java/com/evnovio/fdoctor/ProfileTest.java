/*
 * Covers the doctor's own profile and settings screens: editing the name and introduction,
 * capturing and uploading a portrait, uploading a certificate for review, visibility, the about
 * text, upgrade checks and feedback. Screens are chained by following each started activity and
 * handing its result back by hand with returnTo, because Robolectric does not pass results between
 * activities by itself. The camera, gallery and crop screens never run: answerDevice plays them by
 * writing PHOTO to the output address the app put in its request. Outcomes are checked in three
 * places: the server store, the login preferences and the caller screens' views.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.model.LoginRet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestSupport {
	/** What the camera and the crop write: the bytes of a 1x1 PNG. */
	private static final byte[] PHOTO = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	@Before
	public void mountStorage() {
		// Every test runs with external storage reported as mounted; the certificate test writes
		// its picture file into that directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Hands the result the finished screen set to the screen that started it, as the platform does. */
	static void returnTo(Activity caller, Activity finished) {
		// Fails unless the screen called finish, so a result is only handed back from a screen
		// that really closed.
		assertTrue(finished.isFinishing());
		// The finished screen's own intent stands for the original request, and the code and data
		// it set go with it.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Plays the device screen the activity started: writes the picture where it asks and answers. */
	private static Intent answerDevice(Activity caller, String action, int resultCode) throws IOException {
		// Takes the next intent the caller started and checks its action, so the test fails if the
		// app asked for a different device screen.
		Intent asked = shadowOf(caller).getNextStartedActivity();
		assertEquals(action, asked.getAction());
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Only a successful answer writes the picture; a cancelled one leaves the output address
		// untouched.
		if (resultCode == Activity.RESULT_OK) {
			Files.write(new File(out.getPath()).toPath(), PHOTO);
		}
		// The answer carries no data, so the app must read the picture from the output address it
		// chose.
		shadowOf(caller).receiveResult(asked, resultCode, new Intent());
		return asked;
	}

	/** The picture menu's choice (capture_image or pick_image), returned to the caller. */
	private static void choosePicture(Activity caller, int choice) {
		// The menu's choice becomes its result, and returnTo hands that to the caller, which then
		// asks for the device screen.
		PortraitMenuActivity menu = follow(caller, PortraitMenuActivity.class).get();
		click(menu, choice);
		returnTo(caller, menu);
	}

	private static byte[] fetch(String url) throws IOException {
		// Reads the whole body at the address, so the bytes the server serves can be compared with
		// the upload.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void anEditedNameIsSavedShownKeptOverARestartAndHandedBackToTheMainScreen() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int userId = prefs("login").getInt("userId", -1);
		// The hospital is set on the server only, so the profile screen must fetch it rather than
		// take it from the login.
		server.store.doctor(userId).addProperty("hospital", "协和医院");

		click(main, R.id.doctor_portrait);
		DoctorInfoActivity info = follow(main, DoctorInfoActivity.class).get();
		assertEquals("李医生", text(info, R.id.doctor_realname));
		waitFor(() -> text(info, R.id.doctor_hospital).equals("协和医院"));

		// The realname editor opens with the current name and title. The new name is confirmed
		// with header_right and returned to info, and it must then reach the view, the server's
		// RealName and the stored login name.
		click(info, R.id.doctor_realname);
		ContentInputActivity edit = follow(info, ContentInputActivity.class).get();
		assertEquals(info.getString(R.string.realname), text(edit, R.id.header_title));
		assertEquals("李医生", text(edit, R.id.edit_text));
		type(edit, R.id.edit_text, "王医生");
		click(edit, R.id.header_right);
		returnTo(info, edit);
		waitFor(() -> text(info, R.id.doctor_realname).equals("王医生"));
		assertEquals("王医生", server.store.doctor(userId).get("RealName").getAsString());
		assertEquals("王医生", prefs("login").getString(LoginRet.KEY_REALNAME, null));

		click(info, R.id.doctor_introduction);
		ContentInputActivity intro = follow(info, ContentInputActivity.class).get();
		// The introduction editor shows at least three lines, and the typed newline must survive
		// unchanged in the server's OtherContact field and in the preferences.
		assertEquals(3, ((TextView) intro.findViewById(R.id.edit_text)).getMinLines());
		type(intro, R.id.edit_text, "擅长心内科\n周二门诊");
		click(intro, R.id.header_right);
		returnTo(info, intro);
		waitFor(() -> "擅长心内科\n周二门诊".equals(prefs("login").getString(LoginRet.KEY_OTHERCONTACT, null)));
		assertEquals("擅长心内科\n周二门诊", server.store.doctor(userId).get("OtherContact").getAsString());

		// Back on the info screen hands its result to the main screen, which must show the new
		// name in both places.
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnTo(main, info);
		assertEquals("王医生", text(main, R.id.doctor_name));
		assertEquals("王医生", text(main, R.id.me_name));

		((MainApplication) RuntimeEnvironment.getApplication()).setLoginInfo(null);
		MainActivity again = startApp(MainActivity.class).get();
		assertEquals("王医生", text(again, R.id.doctor_name));
	}

	@Test
	public void aPhotoIsCroppedUploadedAndBecomesThePortrait() throws IOException {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int userId = prefs("login").getInt("userId", -1);
		click(main, R.id.main_tab_me);
		click(main, R.id.me_portrait);
		DoctorInfoActivity info = follow(main, DoctorInfoActivity.class).get();

		click(info, R.id.doctor_portrait);
		// Capture leads to the camera and then to the crop, and each is answered with RESULT_OK
		// and the picture written where it was asked for.
		choosePicture(info, R.id.capture_image);
		answerDevice(info, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK);
		answerDevice(info, "com.android.camera.action.CROP", Activity.RESULT_OK);

		waitFor(() -> info.getString(R.string.upload_image_ok).equals(ShadowToast.getTextOfLatestToast()));
		// The icon address the server stored must also be saved in preferences, serve the same
		// bytes and be the one the portrait view loads.
		String url = server.store.doctor(userId).get("icon").getAsString();
		assertEquals(url, prefs("login").getString(LoginRet.KEY_ICON, null));
		assertArrayEquals(PHOTO, fetch(url));
		assertEquals(url, ((NetworkImageView) info.findViewById(R.id.doctor_portrait)).getImageURL());
	}

	@Test
	public void aPictureTheServerRefusesShowsTheUploadFailed() throws IOException {
		MainActivity main = logIn(newMobile(), "李医生").get();
		click(main, R.id.doctor_portrait);
		DoctorInfoActivity info = follow(main, DoctorInfoActivity.class).get();

		click(info, R.id.doctor_portrait);
		choosePicture(info, R.id.capture_image);
		answerDevice(info, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK);
		// the crop answers with an empty picture, which the server refuses with no data
		Intent crop = shadowOf(info).getNextStartedActivity();
		// Zero bytes are written where the crop was told to write its picture.
		Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[0]);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());

		waitFor(() -> info.getString(R.string.upload_image_failed).equals(ShadowToast.getTextOfLatestToast()));
		// A refused upload stores no icon, so the preference keeps its default.
		assertEquals("", prefs("login").getString(LoginRet.KEY_ICON, ""));
	}

	@Test
	public void aCancelledCameraOrCropUploadsNothing() throws IOException {
		MainActivity main = logIn(newMobile(), "李医生").get();
		click(main, R.id.doctor_portrait);
		DoctorInfoActivity info = follow(main, DoctorInfoActivity.class).get();

		click(info, R.id.doctor_portrait);
		choosePicture(info, R.id.capture_image);
		// The call and toast counts are marked here so that nothing from either cancellation can
		// slip past the checks below.
		int calls = server.store.calls.size();
		int toasts = ShadowToast.shownToastCount();
		answerDevice(info, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED);
		// A cancelled camera must not go on to start the crop.
		assertNull(shadowOf(info).getNextStartedActivity());

		click(info, R.id.doctor_portrait);
		choosePicture(info, R.id.capture_image);
		answerDevice(info, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK);
		// Second round: the camera succeeds but the crop is cancelled.
		answerDevice(info, "com.android.camera.action.CROP", Activity.RESULT_CANCELED);
		waitFor(() -> true);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(callsSince(calls).contains("set.picture.add"));
		assertEquals("", prefs("login").getString(LoginRet.KEY_ICON, ""));
	}

	@Test
	public void anUploadedCertificateIsSubmittedAndTheMeTabShowsItInReview() throws IOException {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int userId = prefs("login").getInt("userId", -1);
		click(main, R.id.main_tab_me);
		click(main, R.id.doctor_audit_rl);
		DoctorAuditActivity audit = follow(main, DoctorAuditActivity.class).get();
		// The audit screen asks the server for the current audit state as it opens.
		waitFor(() -> server.store.calls.contains("get.doctor.audit"));
		assertEquals(audit.getString(R.string.doctor_audit_title), text(audit, R.id.upload_audit_title));

		// This first tap on header_right comes before any certificate is chosen; the check further
		// down that set.doctor.audit was never called shows it sent nothing.
		click(audit, R.id.header_right);
		File picture = new File(Environment.getExternalStorageDirectory(), "certificate.png");
		Files.write(picture.toPath(), PHOTO);
		int toasts = ShadowToast.shownToastCount();
		// Two rounds through the gallery use the same file, because the pick is always answered
		// with RESULT_OK. The first round cancels the crop and must upload nothing; the second one
		// succeeds.
		for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			click(audit, R.id.upload_audit_btn);
			choosePicture(audit, R.id.pick_image);
			Intent pick = shadowOf(audit).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(audit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
			answerDevice(audit, "com.android.camera.action.CROP", result);
		}
		// the cancelled crop uploaded nothing
		assertEquals(toasts, ShadowToast.shownToastCount());
		NetworkImageView button = audit.findViewById(R.id.upload_audit_btn);
		// After the upload the button shows the image, but choosing a picture does not yet submit
		// it.
		waitFor(() -> button.getImageURL() != null);
		assertFalse(server.store.calls.contains("set.doctor.audit"));

		// The second tap submits: the screen closes, and the server keeps the button's image
		// address as auditimg.
		click(audit, R.id.header_right);
		waitFor(audit::isFinishing);
		assertEquals("认证资料已提交，请等待审核", ShadowToast.getTextOfLatestToast());
		assertEquals(button.getImageURL(), server.store.doctor(userId).get("auditimg").getAsString());
		assertArrayEquals(PHOTO, fetch(button.getImageURL()));
		returnTo(main, audit);
		// Once the result is handed back, the main screen's audit label shows the in-review state.
		assertEquals(main.getString(R.string.audit_doing), text(main, R.id.me_audit));
	}

	@Test
	public void aPassedCertificationShowsOnTheMeTabAfterLogInAndInTheAuditScreen() {
		String mobile = newMobile();
		registerDoctor(mobile, "secret1");
		// The audit state is set on the server before sign in, so the me tab must learn of the
		// passed certification through login.
		server.store.doctorByMobile(mobile).addProperty("audit", DoctorAuditActivity.AUDIT_STATE_OK);
		MainActivity main = signIn(mobile).get();
		waitFor(() -> text(main, R.id.me_audit).equals(main.getString(R.string.audit_ok)));
		click(main, R.id.doctor_audit_rl);
		DoctorAuditActivity audit = follow(main, DoctorAuditActivity.class).get();
		waitFor(() -> text(audit, R.id.upload_audit_title).equals(audit.getString(R.string.doctor_audit_ok_title)));
		assertEquals(audit.getString(R.string.doctor_audit_ok_tips), text(audit, R.id.upload_audit_tips));
		// Leaving by the header's back icon must also hand back a result that keeps the label.
		click(audit, R.id.header_left_icon);
		returnTo(main, audit);
		assertEquals(main.getString(R.string.audit_ok), text(main, R.id.me_audit));
	}

	@Test
	public void switchingVisibilityOffTellsWhatItMeansAndHoldsOnTheNextStart() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int userId = prefs("login").getInt("userId", -1);
		click(main, R.id.main_tab_me);
		CheckBox visible = main.findViewById(R.id.me_visible_switch);
		// After login, visibility starts switched on.
		waitFor(visible::isChecked);
		// Turning the switch off opens InvisibleDialog and saves 0 both on the server and in the
		// preferences.
		visible.performClick();
		follow(main, InvisibleDialog.class);
		assertEquals(0, server.store.doctor(userId).get("visible").getAsInt());

		assertEquals(0, prefs("login").getInt(LoginRet.KEY_VISIBLE, -1));

		// The server is set back to 1 and the cached login is cleared, so the restarted screen
		// must follow the server and show the switch on.
		server.store.doctor(userId).addProperty("visible", 1);
		((MainApplication) RuntimeEnvironment.getApplication()).setLoginInfo(null);
		MainActivity again = startApp(MainActivity.class).get();
		waitFor(((CheckBox) again.findViewById(R.id.me_visible_switch))::isChecked);
	}

	@Test
	public void aboutShowsTheServersTextAsHtml() {
		// The seeded about entry has state 1. Its info is expected to be rendered as HTML, so the
		// bold tags are missing from the shown text.
		JsonObject seed = JsonParser.parseString("{\"about\": [{\"state\": 1, \"info\": \"<b>医生助手</b> 1.0\"}]}")
				.getAsJsonObject();
		server.store.load(seed);
		MainActivity main = logIn(newMobile(), "李医生").get();
		click(main, R.id.main_tab_setting);
		click(main, R.id.set_about);
		AboutUsActivity about = follow(main, AboutUsActivity.class).get();
		waitFor(() -> text(about, R.id.about_content).equals("医生助手 1.0"));
	}

	/** Adds an Android version of the app to the server, as the seed file does. */
	private void publishVersion(int versionid, String name) {
		JsonObject version = new JsonObject();
		version.addProperty("mobiletype", 1);
		version.addProperty("versionid", versionid);
		version.addProperty("name", name);
		// The address is built from the name, and the upgrade test compares it with the address
		// the app opens.
		version.addProperty("url", "http://127.0.0.1/fdoctor-" + name + ".apk");
		JsonObject seed = new JsonObject();
		seed.add("versions", new JsonArray());
		seed.getAsJsonArray("versions").add(version);
		server.store.load(seed);
	}

	private UpgradeActivity openUpgrade(MainActivity main) {
		click(main, R.id.main_tab_setting);
		click(main, R.id.set_upgrade);
		UpgradeActivity upgrade = follow(main, UpgradeActivity.class).get();
		// Waits only until the version request has reached the server, not until its reply is
		// shown.
		waitFor(() -> server.store.calls.contains("get.mobile.version"));
		return upgrade;
	}

	@Test
	public void upgradeOffersOnlyAVersionAboveTheAppsOwnAndOpensItsAddress() {
		// With only version id 1 published, the screen calls the app current and disables the
		// button. After id 7 is added it offers 2.1, so the app's own version number is at least 1
		// and below 7.
		publishVersion(1, "1.0");
		MainActivity main = logIn(newMobile(), "李医生").get();
		UpgradeActivity current = openUpgrade(main);
		assertEquals(current.getString(R.string.is_new_version), text(current, R.id.new_version_tips));
		assertFalse(current.findViewById(R.id.btn_upgrade).isEnabled());

		publishVersion(7, "2.1");
		UpgradeActivity upgrade = openUpgrade(main);
		waitFor(() -> upgrade.findViewById(R.id.btn_upgrade).isEnabled());
		assertEquals(upgrade.getString(R.string.have_new_version) + "2.1", text(upgrade, R.id.new_version_tips));
		click(upgrade, R.id.btn_upgrade);
		// The button opens the apk's address with ACTION_VIEW; the download itself is left to
		// whatever handles that intent.
		Intent open = shadowOf(upgrade).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1/fdoctor-2.1.apk", open.getDataString());
	}

	@Test
	public void feedbackIsSentOnlyWithText() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int userId = prefs("login").getInt("userId", -1);
		click(main, R.id.main_tab_setting);
		click(main, R.id.set_feedback);
		FeedbackActivity feedback = follow(main, FeedbackActivity.class).get();
		// A baseline count of stored feedback, so the later checks see only this test's entry.
		int sent = server.store.feedback.size();

		// With empty text the screen shows a toast and stays open; the exact one-entry check
		// further down proves that nothing was stored.
		click(feedback, R.id.header_right);
		assertEquals(feedback.getString(R.string.feedback_is_null), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		type(feedback, R.id.feedback_text, "希望增加夜间模式");
		click(feedback, R.id.header_right);
		// The screen closes as soon as non-empty text is sent, and the server write is awaited
		// afterwards.
		assertTrue(feedback.isFinishing());
		waitFor(() -> server.store.feedback.size() > sent);
		assertEquals(sent + 1, server.store.feedback.size());
		JsonObject stored = server.store.feedback.get(sent);
		assertEquals("希望增加夜间模式", stored.get("feedback").getAsString());
		assertEquals(userId, stored.get("userid").getAsInt());
	}
}
