/*
 * Wraps a context so that its theme is built lazily from the wrapper's own resources and a style
 * resource given at construction. SSOVerifyCode uses it to give its dialogs a dialog theme.
 * getTheme creates the theme on first use, and setTheme stores a new style and applies it on top
 * of the theme.
 */
package com.garsadex.sdk.sso;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.garsadex.sdk.utils.SFLogN;

public class ContextDialogThemeWrapper extends ContextWrapper {
	private Resources.Theme theme;
	private int themeResId;

	public ContextDialogThemeWrapper(Context base, int theme) {
		super(base);
		themeResId = theme;
	}

	protected void applyTheme(Resources.Theme theme, int resid, boolean first) {
		SFLogN.error("ContextDialogThemeWrapper", "apply resid:"+resid);
		// Passing force true lets this style override attributes already set, so each setTheme
		// call layers its style over the earlier ones.
		theme.applyStyle(resid, true);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

	}

	@Override
	public void setTheme(int resid) {
		SFLogN.error("ContextDialogThemeWrapper", "resid:"+resid);
		themeResId = resid;
		ensureTheme();
	}

	@Override
	public Resources.Theme getTheme() {
		if (theme != null) {
			return theme;
		}
		ensureTheme();
		return theme;
	}

	private void ensureTheme() {
		boolean first = false;
		if (theme == null) {
			first = true;
		}

		if (first) {
			// A theme is created only once; later calls reuse it, so no earlier style is
			// discarded.
			theme = getResources().newTheme();
		}

		applyTheme(theme, themeResId, first);
	}
}
