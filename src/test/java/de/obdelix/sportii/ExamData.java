package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.ProgramFileServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test data for the examiner screens: an exam program "Sportabzeichen Prüfung" (key EXAMT) that the
 * main screen downloads from the program-file stand-in on 127.0.0.1 (program list, lessons,
 * info/prop, language and report files), and an exam file (Sportplatzdatei) with two examiners,
 * two persons (one with an imported result) and two locations. The Exam tests extend it.
 */
class ExamData {

	static final String KEY = "EXAMT";

	/** Lesson lines as readDataFile inserts them: everything after "/" are the LESSONS values. */
	static final String LESSONS = "1/0, 99, 2, 'Sprung', 'Weit', 'Weitsprung', '300@350@400', 1, 'cid=201;unit=cm;cfmt=000;0.P=1;1.P=2;2.P=3'\n"
			+ "2/0, 99, 2, 'Ausdauer', 'Laufen', '800 m', '4:30,0@4:00,0@3:30,0', 0, 'cid=101;unit=min;cfmt=0:00,0;0.P=1;1.P=2;2.P=3;ltc=M;lmd=R;lnv=800'\n"
			+ "3/0, 99, 2, 'Wurf', 'Ball', 'Ballwurf', '10,00', 1, 'cid=301;unit=m;0.T=GEN;0.TABLE=BWTAB;0.R=0'\n";
	/** Program texts: info line plus the points table of the ball throw (points = result / 100). */
	static final String INFO = "Prüfungsprogramm für Tests\n@info@BWTAB@0,0,0$0,1,0$0,2,0$3,0,=(0,/(A0,100.0))\n";
	/** German names of subgroup "Weit" and lesson "Weitsprung" differ from the real names. */
	static final String LANGUAGE = "de//Weit==>Weit_Sprung//Weitsprung==>Weit_springen\n";
	/** Three reports: plain (selected person), age/sex dialog, property fields with person selector. */
	static final String REPORT = "@@name=Urkunde;type=LZ\n"
			+ "page=1;width=21cm;height=29.7cm\n..text=Urkunde;left=2cm;top=2cm\n"
			+ "@@name=Altersliste;type=LLZ;dialog=ageSexDialog\n"
			+ "page=1;width=21cm;height=29.7cm\n..text=Anforderungen;left=2cm;top=2cm\n"
			+ "@@name=Teilnehmerliste;type=LLZ;propName=prt;allPersonsSelector=prt0.v;prt0.n=Nur ausgewählte Person;prt0.t=B;prt0.v=T\n"
			+ "page=1;width=21cm;height=29.7cm\n..text=Teilnehmer;left=2cm;top=2cm\n";

	static final String CSV = "1;01.06.2025 10:00:00;IMP-7\r\n"
			+ "Nr;Kürzel;Name\r\n1;MH;Meier, Hans\r\n2;SB;Schulz, Berta\r\n"
			+ "DS;Name;Vorname;Geburtsdatum;AK;-;Sparte;Gruppe;AnzDSA;SchwNW;D1;V1\r\n"
			+ "1001;Adler;Anna;12.03.2010;W15;-;Leichtathletik;Gruppe A;1;2025;201;360\r\n"
			+ "1002;Berg;Bernd;05.07.1980;M45;-;Turnen;Gruppe B;2;2024\r\n"
			+ "Nr;Abnahmeort\r\n1;Sportplatz Nord\r\n2;Halle Süd\r\n";

	/** Program list line of the server: name, description and the program properties. */
	static final String LIST = "Sportabzeichen Prüfung=Prüfungsprogramm;key=" + KEY + ";siimin=1;siimax=99;cid=1;hasPoints=1;impfunc=DSA;"
			+ "prop2.v=pruefung.csv;prop3.v=rueck<TS>.csv;prop4.v=01.01.2000 00:00:00;prop6.v=UTF-8\n";

	static SportyActivity main;

