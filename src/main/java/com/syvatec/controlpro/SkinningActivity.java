package com.syvatec.controlpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Skins: a skin other than the bundled "blue_" one is kept as a Base64-encoded image.
 */
public class SkinningActivity {

	public static Bitmap decodeBase64(String input) {
		byte[] bytes = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
