package com.evnovio.fdoctor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * The replacement server's state, kept in memory, and its methods by name. Each method takes the
 * request's params and answers the data array of the reply envelope; a method that turns the
 * request down answers one element with state 0 and its msg, as the app reads it.
 */
public class Store {
	/** A request the server can't read at all: answered with verification false and the error. */
	public static class Refusal extends RuntimeException {
		public Refusal(String message) {
			super(message);
		}
	}

	private final SecureRandom random = new SecureRandom();
	private int nextUserId = 10001;
	/** Ids of the other records the server keeps (requests, groups, posts ...). */
	private int nextId = 1;

	/**
	 * Users by user id: the doctors who registered, each holding the fields of the login and
	 * profile replies, and the patients and relatives from the seed file.
	 */
	private final Map<Integer, JsonObject> doctors = new HashMap<>();
	private final Map<Integer, String> passwords = new HashMap<>();
	/** Codes waiting to be used, by "type:mobile". */
	private final Map<String, String> codes = new HashMap<>();
	/** Every method called, in order; tests read it while the server adds to it. */
	public final List<String> calls = new CopyOnWriteArrayList<>();
	/** Methods a test has the server fail, answering as a backend in trouble does: an error, no data. */
	public final List<String> failing = new ArrayList<>();
	/** Every text the server sent, in order: {mobile, code}. */
	public final List<String[]> outbox = new ArrayList<>();
	/** The device (sn) each doctor last logged in from, for the chat socket. */
	final Map<String, Integer> devices = new HashMap<>();

	/** The doctors' lists (friends, groups, day arrangements, friend groups) by "kind:userid". */
	private final Map<String, JsonArray> lists = new HashMap<>();

	/** The stored list of this kind for this user, empty when there is none yet. */
	private JsonArray list(String kind, JsonElement userId) {
		return lists.computeIfAbsent(kind + ":" + doctor(userId.getAsInt()).get("userId"), k -> new JsonArray());
	}

	/** Socket messages waiting for each doctor, by user id. */
	private final Map<Integer, JsonArray> waiting = new HashMap<>();

	Store(JsonObject seed) {
		load(seed);
	}

	/**
	 * Adds what a seed file holds: "users" (patients and relatives, with RealName, usertype,
	 * Mobile and optionally icon, lng, lat; doctors too, with zan, their likes), and the data of
	 * each part below: "histories" (medical records by the patient's mobile), "about" and
	 * "versions" (the about text and the app versions), "appointments" (patients' appointments
	 * with a doctor, by mobiles) and "fastreplies" (the preset quick replies).
	 */
	public synchronized void load(JsonObject seed) {
		for (JsonElement e : array(seed, "users")) {
			JsonObject u = e.getAsJsonObject().deepCopy();
			int userId = nextUserId++;
			u.addProperty("userId", userId);
			u.addProperty("userid", userId);
			doctors.put(userId, u);
		}
		// friend card and chat tools
		for (JsonElement e : array(seed, "histories")) {
			JsonObject h = e.getAsJsonObject().deepCopy();
			list("history", doctorByMobile(h.remove("mobile").getAsString()).get("userId")).add(h);
		}
		// profile and settings
		about.addAll(array(seed, "about"));
		versions.addAll(array(seed, "versions"));
		// news center and quick replies
		for (JsonElement e : array(seed, "appointments")) {
			addAppointment(e.getAsJsonObject());
		}
		if (seed.has("fastreplies")) {
			presetReplies.asList().clear();
			presetReplies.addAll(seed.getAsJsonArray("fastreplies"));
		}
	}

	private static JsonArray array(JsonObject o, String key) {
		return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
	}

	synchronized JsonArray call(String method, JsonObject p, byte[] body) {
		if (method == null) {
			throw new Refusal("no method");
		}
		calls.add(method);
		if (failing.contains(method)) {
			throw new Refusal("server error");
		}
		switch (method) {
			case "set.sms.sendcode": return sendCode(p);
			case "set.doctor.register": return register(p);
			case "set.doctor.login": return login(p);
			case "update.doctor.repwd": return changePassword(p);
			case "update.doctor.information": return updateInformation(p);
			case "get.doctor.information": return one(doctor(p.get("userid").getAsInt()));
			case "set.doctor.online":
				doctor(p.get("doctorid").getAsInt()).addProperty("online", p.get("online").getAsInt());
				return ok("状态已更新");
			case "get.doctor.audit": {
				JsonObject audit = new JsonObject();
				audit.add("state", doctor(p.get("doctorid").getAsInt()).get("audit"));
				return one(audit);
			}
			case "get.chat.group": return groupsOf(p.get("userid").getAsInt());
			case "get.doctor.dayarrange": return list("dayarrange", p.get("doctorid"));
			// contacts and friend requests
			case "get.doctor.friend": return friends(p);
			case "set.doctor.friend": return requestFriend(p);
			case "get.friend.invitation": return invitations(p.get("userid").getAsInt());
			case "set.friend.invitation": return answerInvitation(p);
			case "set.doctor.delfriend": return deleteFriend(p);
			// one-to-one chat
			case "get.user.infomation": return userInfo(p);
			case "set.doctorchat.send": return sendChat(p);
			case "get.user.chatlog": return chatLog(p);
			// chat pictures and voice
			case "set.picture.add": return addPicture(p, body);
			case "set.audio.add": return addAudio(body);
			// friend card and chat tools
			case "set.doctor.usernote": return setNote(p, "notename");
			case "set.doctor.userdesribe": return setNote(p, "describe");
			case "get.member.history": return list("history", p.get("uid"));
			case "set.doctor.referral": return refer(p);
			case "update.doctor.referral": return stopReferral(p);
			case "get.doctor.referral": return referralNews(p.get("doctorid").getAsInt());
			// chat groups
			case "set.chat.group": return createGroup(p);
			case "get.chat.groupinfo": return one(groupInfo(group(p)));
			case "get.chat.user": return members(p.get("groupid").getAsInt());
			case "update.chat.group": return updateGroup(p);
			case "set.chat.groupuser":
				join(group(p), p.get("joinuserids").getAsString(), 0);
				return ok("添加成功");
			case "set.chat.userdel": return removeMember(p);
			case "set.chat.groupdel": return dissolve(p);
			// group chat and group messages
			case "set.chat.note": return sendNote(p);
			case "get.chat.note": return notes(p);
			case "set.chat.groupsend": return groupSend(p);
			case "get.chat.groupsend": return list("groupsend", p.get("userid"));
			// adding friends
			case "get.search.user": return searchUsers(p);
			case "set.doctor.qrscene": return qrScene(p.get("doctorid").getAsInt());
			// home pages
			case "get.doctor.shuoshuo": return posts(p);
			case "get.doctor.daylog": return one(post(p.get("id").getAsInt()));
			case "set.doctor.shuoshuo": return addPost(p.get("doctorid"), 1, form(body));
			case "set.doctor.daylog": return addPost(p.get("doctorid"), 2, form(body));
			case "update.doctor.shuoshuo":
			case "update.doctor.daylog": {
				JsonObject post = post(p.get("id").getAsInt());
				for (Map.Entry<String, String> e : form(body).entrySet()) {
					post.addProperty(e.getKey(), e.getValue());
				}
				return ok("修改成功");
			}
			case "set.doctor.delday":
				list("post", p.get("doctorid")).remove(posts.remove(post(p.get("id").getAsInt()).get("id").getAsInt()));
				return ok("删除成功");
			case "set.doctor.dayzz": {
				JsonObject from = post(p.get("id").getAsInt());
				Map<String, String> copy = new HashMap<>();
				copy.put("title", from.get("title").getAsString());
				copy.put("content", from.get("content").getAsString());
				addPost(p.get("doctorid"), 2, copy);
				return ok("转载成功");
			}
			// profile and settings
			case "set.doctor.audit": return submitAudit(p);
			case "get.about.info": return about;
			case "get.mobile.version": return version(p.get("mobiletype").getAsInt());
			case "set.feed.back":
				feedback.add(p);
				return ok("感谢您的反馈");
			// news center and quick replies
			case "get.member.appointment": return appointments(p.get("doctorid").getAsInt());
			case "set.member.appointmentaudit": return auditAppointment(p);
			case "update.member.appointment": return deleteAppointment(p);
			case "set.doctor.referralaudit": return auditReferral(p);
			case "get.doctor.fastreply": return fastReplies(p.get("doctorid").getAsInt());
			case "set.doctor.fastreply": return addFastReply(p);
			case "set.doctor.delfastreply": return deleteFastReply(p);
			case "set.doctor.myfastreply": return chooseFastReply(p);
			// schedule
			case "get.doctor.schedule": return weeklySchedule(p.get("doctorid").getAsInt());
			case "update.doctor.schedule": return updateWeeklySchedule(p);
			case "set.doctor.dayarrange": return setDayArrange(p);
			// friend groups
			case "get.doctor.friendgroup": return list("friendgroup", p.get("doctorid"));
			case "set.doctor.friendgroup": return addFriendGroup(p);
			case "set.doctor.movefriend": return moveFriends(p);
			case "update.doctor.delfriendgroup": return deleteFriendGroup(p);
			default:
				throw new Refusal("unknown method " + method);
		}
	}

