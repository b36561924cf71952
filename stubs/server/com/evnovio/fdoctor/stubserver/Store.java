package com.evnovio.fdoctor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	private final JsonObject seed;
	private final SecureRandom random = new SecureRandom();
	private int nextUserId = 10001;

	/** Doctors by user id; each holds the fields of the login and profile replies. */
	private final Map<Integer, JsonObject> doctors = new HashMap<>();
	private final Map<Integer, String> passwords = new HashMap<>();
	/** Codes waiting to be used, by "type:mobile". */
	private final Map<String, String> codes = new HashMap<>();
	/** Every method called, in order. */
	public final List<String> calls = new ArrayList<>();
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

	private static JsonArray byUsertype(JsonArray all, int usertype) {
		JsonArray a = new JsonArray();
		for (JsonElement e : all) {
			if (e.getAsJsonObject().get("usertype").getAsInt() == usertype) {
				a.add(e);
			}
		}
		return a;
	}

	/** Socket messages waiting for each doctor, by user id. */
	private final Map<Integer, JsonArray> waiting = new HashMap<>();

	Store(JsonObject seed) {
		this.seed = seed;
	}

	synchronized JsonArray call(String method, JsonObject p, byte[] body) {
		if (method == null) {
			throw new Refusal("no method");
		}
		calls.add(method);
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
			case "get.doctor.friend": return byUsertype(list("friend", p.get("doctorid")), p.get("usertype").getAsInt());
			case "get.chat.group": return list("group", p.get("userid"));
			case "get.doctor.dayarrange": return list("dayarrange", p.get("doctorid"));
			case "get.doctor.friendgroup": return list("friendgroup", p.get("doctorid"));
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

	/** The stored doctor with this mobile, or null. */
	public synchronized JsonObject doctorByMobile(String mobile) {
		for (JsonObject d : doctors.values()) {
			if (d.get("Mobile").getAsString().equals(mobile)) {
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
		d.addProperty("Mobile", mobile);
		d.addProperty("State", 1);
		d.addProperty("AddTime", now());
		d.addProperty("visible", 1);
		d.addProperty("online", 0);
		d.addProperty("audit", 0);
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
			{"visible", "visible"}, {"icon", "icon"}};

	private JsonArray updateInformation(JsonObject p) {
		JsonObject d = doctor(p.get("doctorid").getAsInt());
		for (String[] f : INFORMATION) {
			if (p.has(f[0])) {
				d.add(f[1], p.get(f[0]));
			}
		}
		return ok("修改成功");
	}

	/** The stored doctor with this id; an unknown id is refused. */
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
