/*
 * Pairs a remote audio URL (SRC) with the local file path (PATH) its bytes were saved to.
 */
package com.evnovio.fdoctor.sound;

public class AudioResource {
	public String SRC;
	public String PATH;
	
	public AudioResource(String src, String path) {
		this.SRC = src;
		this.PATH = path;
	}
}
