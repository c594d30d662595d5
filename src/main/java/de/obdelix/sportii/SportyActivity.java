package de.obdelix.sportii;

/**
 * The launcher and main screen. (Skeleton: being completed.)
 */
public class SportyActivity extends MyActivity {

	public void setMaxProgress(int max) {
	}

	public void setDialogProgress(int progress) {
	}

	public void displayNewsDialog(String html) {
	}

	@Override
	public boolean onOptionsItemIdSelected(int itemId) {
		return false;
	}
}
