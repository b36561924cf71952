package com.evnovio.fdoctor.model;

/**
 * Request written to the socket, serialized by Gson: the device IMEI and a signal ("0" heartbeat,
 * "1" request).
 */
public class SocketSignal {
	private String imei;
	private String signal;

	public SocketSignal(String imei, String signal) {
		this.imei = imei;
		this.signal = signal;
	}
}
