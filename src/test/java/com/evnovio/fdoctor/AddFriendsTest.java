/*
 * Robolectric tests that drive the app's ways of adding a friend against the replacement server
 * that AppTestSupport starts for each test: by mobile number, from the likes ranking, from people
 * nearby, by agreeing to a request, and through the QR card and its scanner. Helpers load users
 * straight into the server's store, move through the main screen's tabs, and read list rows by
 * building them from the adapter. Results are checked by asking the server for invitations and
 * friend lists. Server failures are switched on through server.store.failing and always cleared in
 * a finally block, so later steps see a working server.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.friend.FriendAddByPhoneActivity;
import com.evnovio.fdoctor.friend.FriendAddByRankActivity;
import com.evnovio.fdoctor.friend.FriendNearByActivity;
import com.evnovio.fdoctor.friend.NewFriendActivity;
import com.evnovio.fdoctor.friend.NewFriendApplyActivity;
import com.evnovio.fdoctor.friend.QRCodeCaptureActivity;
import com.evnovio.fdoctor.model.Friend;
import com.evnovio.fdoctor.model.QRSceneRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.SearchedFriend;
import com.evnovio.fdoctor.model.vo.FriendApply;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AddFriendsTest extends AppTestSupport {

	/**
	 * Reads the id that sign-in saved in the "login" preferences; it gives -1 until a log-in has
	 * finished, so call it only after logIn.
	 */
	private static int me() {
		return prefs("login").getInt("userId", -1);
	}

	/** Adds users as the seed file does, {RealName, usertype, zan} or {.., lat, lng}; returns their ids. */
	private int[] seed(Object[]... users) {
		// All users go into one users array and one load. An entry of length 3 carries zan, for
		// example {"名医0", 2, 1000}; any other length carries lat and lng at indexes 2 and 3, for
		// example {"远患者", 0, 43.802, 87.6}.
		JsonArray a = new JsonArray();
		String[] mobiles = new String[users.length];
		for (int i = 0; i < users.length; i++) {
			JsonObject o = new JsonObject();
			o.addProperty("RealName", (String) users[i][0]);
			o.addProperty("usertype", (Integer) users[i][1]);
			// Each fresh mobile is kept because load returns no ids; they are looked up by mobile
			// afterwards.
			o.addProperty("Mobile", mobiles[i] = newMobile());
			if (users[i].length == 3) {
				o.addProperty("zan", (Integer) users[i][2]);
			} else {
				o.addProperty("lat", (Double) users[i][2]);
				o.addProperty("lng", (Double) users[i][3]);
			}
			a.add(o);
		}
		JsonObject seed = new JsonObject();
		seed.add("users", a);
		server.store.load(seed);
		int[] ids = new int[users.length];
		for (int i = 0; i < users.length; i++) {
			// The ids come back in the same order as the arguments, so ids[i] is the user built
			// from users[i].
			ids[i] = server.store.doctorByMobile(mobiles[i]).get("userId").getAsInt();
		}
		return ids;
	}

	/** The patients tab's "+": the ways to add a friend. */
	private static NewFriendActivity newFriend(MainActivity main) {
		// The patient tab is selected first so that header_right is that tab's "+", which starts
		// NewFriendActivity.
		click(main, R.id.main_tab_patient);
		click(main, R.id.header_right);
		return follow(main, NewFriendActivity.class).get();
	}

	/** The patients tab reloaded with a doctor friend, so its rows are set up; taps a fixed row. */
	private <T extends Activity> ActivityController<T> fixedRow(MainActivity main, int position, Class<T> screen) {
		// A new doctor friend of the logged-in user is made before the reload. The test then waits
		// until the list has an adapter before building and clicking the row, because the rows are
		// built from that adapter.
		makeFriends(doctor(newMobile(), "张伟"), me());
		click(main, R.id.main_tab_patient);
		click(main, R.id.choose_left);
		ListView list = main.findViewById(R.id.listInfo);
		waitFor(() -> list.getAdapter() != null);
		// The position is passed both as the position and as the item id.
		list.performItemClick(row(list, position), position, position);
		return follow(main, screen);
	}

	private static View row(ListView list, int position) {
		// Builds a new view with no view to reuse, so the text and listeners always match the
		// adapter's current item at that position.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static List<FriendApply> invitations(int userId) {
		Map<String, Object> params = new HashMap<>();
		params.put("userid", userId);
		// Returns the requests waiting for userId, parsed from the reply's data into FriendApply
		// objects.
		return Resp.gson.fromJson(request("get.friend.invitation", params).data,
				new TypeToken<List<FriendApply>>() {}.getType());
	}

	private static List<Friend> friends(int doctorId) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", doctorId);
		// Usertype 2 is the value these tests use for doctors, both in seed and in makeFriends.
		params.put("usertype", 2);
		return Resp.gson.fromJson(request("get.doctor.friend", params).data,
				new TypeToken<List<Friend>>() {}.getType());
	}

	@Test
	public void aRegisteredMobileGetsAFriendRequestAndAnUnknownOneIsNotFound() {
		String mobile = newMobile();
		int other = doctor(mobile, "王医生");
		MainActivity main = logIn(newMobile(), "林医生").get();
		NewFriendActivity ways = newFriend(main);
		click(ways, R.id.add_by_phone);
		FriendAddByPhoneActivity byPhone = follow(ways, FriendAddByPhoneActivity.class).get();
		type(byPhone, R.id.phoneET, mobile);
		click(byPhone, R.id.header_right);
		waitFor(() -> "好友请求已发送，等待对方确认".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("林医生", invitations(other).get(0).getRealName());

		// newMobile numbers always start with 139, so this number can never belong to a registered
		// user.
		type(byPhone, R.id.phoneET, "13000000000");
		click(byPhone, R.id.header_right);
		waitFor(() -> "未找到该用户".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theRankingPagesDoctorsByLikesAndOffersAddOnlyToNonFriends() throws ReflectiveOperationException {
		// Twelve doctors have likes from 1000 to 1011. Ranked by likes, the first page of ten runs
		// from 名医11 down to 名医2, and the next page starts with 名医1.
		Object[][] doctors = new Object[12][];
		for (int i = 0; i < doctors.length; i++) {
			doctors[i] = new Object[]{"名医" + i, 2, 1000 + i};
		}
		int[] ids = seed(doctors);
		MainActivity main = logIn(newMobile(), "林医生").get();
		// Because 名医11 is already a friend, row 0 shows no add action.
		makeFriends(ids[11], me());
		NewFriendActivity ways = newFriend(main);
		click(ways, R.id.add_by_doctor_rank);
		FriendAddByRankActivity rank = follow(ways, FriendAddByRankActivity.class).get();
		ListView list = rank.findViewById(R.id.doctorList);
		waitFor(() -> list.getAdapter().getCount() == 10);
		assertEquals("名医11", text(row(list, 0), R.id.doctor_name));
		assertEquals("赞1011", text(row(list, 0), R.id.praise));
		assertFalse(row(list, 0).findViewById(R.id.add_btn).hasOnClickListeners());
		assertEquals("名医2", text(row(list, 9), R.id.doctor_name));

		// Coming to rest at the end twice before the next page arrives lists that page once.
		HomePageTest.scrollToEnd(list, 2);
		settle("get.search.user");
		int shown = list.getAdapter().getCount();
		assertTrue(shown > 10);
		// Counting distinct user ids against the row count shows that no doctor was listed twice.
		assertEquals(shown, IntStream.range(0, shown)
				.map(i -> ((SearchedFriend) list.getAdapter().getItem(i)).getUserid()).distinct().count());
		assertEquals("名医1", text(row(list, 10), R.id.doctor_name));

		// Row 1 is 名医10, so the request goes to ids[10].
		addWhileTheReloadFails(list, 1);
		HomePageTest.scrollToEnd(list, 1);
		// Once the failure has been cleared, the test waits until the list shows a single page of
		// ten rows again.
		waitFor(() -> list.getAdapter().getCount() == 10);
		assertEquals("好友请求已发送，等待对方确认", ShadowToast.getTextOfLatestToast());
		assertEquals("林医生", invitations(ids[10]).get(0).getRealName());
	}

	@Test
	public void peopleNearbyAreListedNearestFirstWithTheirTypeAndCanBeAdded() {
		// The relative is 0.001° of latitude north of here and the patient is 0.002° north. One
		// thousandth of a degree of latitude is about 111 m, which gives the "111m以内" and "222m以内"
		// labels checked below.
		int[] ids = seed(new Object[]{"远患者", 0, 43.802, 87.6}, new Object[]{"近家属", 1, 43.801, 87.6});
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.8);
		here.setLongitude(87.6);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The place is simulated before log-in, so the nearby screen can get it when it opens.
		shadowOf(lm).simulateLocation(here);
		MainActivity main = logIn(newMobile(), "林医生").get();
		// Row 3 of the patient list opens the nearby screen. The controller is kept so that
		// screen's lifecycle can be ended later.
		ActivityController<FriendNearByActivity> left = fixedRow(main, 3, FriendNearByActivity.class);
		FriendNearByActivity nearby = left.get();
		ListView list = nearby.findViewById(R.id.friendsList);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("近家属", text(row(list, 0), R.id.friend_name));
		assertEquals("111m以内", text(row(list, 0), R.id.distance));
		assertEquals("远患者", text(row(list, 1), R.id.friend_name));
		assertEquals("222m以内", text(row(list, 1), R.id.distance));

		addWhileTheReloadFails(list, 0);
		waitFor(() -> "好友请求已发送，等待对方确认".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("林医生", invitations(ids[1]).get(0).getRealName());

		// Left and opened again, only the open screen searches when the place arrives.
		click(nearby, R.id.header_left_icon);
		// Robolectric does not take a screen through its lifecycle after a click, so the left
		// screen is paused, stopped and destroyed here.
		left.pause().stop().destroy();
		int searches = searches();
		ListView again = fixedRow(main, 3, FriendNearByActivity.class).get().findViewById(R.id.friendsList);
		waitFor(() -> again.getAdapter().getCount() == 2);
		settle("get.search.user");
		// Exactly one new search means the destroyed screen did not search when the place came in.
		assertEquals(searches + 1, searches());
	}

	private int searches() {
		// Locked on the store while counting, because the server adds to calls from its own
		// thread.
		synchronized (server.store) {
			return Collections.frequency(server.store.calls, "get.search.user");
		}
	}

	/** Taps add on a row while the server fails the list's reload: the list keeps the rows it showed. */
	private void addWhileTheReloadFails(ListView list, int position) {
		// Records the row count before the add. Both the add call and the failed reload are
		// settled before the count is compared with it.
		int shown = list.getAdapter().getCount();
		server.store.failing.add("get.search.user");
		try {
			row(list, position).findViewById(R.id.add_btn).performClick();
			settle("set.doctor.friend");
			settle("get.search.user");
			assertEquals(shown, list.getAdapter().getCount());
		} finally {
			server.store.failing.clear();
		}
	}

	@Test
	public void anAgreedRequestMakesBothFriendsAndShowsConfirmed() {
		int other = doctor(newMobile(), "王医生");
		MainActivity main = logIn(newMobile(), "林医生").get();
		// Doctor other sends a request to the logged-in user directly through the server.
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", other);
		params.put("friendid", me());
		params.put("usertype", 2);
		request("set.doctor.friend", params);
		NewFriendApplyActivity requests = fixedRow(main, 0, NewFriendApplyActivity.class).get();
		ListView list = requests.findViewById(R.id.listview);
		// Two rows are expected: this pending request and the one from the doctor that fixedRow
		// made a friend. The pending one is at row 0 with its agree button.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("王医生", text(row(list, 0), R.id.apply_name));
		assertEquals(requests.getString(R.string.appointment_confirm), text(row(list, 0), R.id.agree_apply));

		row(list, 0).findViewById(R.id.agree_apply).performClick();
		waitFor(() -> text(row(list, 0), R.id.agree_apply).equals(requests.getString(R.string.news_confirmed)));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// The other doctor's only friend is the logged-in user. The user's own list also holds
		// fixedRow's friend, so the second check only looks for other.
		assertEquals(me(), friends(other).get(0).getUserid());
		assertTrue(friends(me()).stream().anyMatch(f -> f.getUserid() == other));
	}

	/** The text of the QR image the server serves at this URL. */
	private static String qrText(String url) throws Exception {
		// Decodes the image with ZXing; a size of 0 x 0 uses the image alone, with no white
		// border.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(luminance(url, 0, 0)))).getText();
	}

	/** The image at url as luminance, drawn on a white width x height field (or alone for 0). */
	private static RGBLuminanceSource luminance(String url, int width, int height) throws Exception {
		BufferedImage image;
		try (InputStream in = new URL(url).openStream()) {
			image = ImageIO.read(in);
		}
		// Taking the maximum keeps the field at least as large as the image.
		int w = Math.max(width, image.getWidth());
		int h = Math.max(height, image.getHeight());
		int[] pixels = new int[w * h];
		java.util.Arrays.fill(pixels, 0xFFFFFF);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Centres the image; a 300 x 300 image on a 640 x 480 field starts at x = 170, y =
				// 90 (the halves are rounded down).
				pixels[(y + (h - image.getHeight()) / 2) * w + x + (w - image.getWidth()) / 2] = image.getRGB(x, y);
			}
		}
		return new RGBLuminanceSource(w, h, pixels);
	}

	private static String card(int doctorId) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", doctorId);
		// Asks the server to create the doctor's QR scene and returns the qrscene URL that the
		// image is served from.
		return request("set.doctor.qrscene", params).getDataOne(QRSceneRet.class).qrscene;
	}

	@Test
	public void myCardShowsTheDoctorAndAQrCodeThatNamesThem() throws Exception {
		MainActivity main = logIn(newMobile(), "林医生").get();
		// While the server fails, the card says it could not get the details.
		server.store.failing.add("set.doctor.qrscene");
		try {
			// header_right on the main screen opens the user's own card.
			click(main, R.id.header_right);
			QRSceneActivity failed = follow(main, QRSceneActivity.class).get();
			waitFor(() -> failed.getString(R.string.get_info_failed).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.store.failing.clear();
		}
		Map<String, Object> details = new HashMap<>();
		details.put("doctorid", me());
		details.put("hospital", "协和医院");
		details.put("department", "心内科");
		request("update.doctor.information", details);
		click(main, R.id.header_right);
		QRSceneActivity card = follow(main, QRSceneActivity.class).get();
		// The card shows the real name, a blank line, then the hospital and department separated
		// by two spaces.
		waitFor(() -> text(card.getWindow().getDecorView(), R.id.qr_info).equals("林医生\n\n协和医院  心内科"));
		String url = ((NetworkImageView) card.findViewById(R.id.qr_qrscene)).getImageURL();
		// The QR code holds JSON naming the user and usertype 2.
		JsonObject scanned = Resp.gson.fromJson(qrText(url), JsonObject.class);
		assertEquals(me(), scanned.get("userid").getAsInt());
		assertEquals(2, scanned.get("usertype").getAsInt());
	}

	@Test
	public void scanningAnotherDoctorsCardSendsThemARequestAndBeeps() throws Exception {
		int other = doctor(newMobile(), "王医生");
		String frameUrl = card(other);
		MainActivity main = logIn(newMobile(), "林医生").get();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back camera at index 0 gives the capture screen a camera to open.
		ShadowCamera.addCameraInfo(0, back);
		// The beep resource is registered as 150 ms of media, so the shadow player can prepare and
		// start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + main.getPackageName() + "/" + R.raw.beep),
				new ShadowMediaPlayer.MediaInfo(150, 0));
		AtomicReference<ShadowMediaPlayer> beep = new AtomicReference<>();
		// Keeps the shadow of the player the scanner creates, so the test can check its state
		// after the scan.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beep.set(shadow));

		NewFriendActivity ways = newFriend(main);
		click(ways, R.id.add_by_scan);
		QRCodeCaptureActivity scan = follow(ways, QRCodeCaptureActivity.class).get();
		SurfaceView preview = scan.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(preview)).getFakeSurfaceHolder();
		// Iterates over a copy of the callbacks and tells each one that the preview surface
		// exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
		// Feeds the other doctor's card, centred in a 640 x 480 luminance frame, directly to the
		// frame callback with no camera.
		scan.onPreviewFrame(luminance(frameUrl, 640, 480).getMatrix(), null);
		waitFor(scan::isFinishing);
		waitFor(() -> !invitations(other).isEmpty());
		assertEquals("林医生", invitations(other).get(0).getRealName());
		assertEquals(ShadowMediaPlayer.State.STARTED, beep.get().getState());
	}
}
