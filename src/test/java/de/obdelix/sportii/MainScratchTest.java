package de.obdelix.sportii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import de.obdelix.sportii.lite.R;

@RunWith(RobolectricTestRunner.class)
public class MainScratchTest extends MainJobsTest {
	@Test
	public void scratch() throws Exception {
		System.out.println("DIALOGS AT START: " + ShadowAlertDialog.getShownDialogs().size());
		for (Object d : ShadowAlertDialog.getShownDialogs()) System.out.println("  " + shadowOf((android.app.AlertDialog) d).getMessage());
		System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
		System.out.println("TITLE: " + shown(R.id.textViewTitle) + " | " + shown(R.id.program) + " | " + shown(R.id.person));
		loadSampleProgram();
		addPerson("Muster, Max", "15.05.2012", true);
		System.out.println("TITLE: " + shown(R.id.textViewTitle) + " | " + shown(R.id.program) + " | " + shown(R.id.person));
		// long press program line
		View pv = main.findViewById(R.id.program);
		System.out.println("CTX program: " + pv.showContextMenu());
		int[] items = { R.id.startbutton, R.id.examinerbutton, R.id.maintain, R.id.stopwatch, R.id.lessons_hideshow, R.id.synchonize,
				R.id.program_settings, R.id.item2, R.id.item3, R.id.club_calendar };
		for (int id : items) {
			shadowOf(main).clickMenuItem(id);
			Intent in = shadowOf(main).getNextStartedActivity();
			try {
				Class<? extends Activity> c = Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class);
				Activity a = Robolectric.buildActivity(c, in).setup().get();
				idle();
				System.out.println("STARTED OK: " + c.getSimpleName());
				a.onBackPressed();
				idle();
			} catch (Throwable t) {
				System.out.println("STARTED FAIL: " + in.getComponent().getClassName() + " " + t);
				t.printStackTrace(System.out);
			}
		}
		shadowOf(main).clickMenuItem(R.id.person_export);
		System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(R.id.tipps);
		System.out.println("TIP: " + shadowOf(latestDialog()).getMessage());
		shadowOf(main).clickMenuItem(R.id.datasecurity);
		System.out.println("DS: " + shadowOf(latestDialog()).getMessage());
	}
}
