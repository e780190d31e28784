package com.fentabex.ringemail.ui.laac;

import java.util.regex.Pattern;

/**
 * Patterns for the text the app checks.
 */
public class Patterns {

	public static final Pattern EMAIL_ADDRESS = Pattern.compile(
			"[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
}
