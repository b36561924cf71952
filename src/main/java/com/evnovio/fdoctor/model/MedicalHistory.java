package com.evnovio.fdoctor.model;

import java.util.List;

/**
 * A patient's medical record entry with its photos.
 */
public class MedicalHistory {
	private String notes;
	private String addtime;
	private List<Img> imgs;

	public String getNotes() {
		return notes;
	}

	public String getAddtime() {
		return addtime;
	}

	public List<Img> getImgs() {
		return imgs;
	}

	/**
	 * One photo of the record.
	 */
	public static class Img {
		private String img;

		public String getImg() {
			return img;
		}
	}
}
