package de.obdelix.sportii;

/**
 * Gives resource texts in the application's current language (see SportyApplication.setLanguage)
 * to code that has no Context of its own.
 */
public class NlsSupport {

	private SportyApplication app;

	public NlsSupport() {
	}

	public void initObject(SportyApplication app) {
		this.app = app;
	}

	public String getString(int resId) {
		return app.getResources().getString(resId);
	}
}