	static SportyApplication app() {
		return (SportyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Opens the main screen and downloads the exam program from the program-file stand-in (menu
	 * "internet", first list entry, OK). AsyncTasks run at once on the calling thread.
	 */
	static SportyApplication download() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File folder = Files.createTempDirectory("examprogram").toFile();
		String[][] files = { { "sport-ii.txt", LIST }, { KEY + ".txt", LESSONS }, { KEY + ".info.txt", INFO },
				{ KEY + ".language.txt", LANGUAGE }, { KEY + ".report.txt", REPORT } };
		for (String[] f : files)
			Files.write(new File(folder, f[0]).toPath(), f[1].getBytes(StandardCharsets.UTF_8));
		HttpServer server = ProgramFileServer.start(0, folder);
		SportyApplication app = app();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", ProgramFileServer.baseUrl(server)).commit();
		main = Robolectric.buildActivity(SportyActivity.class).setup().get();
		shadowOf(main).clickMenuItem(de.obdelix.sportii.lite.R.id.internet);
		((AlertDialog) latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 400 && (app.selectedProgram() == null || !KEY.equals(app.selectedProgram().getProperty().getStringProperty("key", null))); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop(0);
		return app;
	}

	/** Opens the examiner screen from the main screen's examiner button. */
	static ActivityController<ExaminerLessonsActivity> start() {
		main.findViewById(de.obdelix.sportii.lite.R.id.examinerbutton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<ExaminerLessonsActivity> ctl = Robolectric.buildActivity(ExaminerLessonsActivity.class, intent).setup();
		idle();
		return ctl;
	}

	/** Runs the main looper including the next layout passes (spinner selections fire there). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && toast.startsWith("ERROR"))
			throw new AssertionError("error toast: " + toast);
	}

	/** Selects the spinner entry with this text, as a user picks it. */
	static void select(Spinner s, String text) {
		int i = items(s).indexOf(text);
		if (i < 0)
			throw new AssertionError(text + " not in " + items(s));
		s.setSelection(i);
		idle();
	}

	static String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, null);
	}

	/** The exam file in the app's files, as a content Uri of the app's file provider. */
	static Uri examFile(String content) throws Exception {
		File f = new File(app().getFilesDir(), "pruefung.csv");
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return FileProvider.getUriForFile(app(), "de.obdelix.sportii.provider", f);
	}

	/** Import through the menu: warning dialog, document picker, confirm dialog. */
	static void importExam(ExaminerLessonsActivity a, Uri file) {
		shadowOf(a).clickMenuItem(de.obdelix.sportii.lite.R.id.import_exam);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(file));
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Imports the exam file and chooses location, examiner, a lesson (default "Weit springen") and the person. */
	static ExaminerLessonsActivity ready(String person) throws Exception {
		return ready(person, "Weit Sprung", "Weit springen");
	}

	static ExaminerLessonsActivity ready(String person, String group, String lesson) throws Exception {
		download();
		ExaminerLessonsActivity a = start().get();
		importExam(a, examFile(CSV));
		select((Spinner) a.findViewById(de.obdelix.sportii.lite.R.id.location), "1 - Sportplatz Nord");
		select((Spinner) a.findViewById(de.obdelix.sportii.lite.R.id.examiner), "SB - Schulz, Berta");
		select((Spinner) a.findViewById(de.obdelix.sportii.lite.R.id.groups), group);
		select((Spinner) a.findViewById(de.obdelix.sportii.lite.R.id.lessons), lesson);
		select((Spinner) a.findViewById(de.obdelix.sportii.lite.R.id.persons), person);
		return a;
	}

	/** Enters a value for the selected person and lesson by the value dialog: first digit raised once. */
	static void enterByDialog(ExaminerLessonsActivity a) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("usekeypad", false).commit();
		a.findViewById(de.obdelix.sportii.lite.R.id.ownvalue).performClick();
		idle();
		AlertDialog d = (AlertDialog) latest();
		d.findViewById(de.obdelix.sportii.lite.R.id.iv_chg).performClick();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens the person menu (person button) and chooses the first item containing this text. */
	static void personMenu(ExaminerLessonsActivity a, String item) {
		a.findViewById(de.obdelix.sportii.lite.R.id.modifyperson).performClick();
		idle();
		AlertDialog d = (AlertDialog) latest();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (String.valueOf(d.getListView().getItemAtPosition(i)).contains(item)) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError("no menu item " + item);
	}

	static ArrayList<String> items(Spinner s) {
		ArrayList<String> l = new ArrayList<String>();
		for (int i = 0; i < s.getCount(); i++)
			l.add(String.valueOf(s.getItemAtPosition(i)));
		return l;
	}

	static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/** Result rows: "athlete id#result#success". */
	static String results() {
		Cursor c = app().getDB().rawQuery("SELECT athelics_id, result, success FROM ATH2LES ORDER BY _id", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getInt(0)).append('#').append(c.getString(1)).append('#').append(c.getInt(2)).append('\n');
		c.close();
		return sb.toString();
	}
}
