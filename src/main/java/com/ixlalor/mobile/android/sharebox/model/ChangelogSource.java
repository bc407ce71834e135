/*
 * Holds the app's changelog as a static table of string resource ids and decides whether it should
 * be shown after an update. Each buildChangelogEntry call in the changelogs initializer both
 * creates an entry and files it into a ChangelogVersion. The lookup map and the ordered version
 * list are therefore filled as a side effect of class initialization. shouldDisplayChangeLog then
 * compares the last opened version name with the current one, using that map and a major/minor
 * comparison.
 */
package com.ixlalor.mobile.android.sharebox.model;

import android.text.TextUtils;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.utils.DebugUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ChangelogSource {

	/**
	 * These are display labels stored in the version field of entries. Lookups are keyed by dotted
	 * names such as "2.7.0", not by these labels.
	 */
	public static final String V11 = "V.1.1";
	public static final String V12 = "V.1.2";
	public static final String V13 = "V.1.3";
	public static final String V14 = "V.1.4";
	public static final String V15 = "V.1.5";
	public static final String V16 = "V.1.6";
	public static final String V17 = "V.1.7";
	public static final String V18 = "V.1.8";
	public static final String V19 = "V.1.9";
	public static final String V110 = "V.1.10";
	public static final String V111 = "V.1.11";
	public static final String V112 = "V.1.12";
	public static final String V113 = "V.1.13";
	public static final String V114 = "V.1.14";
	public static final String V115 = "V.1.15";
	public static final String V116 = "V.1.16";
	public static final String V200 = "V.2.0";
	public static final String V210 = "V.2.1";
	public static final String V220 = "V.2.2";
	public static final String V230 = "V.2.3";
	public static final String V240 = "V.2.4";
	public static final String V250 = "V.2.5";
	public static final String V260 = "V.2.6";
	public static final String V270 = "V.2.7";

	/**
	 * One changelog line: textId is a string resource, and descId is an optional resource for a
	 * longer description.
	 */
	public static final class ChangelogEntry {

		public String version;
		public String versionName;

		public int textId;
		public Integer descId;

		/**
		 * True only when a description id was supplied; the three-argument builder stores null.
		 */
		public boolean hasDesc() {
			return descId != null;
		}
	}

	/**
	 * Groups the entries that share one versionName, in the order they appear in changelogs.
	 */
	public static final class ChangelogVersion {
		public String version;
		public String versionName;
		public List<ChangelogEntry> entries = new ArrayList<>();
	}

	/**
	 * Keyed by versionName, such as "2.7.0". It is declared before changelogs because static
	 * fields initialize in text order. If it were moved below, this map would still be null when
	 * the builder runs, and class loading would fail.
	 */
	public static final HashMap<String, ChangelogVersion> sChangelogsByVersion = new HashMap<>();
	/**
	 * Holds one ChangelogVersion per distinct versionName in first-seen order, which is newest
	 * first because changelogs lists 2.7.0 down to 1.1.0.
	 */
	public static final ArrayList<ChangelogVersion> sVersions = new ArrayList<>();

	/**
	 * Array order drives both the order of sVersions and the order of entries within each version.
	 * Keep the entries of one version together and newest first so that list stays sorted.
	 */
	public static final ChangelogEntry[] changelogs = new ChangelogEntry[]{
			buildChangelogEntry("2.7.0", V270, R.string.NEWS_270_1, R.string.NEWS_270_1_DESC),
			buildChangelogEntry("2.7.0", V270, R.string.NEWS_270_2),

			buildChangelogEntry("2.6.0", V260, R.string.NEWS_260_1),
			buildChangelogEntry("2.6.0", V260, R.string.NEWS_260_2),

			buildChangelogEntry("2.5.0", V250, R.string.NEWS_250_1),
			buildChangelogEntry("2.5.0", V250, R.string.NEWS_250_2),

			buildChangelogEntry("2.4.0", V240, R.string.NEWS_240_1),
			buildChangelogEntry("2.4.0", V240, R.string.NEWS_240_2),

			buildChangelogEntry("2.3.0", V230, R.string.NEWS_230_1, R.string.NEWS_230_1_DESC),
			buildChangelogEntry("2.3.0", V230, R.string.NEWS_230_2, R.string.NEWS_230_2_DESC),

			buildChangelogEntry("2.2.0", V220, R.string.NEWS_220_1, R.string.NEWS_220_1_DESC),

			buildChangelogEntry("2.1.0", V210, R.string.NEWS_210_1, R.string.NEWS_210_1_DESC),
			buildChangelogEntry("2.1.0", V210, R.string.NEWS_210_2, R.string.NEWS_210_2_DESC),

			buildChangelogEntry("2.0.0", V200, R.string.NEWS_200_1, R.string.NEWS_200_1_DESC),
			buildChangelogEntry("2.0.0", V200, R.string.NEWS_200_2, R.string.NEWS_200_2_DESC),

			buildChangelogEntry("1.16.0", V116, R.string.NEWS_116_1, R.string.NEWS_116_1_DESC),
			buildChangelogEntry("1.16.0", V116, R.string.NEWS_116_2, R.string.NEWS_116_2_DESC),

			buildChangelogEntry("1.15.0", V115, R.string.NEWS_115_1, R.string.NEWS_115_1_DESC),
			buildChangelogEntry("1.15.0", V115, R.string.NEWS_115_2, R.string.NEWS_115_2_DESC),
			buildChangelogEntry("1.15.0", V115, R.string.NEWS_115_3, R.string.NEWS_115_3_DESC),

			buildChangelogEntry("1.14.0", V114, R.string.NEWS_114_1, R.string.NEWS_114_1_DESC),
			buildChangelogEntry("1.14.0", V114, R.string.NEWS_114_2, R.string.NEWS_114_2_DESC),
			buildChangelogEntry("1.14.0", V114, R.string.NEWS_114_3, R.string.NEWS_114_3_DESC),

			buildChangelogEntry("1.13.0", V113, R.string.NEWS_113_1, R.string.NEWS_113_1_DESC),

			buildChangelogEntry("1.12.0", V112, R.string.NEWS_112_1, R.string.NEWS_112_1_DESC),
			buildChangelogEntry("1.12.0", V112, R.string.NEWS_112_2, R.string.NEWS_112_2_DESC),

			buildChangelogEntry("1.11.0", V111, R.string.NEWS_111_1, R.string.NEWS_111_1_DESC),
			buildChangelogEntry("1.11.0", V111, R.string.NEWS_111_2, R.string.NEWS_111_2_DESC),
			buildChangelogEntry("1.11.0", V111, R.string.NEWS_111_3, R.string.NEWS_111_3_DESC),
			buildChangelogEntry("1.11.0", V111, R.string.NEWS_111_4, R.string.NEWS_111_4_DESC),

			buildChangelogEntry("1.10.0", V110, R.string.NEWS_110_1, R.string.NEWS_110_1_DESC),
			buildChangelogEntry("1.10.0", V110, R.string.NEWS_110_2, R.string.NEWS_110_2_DESC),
			buildChangelogEntry("1.10.0", V110, R.string.NEWS_110_3, R.string.NEWS_110_3_DESC),
			buildChangelogEntry("1.10.0", V110, R.string.NEWS_110_4, R.string.NEWS_110_4_DESC),

			buildChangelogEntry("1.9.0", V19, R.string.NEWS_19_1, R.string.NEWS_19_1_DESC),
			buildChangelogEntry("1.9.0", V19, R.string.NEWS_19_2, R.string.NEWS_19_2_DESC),

			buildChangelogEntry("1.8.0", V18, R.string.NEWS_18_1, R.string.NEWS_18_1_DESC),
			buildChangelogEntry("1.8.0", V18, R.string.NEWS_18_2, R.string.NEWS_18_2_DESC),

			buildChangelogEntry("1.7.0", V17, R.string.NEWS_17_1),
			buildChangelogEntry("1.7.0", V17, R.string.NEWS_17_2),
			buildChangelogEntry("1.7.0", V17, R.string.NEWS_17_3),

			buildChangelogEntry("1.6.0", V16, R.string.NEWS_16_1),
			buildChangelogEntry("1.6.0", V16, R.string.NEWS_16_2),
			buildChangelogEntry("1.6.0", V16, R.string.NEWS_16_3),
			buildChangelogEntry("1.6.0", V16, R.string.NEWS_16_4),

			buildChangelogEntry("1.5.0", V15, R.string.NEWS_15_1),
			buildChangelogEntry("1.5.0", V15, R.string.NEWS_15_2),

			buildChangelogEntry("1.4.0", V14, R.string.NEWS_14_1),
			buildChangelogEntry("1.4.0", V14, R.string.NEWS_14_2),
			buildChangelogEntry("1.4.0", V14, R.string.NEWS_14_3),
			buildChangelogEntry("1.4.0", V14, R.string.NEWS_14_4),
			buildChangelogEntry("1.4.0", V14, R.string.NEWS_14_5),
			buildChangelogEntry("1.4.0", V14, R.string.NEWS_14_6),

			buildChangelogEntry("1.3.0", V13, R.string.NEWS_13_1),
			buildChangelogEntry("1.3.0", V13, R.string.NEWS_13_2),
			buildChangelogEntry("1.3.0", V13, R.string.NEWS_13_3),
			buildChangelogEntry("1.3.0", V13, R.string.NEWS_13_4),

			buildChangelogEntry("1.2.0", V12, R.string.NEWS_12_1),
			buildChangelogEntry("1.2.0", V12, R.string.NEWS_12_2),
			buildChangelogEntry("1.2.0", V12, R.string.NEWS_12_3),

			buildChangelogEntry("1.1.0", V11, R.string.NEWS_11_1),
			buildChangelogEntry("1.1.0", V11, R.string.NEWS_11_2),
			buildChangelogEntry("1.1.0", V11, R.string.NEWS_11_3)
	};

	private static ChangelogEntry buildChangelogEntry(String versionName, String version, int textId) {
		return buildChangelogEntry(versionName, version, textId, null);
	}

	private static ChangelogEntry buildChangelogEntry(String versionName, String version, int textId, Integer descId) {
		ChangelogEntry e = new ChangelogEntry();
		e.versionName = versionName;
		e.version = version;
		e.textId = textId;
		e.descId = descId;

		// If a versionName repeats with a different label, the group keeps the label from its
		// first entry. For example, a later "2.7.0" entry tagged V.2.6 would still sit under
		// V.2.7.
		ChangelogVersion v = sChangelogsByVersion.get(versionName);
		if (v == null) {
			v = new ChangelogVersion();
			v.version = version;
			v.versionName = versionName;
			sChangelogsByVersion.put(versionName, v);
			sVersions.add(v);
		}
		v.entries.add(e);
		return e;
	}

	/**
	 * Expects the dotted name, such as "2.7.0"; passing a label such as V.2.7 returns false.
	 */
	public static boolean hasChangelogForVersionName(String versionName) {
		return sChangelogsByVersion.containsKey(versionName);
	}

	/**
	 * Returns true on a first launch or on a change of major or minor version, and false when the
	 * same version is reopened.
	 */
	public static boolean shouldDisplayChangeLog(String lastVersionOpened, String appVersionName) {
		// Null or empty means no version was recorded, so the changelog is shown.
		if (TextUtils.isEmpty(lastVersionOpened)) {
			return true;
		}

		if (lastVersionOpened.equals(appVersionName)) {
			return false;
		}

		// we have a changelog for this version
		if (sChangelogsByVersion.containsKey(appVersionName)) {
			return true;
		}

		// split takes a regex, hence the escaped dot; "2.6.3" becomes ["2", "6", "3"].
		String[] appParts = appVersionName.split("\\.");
		String[] prevParts = lastVersionOpened.split("\\.");

		// Only names made wholly of dots split into zero parts, since a non-empty name without
		// dots still yields one part. Such a pair is passed to DebugUtils, and the changelog is
		// not shown.
		if (appParts.length == 0 || prevParts.length == 0) {
			DebugUtils.crashOrLogOnCrashlytics(
					new Exception("Invalid versions " + Arrays.toString(appParts) + "/" + Arrays.toString(prevParts) + " - " +
							appVersionName + "/" + lastVersionOpened));
			return false;
		}

		// Each name needs at least two parts, and only the first two are compared. 2.6.3 to 2.6.4
		// gives false and 2.6.3 to 2.7.1 gives true, whatever the third part.
		return !(appParts[0].equals(prevParts[0]) && appParts[1].equals(prevParts[1]));
	}
}
