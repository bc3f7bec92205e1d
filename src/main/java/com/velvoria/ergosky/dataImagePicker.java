/*
 * Plain holder pairing a picked image's bitmap with its file path.
 */
package com.velvoria.ergosky;

import android.graphics.Bitmap;

public class dataImagePicker {
	public Bitmap bitmap = null;
	public String filepath = "";
}