	/** Takes the socket messages waiting for the doctor logged in on this device. */
	synchronized JsonArray takeMessages(String sn) {
		Integer userId = devices.get(sn);
		JsonArray a = userId == null ? null : waiting.remove(userId);
		return a == null ? new JsonArray() : a;
	}

	/** The last code texted to this mobile, or null. */
	public synchronized String lastCode(String mobile) {
		for (int i = outbox.size() - 1; i >= 0; i--) {
			if (outbox.get(i)[0].equals(mobile)) {
				return outbox.get(i)[1];
			}
		}
		return null;
	}

	/** The stored user with this mobile, or null. */
	public synchronized JsonObject doctorByMobile(String mobile) {
		for (JsonObject d : doctors.values()) {
			if (d.has("Mobile") && d.get("Mobile").getAsString().equals(mobile)) {
				return d;
			}
		}
		return null;
	}

	private JsonArray sendCode(JsonObject p) {
		String mobile = p.get("mobile").getAsString();
		int type = p.get("type").getAsInt();
		boolean registered = doctorByMobile(mobile) != null;
		if (type == 0 && registered) {
			return refuse("该手机号已注册");
		}
		if (type == 1 && !registered) {
			return refuse("该手机号未注册");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(type + ":" + mobile, code);
		outbox.add(new String[]{mobile, code});
		return ok("验证码已发送");
	}

	private JsonArray register(JsonObject p) {
		String mobile = p.get("mobile").getAsString();
		if (doctorByMobile(mobile) != null) {
			return refuse("该手机号已注册");
		}
		if (!p.get("code").getAsString().equals(codes.get("0:" + mobile))) {
			return refuse("验证码错误");
		}
		codes.remove("0:" + mobile);
		int userId = nextUserId++;
		JsonObject d = new JsonObject();
		d.addProperty("userId", userId);
		d.addProperty("userid", userId);
		d.addProperty("userName", mobile);
		d.addProperty("usertype", 2);
		d.addProperty("Mobile", mobile);
		d.addProperty("State", 1);
		d.addProperty("AddTime", now());
		d.addProperty("visible", 1);
		d.addProperty("online", 0);
		d.addProperty("audit", -1);
		doctors.put(userId, d);
		passwords.put(userId, p.get("password").getAsString());
		JsonArray r = ok("注册成功");
		r.get(0).getAsJsonObject().addProperty("userid", userId);
		return r;
	}

	private JsonArray login(JsonObject p) {
		JsonObject d = doctorByMobile(p.get("username").getAsString());
		if (d == null || !passwords.get(d.get("userId").getAsInt()).equals(p.get("password").getAsString())) {
			return refuse("用户名或密码错误");
		}
		String sn = p.has("sn") && !p.get("sn").isJsonNull() ? p.get("sn").getAsString() : "";
		d.addProperty("LastLoginTime", now());
		d.addProperty("LastLoginSN", sn);
		devices.put(sn, d.get("userId").getAsInt());
		JsonObject r = d.deepCopy();
		r.addProperty("state", 1);
		r.addProperty("msg", "登录成功");
		JsonArray a = new JsonArray();
		a.add(r);
		return a;
	}

	private JsonArray changePassword(JsonObject p) {
		String code = p.get("code").getAsString();
		for (Map.Entry<String, String> e : codes.entrySet()) {
			if (e.getKey().startsWith("1:") && e.getValue().equals(code)) {
				JsonObject d = doctorByMobile(e.getKey().substring(2));
				passwords.put(d.get("userId").getAsInt(), p.get("newpwd").getAsString());
				codes.remove(e.getKey());
				return ok("密码修改成功");
			}
		}
		return refuse("验证码错误");
	}

	/** Request keys and the profile fields they set. */
	private static final String[][] INFORMATION = {
			{"realname", "RealName"}, {"usersex", "Gender"}, {"email", "Email"}, {"hospital", "hospital"},
			{"department", "department"}, {"jobtitle", "jobtitle"}, {"othercontact", "OtherContact"},
			{"visible", "visible"}, {"icon", "icon"}, {"RealName", "RealName"}, {"Email", "Email"},
			{"OtherContact", "OtherContact"}, {"headimage", "icon"}};

	private JsonArray updateInformation(JsonObject p) {
		JsonObject d = doctor(p.get("doctorid").getAsInt());
		for (String[] f : INFORMATION) {
			if (p.has(f[0])) {
				d.add(f[1], p.get(f[0]));
			}
		}
		return ok("修改成功");
	}

	// contacts and friend requests

	/** The friend links of a user: {userid, notename, describe, groupid}, by "friend:userid". */
	private JsonArray links(int userId) {
		return list("friend", new JsonPrimitive(userId));
	}

	/** The link from one user to another, or null when they are not friends. */
	JsonObject link(int owner, int friendId) {
		for (JsonElement e : links(owner)) {
			if (e.getAsJsonObject().get("userid").getAsInt() == friendId) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** A friend as the lists show it: the user's own fields with the owner's note and group. */
	JsonObject friendRow(JsonObject link) {
		JsonObject u = doctor(link.get("userid").getAsInt());
		JsonObject f = link.deepCopy();
		for (String key : new String[]{"RealName", "icon", "usertype", "Mobile"}) {
			if (u.has(key)) {
				f.add(key, u.get(key));
			}
		}
		return f;
	}

	/** The doctor's friends of one usertype, or of one friend group when groupid is given. */
	private JsonArray friends(JsonObject p) {
		JsonArray a = new JsonArray();
		for (JsonElement e : links(p.get("doctorid").getAsInt())) {
			JsonObject f = friendRow(e.getAsJsonObject());
			boolean wanted = p.has("usertype") ? f.get("usertype").getAsInt() == p.get("usertype").getAsInt()
					: !p.has("groupid") || f.get("groupid").getAsInt() == p.get("groupid").getAsInt();
			if (wanted) {
				a.add(f);
			}
		}
		return a;
	}

	/** A friend request from doctorid to friendid, waiting in friendid's invitations. */
	private JsonArray requestFriend(JsonObject p) {
		int from = p.get("doctorid").getAsInt();
		int to = p.get("friendid").getAsInt();
		JsonObject sender = doctor(from);
		doctor(to);
		if (from == to) {
			return refuse("不能添加自己为好友");
		}
		if (link(from, to) != null) {
			return refuse("你们已经是好友");
		}
		for (JsonElement e : invitations(to)) {
			JsonObject i = e.getAsJsonObject();
			if (i.get("userid").getAsInt() == from && i.get("isaudit").getAsInt() == 0) {
				return ok("好友请求已发送，等待对方确认");
			}
		}
		JsonObject i = new JsonObject();
		i.addProperty("id", nextId++);
		i.addProperty("userid", from);
		i.addProperty("usertype", sender.get("usertype").getAsInt());
		i.addProperty("isaudit", 0);
		list("invitation", new JsonPrimitive(to)).add(i);
		return ok("好友请求已发送，等待对方确认");
	}

	/** The requests sent to this user, with the senders' names and portraits. */
	private JsonArray invitations(int userId) {
		JsonArray a = list("invitation", new JsonPrimitive(userId));
		for (JsonElement e : a) {
			JsonObject i = e.getAsJsonObject();
			JsonObject sender = doctor(i.get("userid").getAsInt());
			i.add("RealName", sender.get("RealName"));
			i.add("icon", sender.get("icon"));
		}
		return a;
	}

	/** Type 1 accepts the request: both become friends; any other type turns it down. */
	private JsonArray answerInvitation(JsonObject p) {
		int userId = p.get("userid").getAsInt();
		for (JsonElement e : invitations(userId)) {
			JsonObject i = e.getAsJsonObject();
			if (i.get("id").getAsInt() == p.get("id").getAsInt()) {
				if (i.get("isaudit").getAsInt() != 0) {
					return refuse("该请求已处理");
				}
				boolean accept = p.get("type").getAsInt() == 1;
				i.addProperty("isaudit", accept ? 1 : 2);
				if (accept) {
					befriend(userId, i.get("userid").getAsInt());
				}
				return ok(accept ? "添加成功" : "已拒绝");
			}
		}
		return refuse("没有该请求");
	}

	private void befriend(int a, int b) {
		for (int[] pair : new int[][]{{a, b}, {b, a}}) {
			if (link(pair[0], pair[1]) == null) {
				JsonObject l = new JsonObject();
				l.addProperty("userid", pair[1]);
				l.addProperty("notename", "");
				l.addProperty("describe", "");
				l.addProperty("groupid", 0);
				links(pair[0]).add(l);
			}
		}
	}

	/** Ends the friendship on both sides. */
	private JsonArray deleteFriend(JsonObject p) {
		int doctorId = p.get("doctorid").getAsInt();
		int userId = p.get("userid").getAsInt();
		JsonObject l = link(doctorId, userId);
		if (l == null) {
			return refuse("该用户不是你的好友");
		}
		links(doctorId).remove(l);
		JsonObject back = link(userId, doctorId);
		if (back != null) {
			links(userId).remove(back);
		}
		return ok("删除成功");
	}

	// one-to-one chat

	/** Every one-to-one message: {id, fromId, toId, content, msgtype, createtime (seconds), read}. */
	private final List<JsonObject> chats = new ArrayList<>();
	/** Told the user id whose socket messages changed, so the chat socket pushes them at once. */
	Consumer<Integer> pusher = userId -> { };

	/** The user as the chat's header and avatar show it, with the doctor's note when friends. */
	private JsonArray userInfo(JsonObject p) {
		int userId = p.get("userid").getAsInt();
		JsonObject u = doctor(userId);
		JsonObject l = link(p.get("doctorid").getAsInt(), userId);
		JsonObject info = l == null ? new JsonObject() : l.deepCopy();
		info.addProperty("userid", userId);
		info.add("mobile", u.get("Mobile"));
		for (String key : new String[]{"RealName", "icon", "usertype", "hospital", "department"}) {
			if (u.has(key)) {
				info.add(key, u.get(key));
			}
		}
		return one(info);
	}

	/** Stores a message from doctorid to userid, answers its id as curid and pushes it to userid. */
	private JsonArray sendChat(JsonObject p) {
		int to = p.get("userid").getAsInt();
		doctor(to);
		JsonObject m = new JsonObject();
		m.addProperty("id", nextId++);
		m.addProperty("fromId", p.get("doctorid").getAsInt());
		m.addProperty("toId", to);
		m.add("content", p.get("content"));
		m.add("msgtype", p.get("msgtype"));
		m.addProperty("createtime", String.valueOf(System.currentTimeMillis() / 1000));
		m.addProperty("read", false);
		chats.add(m);
		JsonArray w = waiting.computeIfAbsent(to, k -> new JsonArray());
		w.asList().removeIf(e -> e.getAsJsonObject().has("userId"));
		w.addAll(unread(to));
		pusher.accept(to);
		JsonArray r = ok("发送成功");
		r.get(0).getAsJsonObject().add("curid", m.get("id"));
		return r;
	}

	/** One SocketMessage per friend with unread messages to this user: total, minmsgid, the last one. */
	private JsonArray unread(int userId) {
		Map<Integer, JsonObject> bySender = new LinkedHashMap<>();
		for (JsonObject m : chats) {
			if (m.get("toId").getAsInt() == userId && !m.get("read").getAsBoolean()) {
				int from = m.get("fromId").getAsInt();
				JsonObject s = bySender.get(from);
				if (s == null) {
					s = new JsonObject();
					s.addProperty("userId", String.valueOf(from));
					s.add("usertype", doctor(from).get("usertype"));
					s.addProperty("minmsgid", m.get("id").getAsString());
					s.addProperty("total", "0");
					bySender.put(from, s);
				}
				s.addProperty("total", String.valueOf(s.get("total").getAsInt() + 1));
				s.add("data", asChatLog(m, userId));
			}
		}
		JsonArray a = new JsonArray();
		bySender.values().forEach(a::add);
		return a;
	}

	/** A message as ChatLog reads it for this reader: flag 0 when it came from the other side. */
	private static JsonObject asChatLog(JsonObject m, int reader) {
		JsonObject c = new JsonObject();
		for (String key : new String[]{"id", "fromId", "content", "msgtype", "createtime"}) {
			c.add(key, m.get(key));
		}
		c.addProperty("flag", m.get("fromId").getAsInt() == reader ? 1 : 0);
		return c;
	}

	/**
	 * The conversation between doctorid and userid after lastmsgid, newest first; what userid sent
	 * to doctorid is then read, and no longer waits for the socket.
	 */
	private JsonArray chatLog(JsonObject p) {
		int doctorId = p.get("doctorid").getAsInt();
		int userId = p.get("userid").getAsInt();
		int after = p.get("lastmsgid").getAsInt();
		JsonArray a = new JsonArray();
		for (int i = chats.size() - 1; i >= 0; i--) {
			JsonObject m = chats.get(i);
			int from = m.get("fromId").getAsInt();
			int to = m.get("toId").getAsInt();
			if (m.get("id").getAsInt() > after && (from == doctorId && to == userId || from == userId && to == doctorId)) {
				a.add(asChatLog(m, doctorId));
				if (to == doctorId) {
					m.addProperty("read", true);
				}
			}
		}
		JsonArray w = waiting.get(doctorId);
		if (w != null) {
			w.asList().removeIf(e -> e.getAsJsonObject().has("userId")
					&& e.getAsJsonObject().get("userId").getAsString().equals(String.valueOf(userId)));
		}
		return a;
	}

	// chat pictures and voice

	/** Uploaded files by name, served back under /files/ by ReplacementServer. */
	private final Map<String, byte[]> files = new HashMap<>();

	/** Keeps an image sent as img=<base64, each '+' written as |JH|> and answers its URL in spath. */
	private JsonArray addPicture(JsonObject p, byte[] body) {
		String img = new String(body, StandardCharsets.UTF_8);
		img = img.substring(img.indexOf('=') + 1).replace("|JH|", "+");
		if (img.isEmpty()) {
			throw new Refusal("empty picture");
		}
		String picture = p.has("picturename") ? p.get("picturename").getAsString() : "";
		String name = nextId++ + (picture.contains(".") ? picture.substring(picture.lastIndexOf('.')) : ".jpg");
		files.put(name, Base64.getDecoder().decode(img));
		JsonObject r = new JsonObject();
		r.addProperty("spath", "http://" + ReplacementServer.HOST + ":" + ReplacementServer.HTTP_PORT + "/files/" + name);
		return one(r);
	}

	/** Keeps the file of a multipart upload (its one part) and answers its URL in spath. */
	private JsonArray addAudio(byte[] body) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = text.substring(0, text.indexOf("\r\n"));
		int start = text.indexOf("\r\n\r\n") + 4;
		String name = nextId++ + ".amr";
		files.put(name, Arrays.copyOfRange(body, start, text.indexOf("\r\n" + boundary, start)));
		JsonObject r = new JsonObject();
		r.addProperty("spath", "http://" + ReplacementServer.HOST + ":" + ReplacementServer.HTTP_PORT + "/files/" + name);
		return one(r);
	}

	/** An uploaded file by name, or null. */
	synchronized byte[] file(String name) {
		return files.get(name);
	}

	// friend card and chat tools

	/** Sets the doctor's note name or description of one friend, as the lists then show it. */
	private JsonArray setNote(JsonObject p, String key) {
		JsonObject l = link(p.get("doctorid").getAsInt(), p.get("userid").getAsInt());
		if (l == null) {
			return refuse("该用户不是你的好友");
		}
		l.add(key, p.get(key));
		return ok("修改成功");
	}

	/**
	 * Referrals of a patient from one doctor to another: {id, doctorid, userid, todoctorid,
	 * createtime (seconds), isaudit (0 waiting, 1 accepted, 2 refused)}. A stopped one is removed.
	 */
	final List<JsonObject> referrals = new ArrayList<>();

	/** The waiting referral of this patient by this doctor, or null. */
	private JsonObject waitingReferral(int doctorId, int userId) {
		for (JsonObject r : referrals) {
			if (r.get("doctorid").getAsInt() == doctorId && r.get("userid").getAsInt() == userId
					&& r.get("isaudit").getAsInt() == 0) {
				return r;
			}
		}
		return null;
	}

	private JsonArray refer(JsonObject p) {
		int doctorId = p.get("doctorid").getAsInt();
		int userId = p.get("userid").getAsInt();
		int toDoctorId = p.get("todoctorid").getAsInt();
		doctor(doctorId);
		doctor(userId);
		if (doctor(toDoctorId).get("usertype").getAsInt() != 2 || toDoctorId == doctorId) {
			return refuse("请选择转诊医生");
		}
		if (waitingReferral(doctorId, userId) != null) {
			return refuse("该患者正在转诊中");
		}
		JsonObject r = new JsonObject();
		r.addProperty("id", nextId++);
		r.addProperty("doctorid", doctorId);
		r.addProperty("userid", userId);
		r.addProperty("todoctorid", toDoctorId);
		r.addProperty("createtime", String.valueOf(System.currentTimeMillis() / 1000));
		r.addProperty("isaudit", 0);
		referrals.add(r);
		return ok("转诊已发送");
	}

	private JsonArray stopReferral(JsonObject p) {
		JsonObject r = waitingReferral(p.get("doctorid").getAsInt(), p.get("userid").getAsInt());
		if (r == null) {
			return refuse("没有进行中的转诊");
		}
		referrals.remove(r);
		return ok("转诊已终止");
	}

	/**
	 * The doctor's referrals as news: those sent to him (flag 0, to accept or refuse) and those he
	 * sent (flag 1), newest first.
	 */
	private JsonArray referralNews(int doctorId) {
		JsonArray a = new JsonArray();
		for (int i = referrals.size() - 1; i >= 0; i--) {
			JsonObject r = referrals.get(i);
			String from = name(r.get("doctorid").getAsInt());
			String patient = name(r.get("userid").getAsInt());
			String to = name(r.get("todoctorid").getAsInt());
			boolean received = r.get("todoctorid").getAsInt() == doctorId;
			if (!received && r.get("doctorid").getAsInt() != doctorId) {
				continue;
			}
			JsonObject n = new JsonObject();
			n.add("id", r.get("id"));
			n.addProperty("title", received ? from + "转诊患者" + patient + "给您" : "您转诊患者" + patient + "给" + to);
			n.addProperty("content", from + "将患者" + patient + "转诊给" + to + "，" + patient + "的患者信息也将全部转交给" + to);
			n.add("createtime", r.get("createtime"));
			n.addProperty("flag", received ? 0 : 1);
			n.add("isaudit", r.get("isaudit"));
			a.add(n);
		}
		return a;
	}

	private String name(int userId) {
		JsonElement n = doctor(userId).get("RealName");
		return n == null ? "" : n.getAsString();
	}

	// chat groups

	/** Chat groups by id: {groupid, userid, usertype (the creator), name, icon, flag, allowdisturb}. */
	private final Map<Integer, JsonObject> groups = new HashMap<>();
	private final Map<Integer, JsonArray> groupMembers = new HashMap<>();

	/** The group named by the request's groupid; an unknown group is refused. */
	private JsonObject group(JsonObject p) {
		JsonObject g = groups.get(p.get("groupid").getAsInt());
		if (g == null) {
			throw new Refusal("no such group " + p.get("groupid"));
		}
		return g;
	}

	/** The members of a group: {id, userid, usertype, name, icon, role}, role 2 for the owner. */
	private JsonArray members(int groupId) {
		JsonArray a = groupMembers.computeIfAbsent(groupId, k -> new JsonArray());
		for (JsonElement e : a) {
			JsonObject m = e.getAsJsonObject();
			JsonObject u = doctor(m.get("userid").getAsInt());
			m.add("name", u.get("RealName"));
			m.add("icon", u.get("icon"));
		}
		return a;
	}

	private JsonObject member(int groupId, int userId) {
		for (JsonElement e : members(groupId)) {
			if (e.getAsJsonObject().get("userid").getAsInt() == userId) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** Adds the users of a joinuserids list ([{"id":"15","type":"2"}, ...]) not yet in the group. */
	private void join(JsonObject group, String joinuserids, int role) {
		for (JsonElement e : JsonParser.parseString(joinuserids).getAsJsonArray()) {
			addMember(group.get("groupid").getAsInt(), e.getAsJsonObject().get("id").getAsInt(), role);
		}
	}

	private void addMember(int groupId, int userId, int role) {
		if (member(groupId, userId) == null) {
			JsonObject m = new JsonObject();
			m.addProperty("id", nextId++);
			m.addProperty("userid", userId);
			m.addProperty("usertype", doctor(userId).get("usertype").getAsInt());
			m.addProperty("role", role);
			members(groupId).add(m);
		}
	}

	/** The groups a user belongs to; total on each row is the number of groups in the reply. */
	private JsonArray groupsOf(int userId) {
		JsonArray a = new JsonArray();
		for (JsonObject g : groups.values()) {
			if (member(g.get("groupid").getAsInt(), userId) != null) {
				a.add(g.deepCopy());
			}
		}
		for (JsonElement e : a) {
			e.getAsJsonObject().addProperty("total", a.size());
		}
		return a;
	}

	/** A new group with its creator as owner and the joined users as members; curid is its id. */
	private JsonArray createGroup(JsonObject p) {
		JsonObject g = new JsonObject();
		int groupId = nextId++;
		g.addProperty("groupid", groupId);
		g.add("userid", p.get("userid"));
		g.add("usertype", p.get("usertype"));
		g.add("name", p.get("name"));
		g.add("flag", p.get("flag"));
		g.addProperty("allowdisturb", 0);
		groups.put(groupId, g);
		addMember(groupId, p.get("userid").getAsInt(), 2);
		join(g, p.get("joinuserids").getAsString(), 0);
		JsonArray r = ok("创建成功");
		r.get(0).getAsJsonObject().addProperty("curid", groupId);
		return r;
	}

	private static JsonObject groupInfo(JsonObject g) {
		JsonObject i = new JsonObject();
		for (String key : new String[]{"groupid", "name", "allowdisturb"}) {
			i.add(key, g.get(key));
		}
		return i;
	}

	/** Sets the name or the do-not-disturb flag given. */
	private JsonArray updateGroup(JsonObject p) {
		JsonObject g = group(p);
		for (String key : new String[]{"name", "allowdisturb"}) {
			if (p.has(key)) {
				g.add(key, p.get(key));
			}
		}
		return ok("修改成功");
	}

	/**
	 * etype 0: the member leaves; etype 1: the owner (whose member record is id) removes the
	 * member userid.
	 */
	private JsonArray removeMember(JsonObject p) {
		int groupId = group(p).get("groupid").getAsInt();
		JsonObject m = member(groupId, p.get("userid").getAsInt());
		if (m == null) {
			return refuse("该用户不是群成员");
		}
		if (p.get("etype").getAsInt() == 1) {
			JsonObject by = null;
			for (JsonElement e : members(groupId)) {
				if (e.getAsJsonObject().get("id").getAsInt() == p.get("id").getAsInt()) {
					by = e.getAsJsonObject();
				}
			}
			if (by == null || by.get("role").getAsInt() != 2) {
				return refuse("只有群主可以踢出成员");
			}
		} else if (m.get("role").getAsInt() == 2) {
			return refuse("群主不能退群，请解散该群");
		}
		members(groupId).remove(m);
		return ok(p.get("etype").getAsInt() == 1 ? "已踢出该成员" : "已退出该群");
	}

	/** Only the owner dissolves a group. */
	private JsonArray dissolve(JsonObject p) {
		int groupId = group(p).get("groupid").getAsInt();
		JsonObject m = member(groupId, p.get("userid").getAsInt());
		if (m == null || m.get("role").getAsInt() != 2) {
			return refuse("只有群主可以解散该群");
		}
		groups.remove(groupId);
		groupMembers.remove(groupId);
		return ok("该群已解散");
	}

	// group chat and group messages

	/** Every group message: {id, groupid, userid, content, msgtype, ctime}, numbers as strings, ctime in seconds. */
	private final List<JsonObject> notes = new ArrayList<>();
	/** The last group message each member has fetched, by "groupid:userid". */
	private final Map<String, Integer> lastRead = new HashMap<>();

	/** Stores a member's message as curid and pushes the group's unread count to the other members. */
	private JsonArray sendNote(JsonObject p) {
		JsonObject g = group(p);
		int groupId = g.get("groupid").getAsInt();
		int from = p.get("userid").getAsInt();
		if (member(groupId, from) == null) {
			return refuse("你还不是群成员");
		}
		JsonObject m = new JsonObject();
		int id = nextId++;
		m.addProperty("id", String.valueOf(id));
		m.addProperty("groupid", groupId);
		m.addProperty("userid", String.valueOf(from));
		m.add("content", p.get("contents"));
		m.add("msgtype", p.get("msgtype"));
		m.addProperty("ctime", String.valueOf(System.currentTimeMillis() / 1000));
		notes.add(m);
		for (JsonElement e : members(groupId)) {
			int to = e.getAsJsonObject().get("userid").getAsInt();
			if (to != from) {
				JsonArray w = waiting.computeIfAbsent(to, k -> new JsonArray());
				w.asList().removeIf(n -> n.getAsJsonObject().has("groupid"));
				for (JsonObject other : groups.values()) {
					JsonObject notice = groupNotice(other, to);
					if (notice != null) {
						w.add(notice);
					}
				}
				pusher.accept(to);
			}
		}
		JsonArray r = ok("发送成功");
		r.get(0).getAsJsonObject().addProperty("curid", id);
		return r;
	}

	/**
	 * The socket message (type 3) for a member's unread messages in a group: their number, the first
	 * one's id and the last one, or null when there are none.
	 */
	private JsonObject groupNotice(JsonObject g, int userId) {
		int groupId = g.get("groupid").getAsInt();
		if (member(groupId, userId) == null) {
			return null;
		}
		JsonObject notice = null;
		int total = 0;
		for (JsonObject m : notes) {
			if (m.get("groupid").getAsInt() == groupId && m.get("id").getAsInt() > lastRead.getOrDefault(groupId + ":" + userId, 0)
					&& m.get("userid").getAsInt() != userId) {
				if (notice == null) {
					notice = new JsonObject();
					notice.addProperty("groupid", groupId);
					notice.addProperty("type", 3);
					notice.add("title", g.get("name"));
					notice.add("usertype", g.get("usertype"));
					notice.add("minmsgid", m.get("id"));
				}
				total++;
				JsonObject data = new JsonObject();
				data.add("id", m.get("id"));
				data.add("fromId", m.get("userid"));
				data.add("content", m.get("content"));
				data.add("msgtype", m.get("msgtype"));
				data.add("createtime", m.get("ctime"));
				data.addProperty("flag", 0);
				notice.add("data", data);
			}
		}
		if (notice != null) {
			notice.addProperty("total", String.valueOf(total));
		}
		return notice;
	}

	/** The group's messages after lastmsgid, oldest first; the member has then read them. */
	private JsonArray notes(JsonObject p) {
		int groupId = group(p).get("groupid").getAsInt();
		int userId = p.get("userid").getAsInt();
		JsonArray a = new JsonArray();
		for (JsonObject m : notes) {
			if (m.get("groupid").getAsInt() == groupId && m.get("id").getAsInt() > p.get("lastmsgid").getAsInt()) {
				a.add(m);
				lastRead.merge(groupId + ":" + userId, m.get("id").getAsInt(), Math::max);
			}
		}
		JsonArray w = waiting.get(userId);
		if (w != null) {
			w.asList().removeIf(n -> n.getAsJsonObject().has("groupid")
					&& n.getAsJsonObject().get("groupid").getAsInt() == groupId);
		}
		return a;
	}

	/** Sends the text to each of senduserids as a one-to-one message and keeps it in the sender's list. */
	private JsonArray groupSend(JsonObject p) {
		for (JsonElement e : JsonParser.parseString(p.get("senduserids").getAsString()).getAsJsonArray()) {
			JsonObject one = new JsonObject();
			one.add("doctorid", p.get("userid"));
			one.add("userid", e.getAsJsonObject().get("id"));
			one.add("msgtype", p.get("msgtype"));
			one.add("content", p.get("content"));
			sendChat(one);
		}
		JsonObject sent = new JsonObject();
		sent.add("content", p.get("content"));
		sent.addProperty("ctime", String.valueOf(System.currentTimeMillis() / 1000));
		list("groupsend", p.get("userid")).add(sent);
		return ok("发送成功");
	}

	// adding friends

	/**
	 * Users as the search lists show them: by mobile; nearby (lng, lat given: the searcher's place
	 * is kept, and the other visible users with a place are listed nearest first with distance in
	 * metres); else of one usertype, most likes (zan) first. Lists are paged by pageIndex and
	 * pageSize; myfirend is 1 for the searcher's friends.
	 */
	private JsonArray searchUsers(JsonObject p) {
		int userId = p.get("userid").getAsInt();
		JsonObject me = doctor(userId);
		List<JsonObject> found = new ArrayList<>();
		if (p.has("lng")) {
			me.add("lng", p.get("lng"));
			me.add("lat", p.get("lat"));
		}
		for (JsonObject u : doctors.values()) {
			boolean wanted = p.has("mobile") ? p.get("mobile").getAsString().equals(string(u, "Mobile"))
					: p.has("lng") ? u != me && u.has("lng") && (!u.has("visible") || u.get("visible").getAsInt() == 1)
					: u.get("usertype").getAsInt() == p.get("usertype").getAsInt();
			if (wanted) {
				JsonObject f = new JsonObject();
				f.add("userid", u.get("userId"));
				f.add("usertype", u.get("usertype"));
				f.addProperty("realname", string(u, "RealName"));
				f.add("icon", u.get("icon"));
				f.addProperty("zan", u.has("zan") ? u.get("zan").getAsInt() : 0);
				f.addProperty("myfirend", link(userId, u.get("userId").getAsInt()) == null ? 0 : 1);
				if (p.has("lng")) {
					f.addProperty("distance", distance(me, u));
				}
				found.add(f);
			}
		}
		found.sort(Comparator.comparingInt((JsonObject f) -> p.has("lng") ? f.get("distance").getAsInt()
				: -f.get("zan").getAsInt()));
		int size = p.has("pageSize") ? p.get("pageSize").getAsInt() : found.size();
		int from = p.has("pageIndex") ? (p.get("pageIndex").getAsInt() - 1) * size : 0;
		JsonArray a = new JsonArray();
		found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())).forEach(a::add);
		return a;
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	/** Metres between two users' places on a sphere the size of the earth. */
	private static int distance(JsonObject a, JsonObject b) {
		double lat1 = Math.toRadians(a.get("lat").getAsDouble());
		double lat2 = Math.toRadians(b.get("lat").getAsDouble());
		double dLng = Math.toRadians(b.get("lng").getAsDouble() - a.get("lng").getAsDouble());
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}

	/**
	 * The doctor's card: hospital, department and the URL of a QR image, served under /files/,
	 * whose text is what a scan needs to add the doctor: {"userid":..,"usertype":..}.
	 */
	private JsonArray qrScene(int doctorId) {
		JsonObject d = doctor(doctorId);
		JsonObject card = new JsonObject();
		card.add("userid", d.get("userId"));
		card.add("usertype", d.get("usertype"));
		String name = "qr" + doctorId + ".png";
		try {
			BitMatrix m = new QRCodeWriter().encode(card.toString(), BarcodeFormat.QR_CODE, 300, 300);
			BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < m.getWidth(); x++) {
				for (int y = 0; y < m.getHeight(); y++) {
					image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			files.put(name, png.toByteArray());
		} catch (WriterException | IOException e) {
			return refuse("二维码生成失败");
		}
		JsonArray r = ok("获取成功");
		JsonObject o = r.get(0).getAsJsonObject();
		o.add("userId", d.get("userId"));
		o.addProperty("hospital", string(d, "hospital"));
		o.addProperty("department", string(d, "department"));
		o.addProperty("qrscene", "http://" + ReplacementServer.HOST + ":" + ReplacementServer.HTTP_PORT + "/files/" + name);
		return r;
	}

	// home pages

	/** Every doctor's posts (type 1) and journals (type 2) by id; each doctor's own, newest last, in "post:userid". */
	private final Map<Integer, JsonObject> posts = new HashMap<>();

	/** A form body (key=value&..., values URL-encoded) as its fields. */
	private static Map<String, String> form(byte[] body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private JsonArray addPost(JsonElement doctorId, int type, Map<String, String> fields) {
		JsonObject post = new JsonObject();
		post.addProperty("id", nextId++);
		post.addProperty("doctorid", doctorId.getAsInt());
		post.addProperty("type", type);
		post.addProperty("title", fields.getOrDefault("title", ""));
		post.addProperty("content", fields.getOrDefault("content", ""));
		post.addProperty("createtime", String.valueOf(System.currentTimeMillis() / 1000));
		list("post", doctorId).add(post);
		posts.put(post.get("id").getAsInt(), post);
		return ok("发表成功");
	}

	/** The post or journal with this id; an unknown id is refused. */
	private JsonObject post(int id) {
		JsonObject post = posts.get(id);
		if (post == null) {
			throw new Refusal("no such post " + id);
		}
		return post;
	}

	/** One page (pageIndex from 1, pageSize) of the doctor's posts and journals, newest first. */
	private JsonArray posts(JsonObject p) {
		JsonArray all = list("post", p.get("doctorid"));
		int size = p.get("pageSize").getAsInt();
		JsonArray page = new JsonArray();
		for (int i = (p.get("pageIndex").getAsInt() - 1) * size; i < all.size() && page.size() < size; i++) {
			page.add(all.get(all.size() - 1 - i));
		}
		return page;
	}

	// profile and settings

	/** The about texts ({info}, HTML) and app versions ({mobiletype, versionid, name ...}) from the seed file. */
	private final JsonArray about = new JsonArray();
	private final JsonArray versions = new JsonArray();
	/** The feedback sent: {userid, type, feedback}. */
	public final List<JsonObject> feedback = new ArrayList<>();

	/** The certificate goes to review: the doctor's audit state becomes in review (-2). */
	private JsonArray submitAudit(JsonObject p) {
		JsonObject d = doctor(p.get("doctorid").getAsInt());
		d.add("auditimg", p.get("img"));
		d.addProperty("audit", -2);
		JsonObject r = new JsonObject();
		r.addProperty("state", -2);
		r.addProperty("msg", "认证资料已提交，请等待审核");
		return one(r);
	}

	/** The newest version of the app for this mobile type, or none. */
	private JsonArray version(int mobileType) {
		JsonObject newest = null;
		for (JsonElement e : versions) {
			JsonObject v = e.getAsJsonObject();
			if (v.get("mobiletype").getAsInt() == mobileType
					&& (newest == null || v.get("versionid").getAsInt() > newest.get("versionid").getAsInt())) {
				newest = v;
			}
		}
		return newest == null ? new JsonArray() : one(newest);
	}

	// news center and quick replies

	/**
	 * Patients' appointments with doctors: {id, doctorid, userid, uname, times, notes, content,
	 * createtime (seconds), flag, isaudit (0 waiting, 1 confirmed, 2 refused)}.
	 */
	private final List<JsonObject> appointments = new ArrayList<>();

	/** An appointment from the seed: "doctor" and "member" are the mobiles of doctor and patient. */
	private void addAppointment(JsonObject seed) {
		JsonObject a = seed.deepCopy();
		JsonObject doctor = doctorByMobile(a.remove("doctor").getAsString());
		JsonObject member = doctorByMobile(a.remove("member").getAsString());
		a.addProperty("id", nextId++);
		a.add("doctorid", doctor.get("userId"));
		a.add("userid", member.get("userId"));
		a.add("uname", member.get("RealName"));
		a.addProperty("createtime", String.valueOf(System.currentTimeMillis() / 1000));
		a.addProperty("flag", 0);
		if (!a.has("isaudit")) {
			a.addProperty("isaudit", 0);
		}
		appointments.add(a);
	}

	/** The doctor's appointments, newest first. */
	private JsonArray appointments(int doctorId) {
		JsonArray r = new JsonArray();
		for (int i = appointments.size() - 1; i >= 0; i--) {
			if (appointments.get(i).get("doctorid").getAsInt() == doctorId) {
				r.add(appointments.get(i));
			}
		}
		return r;
	}

	/** The doctor's appointment with this id, or null. */
	private JsonObject appointment(int doctorId, int id) {
		for (JsonObject a : appointments) {
			if (a.get("id").getAsInt() == id && a.get("doctorid").getAsInt() == doctorId) {
				return a;
			}
		}
		return null;
	}

	/** Type 1 confirms a waiting appointment, type 2 refuses it. */
	private JsonArray auditAppointment(JsonObject p) {
		JsonObject a = appointment(p.get("doctorid").getAsInt(), p.get("appid").getAsInt());
		int type = p.get("type").getAsInt();
		if (a == null) {
			return refuse("没有该预约");
		}
		if (a.get("isaudit").getAsInt() != 0 || (type != 1 && type != 2)) {
			return refuse("该预约已处理");
		}
		a.addProperty("isaudit", type);
		return ok(type == 1 ? "已确认预约" : "已拒绝预约");
	}

	/** Type 2 deletes the appointment from the doctor's list. */
	private JsonArray deleteAppointment(JsonObject p) {
		JsonObject a = appointment(p.get("doctorid").getAsInt(), p.get("id").getAsInt());
		if (a == null || p.get("type").getAsInt() != 2) {
			return refuse("删除失败");
		}
		appointments.remove(a);
		return ok("删除成功");
	}

	/** The doctor a referral was sent to accepts (type 1: the patient becomes his friend) or refuses it (2). */
	private JsonArray auditReferral(JsonObject p) {
		int doctorId = p.get("doctorid").getAsInt();
		int type = p.get("type").getAsInt();
		for (JsonObject r : referrals) {
			if (r.get("id").getAsInt() == p.get("referralid").getAsInt() && r.get("todoctorid").getAsInt() == doctorId) {
				if (r.get("isaudit").getAsInt() != 0 || (type != 1 && type != 2)) {
					return refuse("该转诊已处理");
				}
				r.addProperty("isaudit", type);
				if (type == 1) {
					befriend(doctorId, r.get("userid").getAsInt());
				}
				return ok(type == 1 ? "已接受转诊" : "已拒绝转诊");
			}
		}
		return refuse("没有该转诊");
	}

	/** The replies every doctor starts with (the last seed's "fastreplies" texts), before his own. */
	private final JsonArray presetReplies = new JsonArray();
	/** Ids of the presets, by position; each doctor's own replies are in list("fastreply", id). */
	private final List<Integer> presetIds = new ArrayList<>();
	/** The reply each doctor chose for auto-reply: {id, allowdisturb (1 on, 0 off)}. */
	private final Map<Integer, JsonObject> autoReplies = new HashMap<>();

	/** The presets as replies of this doctor, then his own. */
	private JsonArray fastReplies(int doctorId) {
		JsonArray r = new JsonArray();
		for (int i = 0; i < presetReplies.size(); i++) {
			if (presetIds.size() <= i) {
				presetIds.add(nextId++);
			}
			JsonObject f = new JsonObject();
			f.addProperty("id", presetIds.get(i));
			f.addProperty("doctorid", String.valueOf(doctorId));
			f.add("content", presetReplies.get(i));
			r.add(f);
		}
		r.addAll(list("fastreply", new JsonPrimitive(doctorId)));
		return r;
	}

	private JsonArray addFastReply(JsonObject p) {
		int doctorId = p.get("doctorid").getAsInt();
		doctor(doctorId);
		String content = p.get("replymsg").getAsString();
		if (content.trim().isEmpty()) {
			return refuse("回复内容不能为空");
		}
		JsonObject f = new JsonObject();
		f.addProperty("id", nextId++);
		f.addProperty("doctorid", String.valueOf(doctorId));
		f.addProperty("content", content);
		list("fastreply", new JsonPrimitive(doctorId)).add(f);
		return ok("添加成功");
	}

	/** Deletes one of the doctor's own replies; anything else answers no data (total 0). */
	private JsonArray deleteFastReply(JsonObject p) {
		JsonArray own = list("fastreply", p.get("doctorid"));
		for (JsonElement e : own) {
			if (e.getAsJsonObject().get("id").getAsInt() == p.get("id").getAsInt()) {
				own.remove(e);
				return ok("删除成功");
			}
		}
		return new JsonArray();
	}

	/** Keeps the chosen reply and whether auto-reply is on; answers that reply. */
	private JsonArray chooseFastReply(JsonObject p) {
		int doctorId = p.get("doctorid").getAsInt();
		for (JsonElement e : fastReplies(doctorId)) {
			if (e.getAsJsonObject().get("id").getAsInt() == p.get("id").getAsInt()) {
				JsonObject chosen = new JsonObject();
				chosen.add("id", p.get("id"));
				chosen.addProperty("allowdisturb", p.get("allowdisturb").getAsInt());
				autoReplies.put(doctorId, chosen);
				return one(e);
			}
		}
		return refuse("没有该回复");
	}

	/** The doctor's chosen reply {id, allowdisturb}, or null when he never chose one. */
	public synchronized JsonObject autoReply(int doctorId) {
		return autoReplies.get(doctorId);
	}

	// schedule

	/** The doctors' weekly duty grids by doctor id: doctorid and the 14 half-day slots, 1 on duty. */
	private final Map<Integer, JsonObject> schedules = new HashMap<>();
	private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

	/** The doctor's grid as one element, or nothing when the doctor never saved one. */
	private JsonArray weeklySchedule(int doctorId) {
		doctor(doctorId);
		JsonObject s = schedules.get(doctorId);
		return s == null ? new JsonArray() : one(s);
	}

	private JsonArray updateWeeklySchedule(JsonObject p) {
		int doctorId = p.get("doctorid").getAsInt();
		doctor(doctorId);
		JsonObject s = new JsonObject();
		s.addProperty("doctorid", doctorId);
		for (String day : DAYS) {
			for (String half : new String[]{"_AM", "_PM"}) {
				if (!p.has(day + half)) {
					return refuse("缺少" + day + half);
				}
				s.addProperty(day + half, p.get(day + half).getAsInt());
			}
		}
		schedules.put(doctorId, s);
		return ok("修改成功");
	}

	/**
	 * Adds a day arrangement, or with a known id changes it: {id, doctorid, memberid, membername,
	 * title, daytime (seconds), tiptype}. The list stays in daytime order.
	 */
	private JsonArray setDayArrange(JsonObject p) {
		JsonElement doctorId = p.get("doctorid");
		int memberId = p.get("memberid").getAsInt();
		if (link(doctorId.getAsInt(), memberId) == null) {
			return refuse("该患者不是你的好友");
		}
		JsonArray list = list("dayarrange", doctorId);
		JsonObject a = null;
		int id = p.has("id") ? p.get("id").getAsInt() : 0;
		for (JsonElement e : list) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) {
				a = e.getAsJsonObject();
			}
		}
		if (id != 0 && a == null) {
			return refuse("没有该日程");
		}
		if (a == null) {
			a = new JsonObject();
			a.addProperty("id", nextId++);
			a.addProperty("doctorid", doctorId.getAsInt());
		}
		list.remove(a);
		a.addProperty("memberid", memberId);
		a.add("membername", doctor(memberId).get("RealName"));
		a.add("title", p.get("title"));
		a.addProperty("daytime", p.get("daytime").getAsLong());
		a.addProperty("tiptype", p.get("tiptype").getAsInt());
		list.add(a);
		list.asList().sort(Comparator.comparingLong(e -> e.getAsJsonObject().get("daytime").getAsLong()));
		return ok(id == 0 ? "添加成功" : "修改成功");
	}

	// friend groups

	/** The doctor's friend group with this id, or null. */
	private JsonObject friendGroup(JsonElement doctorId, int groupId) {
		for (JsonElement e : list("friendgroup", doctorId)) {
			if (e.getAsJsonObject().get("id").getAsInt() == groupId) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** A new friend group {id, title}; the reply carries its id as curid. */
	private JsonArray addFriendGroup(JsonObject p) {
		JsonObject g = new JsonObject();
		g.addProperty("id", nextId++);
		g.add("title", p.get("title"));
		list("friendgroup", p.get("doctorid")).add(g);
		JsonArray r = ok("新建分组成功");
		r.get(0).getAsJsonObject().add("curid", g.get("id"));
		return r;
	}

	/** Puts the friends in userids (one id or "12,7") into the group; group 0 is no group. */
	private JsonArray moveFriends(JsonObject p) {
		int groupId = p.get("groupid").getAsInt();
		if (groupId != 0 && friendGroup(p.get("doctorid"), groupId) == null) {
			return refuse("该分组不存在");
		}
		for (String id : p.get("userids").getAsString().split(",")) {
			JsonObject l = link(p.get("doctorid").getAsInt(), Integer.parseInt(id.trim()));
			if (l == null) {
				return refuse("该用户不是你的好友");
			}
			l.addProperty("groupid", groupId);
		}
		return ok("移动成功");
	}

	/** Removes the group; its members stay friends, in no group. */
	private JsonArray deleteFriendGroup(JsonObject p) {
		int groupId = p.get("groupid").getAsInt();
		JsonObject g = friendGroup(p.get("doctorid"), groupId);
		if (g == null) {
			return refuse("该分组不存在");
		}
		list("friendgroup", p.get("doctorid")).remove(g);
		for (JsonElement e : links(p.get("doctorid").getAsInt())) {
			if (e.getAsJsonObject().get("groupid").getAsInt() == groupId) {
				e.getAsJsonObject().addProperty("groupid", 0);
			}
		}
		return ok("删除成功");
	}

	/** The stored user with this id; an unknown id is refused. */
	public synchronized JsonObject doctor(int userId) {
		JsonObject d = doctors.get(userId);
		if (d == null) {
			throw new Refusal("no such doctor " + userId);
		}
		return d;
	}

	private static JsonArray one(JsonElement e) {
		JsonArray a = new JsonArray();
		a.add(e);
		return a;
	}

	static JsonArray ok(String msg) {
		return result(1, msg);
	}

	static JsonArray refuse(String msg) {
		return result(0, msg);
	}

	private static JsonArray result(int state, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("state", state);
		o.addProperty("msg", msg);
		return one(o);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
