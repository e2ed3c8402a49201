/*
 * Fixes the build's edition and debug behaviour with compile-time constants and derives every
 * edition-dependent string from them: component name, edition label, starting menu name, analytics
 * key and web host. The string builders all test Pro first, then Personal-or-Pro, then fall back
 * to Lite, so changing an edition flag changes every one of them together. Each debug-only switch
 * is combined with isDebugBuild, so it stays off in a non-debug build whatever its own flag says.
 */
package com.peldara.player;

public class BuildOptions {
	/**
	 * A beta build never counts as a debug build even when this flag is set, because isDebugBuild
	 * also requires the beta flag to be off.
	 */
	private static final boolean sIsDebugBuild = false;
	private static final boolean sIsBetaBuild = false;
	private static final boolean sIsPersonalEdition = false;
	private static final boolean sIsProEdition = true;
	private static final boolean sSupportEditingReview = false;
	private static final boolean sSupportAbFileExtension = false;
	private static final boolean sShowCoverImageOnWidget = false;

	private static final boolean sDebugBookmarkHistory = false;
	private static final boolean sDebugOAuthResponse = false;

	private static final boolean sDebugTraceEnabled = false;

	/**
	 * The version text is embedded in the starting menu name, so changing it changes that
	 * identifier too.
	 */
	private static final String sVersionString = "2.13";
	private static final String sWebSiteHostName = "bookplayer.example";

	public static final boolean isReleaseBuild() {
		return true;
	}
	
	public static final boolean isDebugBuild() {
		return sIsDebugBuild && !sIsBetaBuild;
	}

	public static final boolean isLiteEdition() {
		return !isPersonalOrProEdition();
	}

	public static final boolean isPersonalEdition() {
		return sIsPersonalEdition;
	}

	public static final boolean isProEdition() {
		return sIsProEdition;
	}

	public static final boolean isPersonalOrProEdition() {
		return isProEdition();
	}

	public static final boolean supportEditingReview() {
		return sSupportEditingReview;
	}

	public static final boolean supportAbFileExtension() {
		return sSupportAbFileExtension;
	}

	public static final String getVersionString() {
		return sVersionString;
	}

	/**
	 * Pro is tested first, so a Pro build gets the pro name even though it also passes the
	 * Personal-or-Pro test.
	 */
	public static final String getComponentName() {
		return isProEdition() ? "com.peldara.bookplayerpro"
				: isPersonalOrProEdition() ? "com.peldara.bookplayerpersonal"
						: "com.peldara.bookplayerlite";
	}

	public static final String getEditionString() {
		return isProEdition() ? "Pro"
				: isPersonalOrProEdition() ? "Personal" : "Lite";
	}

	/**
	 * With version 2.13 a Pro build yields menu-v2.13-pro, a Personal build menu-v2.13-personal
	 * and a Lite build menu-v2.13; a caught exception yields an empty string.
	 */
	public static final String getStartingMenuString() {
		String startingMenu = "";
		try {
			startingMenu = isProEdition() ? "menu-v" + sVersionString
					+ "-pro" : isPersonalOrProEdition() ? "menu-v"
					+ sVersionString + "-personal" : "menu-v"
					+ sVersionString;
		} catch (Exception e) {
			Trap.display(514, e);
			startingMenu = "";
		}
		return startingMenu;
	}

	public static final String getFlurryApiKey() {
		String apiKey = "";
		try {
			apiKey = isProEdition() ? "YOUR_FLURRY_API_KEY_PRO"
					: isPersonalOrProEdition() ? "YOUR_FLURRY_API_KEY_PERSONAL"
							: "YOUR_FLURRY_API_KEY_LITE";
		} catch (Exception e) {
			Trap.display(832, e);
			apiKey = "";
		}
		return apiKey;
	}

	public static final String getWebSiteHostName() {
		String hostname = sWebSiteHostName;
		// Only a debug build reads the stored starting menu mode: modes 1 to 3 pick a fixed host,
		// mode 4 takes the host entered in preferences, and any other mode keeps the built-in
		// host.
		if (BuildOptions.isDebugBuild()) {
			int startingMenuMode = Preferences.startingMenuMode();
			switch (startingMenuMode) {
			case 1:
				hostname = "bookplayer.example";
				break;
			case 2:
				hostname = "stage.bookplayer.example";
				break;
			case 3:
				hostname = "test.bookplayer.example";
				break;
			case 4:
				hostname = Preferences.getCustomWebSiteHostName();
				break;
			}
		}
		return hostname;
	}

	// trace/debug controls
	public static final boolean debugTraceEnabled() {
		return isDebugBuild() && sDebugTraceEnabled;
	}

	/**
	 * All six trace levels delegate to the same master switch, so they turn on and off together.
	 */
	public static final boolean debugTrace1Enabled() {
		return debugTraceEnabled();
	}

	public static final boolean debugTrace2Enabled() {
		return debugTraceEnabled();
	}

	public static final boolean debugTrace3Enabled() {
		return debugTraceEnabled();
	}

	public static final boolean debugTrace4Enabled() {
		return debugTraceEnabled();
	}

	public static final boolean debugTrace5Enabled() {
		return debugTraceEnabled();
	}

	public static final boolean debugTrace6Enabled() {
		return debugTraceEnabled();
	}

	/**
	 * Bookmark-history and OAuth-response debugging each need both a debug build and their own
	 * flag.
	 */
	public static final boolean debugBookmarkHistory() {
		return isDebugBuild() && sDebugBookmarkHistory;
	}

	public static final boolean debugOAuthResponse() {
		return isDebugBuild() && sDebugOAuthResponse;
	}

	public static final boolean showCoverImageOnWidget() {
		return sShowCoverImageOnWidget;
	}
}
