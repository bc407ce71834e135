/*
 * Color helpers: deterministic colors derived from id strings through an HSB-to-RGB conversion, a
 * darker variant of a color, and float clamping.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.graphics.Color;

public class ColorUtils
{
	/**
	 * Sums each char code times 1000 and maps the sum mod 255 to a hue, with saturation 0.5 and
	 * brightness 0.6; for "a", 97000 % 255 = 100 gives a hue of 100/255, about 0.39.
	 */
	public static int color(String id)
	{
		int sum = 0;
		for (int i = 0; i < id.length(); i++)
		{
			sum += id.charAt(i) * 1000;
		}
		return HSBtoColor(sum % 255 / 255f, 0.5f, 0.6f);
	}

	public static int HSBtoColor(float h, float s, float b)
	{
		h = ColorUtils.constrain(h, 0.0f, 1.0f);
		s = ColorUtils.constrain(s, 0.0f, 1.0f);
		b = ColorUtils.constrain(b, 0.0f, 1.0f);

		float hue = h, saturation = s, brightness = b;

		float r = 0, g = 0, bl = 0;
		// The hue splits into six sectors; h = 1.0 has fractional part 0, so it wraps to sector 0
		// like h = 0.
		float h2 = (hue - (int) hue) * 6.0f;
		float f = h2 - (int) h2;
		float p = brightness * (1.0f - saturation);
		float q = brightness * (1.0f - saturation * f);
		float t = brightness * (1.0f - (saturation * (1.0f - f)));
		switch ((int) h2)
		{
		case 0:
			r = brightness;
			g = t;
			bl = p;
			break;
		case 1:
			r = q;
			g = brightness;
			bl = p;
			break;
		case 2:
			r = p;
			g = brightness;
			bl = t;
			break;
		case 3:
			r = p;
			g = q;
			bl = brightness;
			break;
		case 4:
			r = t;
			g = p;
			bl = brightness;
			break;
		case 5:
			r = brightness;
			g = p;
			bl = q;
			break;
		}

		return 0xff000000 | (int) (r * 255.0f) << 16 | (int) (g * 255.0f) << 8 | (int) (bl * 255.0f);
	}

	public static int getThemeDarkerColor(int baseColor)
	{
		float[] hsv = new float[3];

		Color.colorToHSV(baseColor, hsv);
		// Lowers the HSV value by 0.15, floored at 0.
		hsv[2] = (float) Math.max(0.0, hsv[2] - 0.15);
		return Color.HSVToColor(hsv);
	}

	public static float constrain(float amt, float low, float high)
	{
		return (amt < low) ? low : ((amt > high) ? high : amt);
	}
}
