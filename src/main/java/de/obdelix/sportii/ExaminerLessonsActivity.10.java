package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import de.obdelix.sportii.lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExaminerLessonsActivity extends MyActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, DialogInterface.OnDismissListener, SportyConstants {
    private MainView mainview = null;
    private boolean keypadmode = false;

    private Spinner personsSpinner;
    private Person localSelectedPerson;
    protected int selItemPath;

    /**
     * In keypad mode, Back only leaves that mode and redraws instead of closing the activity.
     */
    public void onBackPressed() {
        if (keypadmode) {
            keypadmode = false;
            mainview.updateScreen();
        } else {
            super.onBackPressed();
        }
    }

    protected Person getExemSelectedPerson() {
        return localSelectedPerson;
    }

    protected void setExemSelectedPerson(Person localSelectedPerson) {
        this.localSelectedPerson = localSelectedPerson;
    }

    /**
     * Lists cached persons plus a search entry. Picking a person selects the spinner entry with
     * exactly the same text.
     */
    public boolean openCachePersonDialog() {
        final ArrayList<Person> adata = getMyApplication().getPersonCachePersons();
        DialogInterface.OnClickListener call = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                if (which == 0) {
                    // search again
                    LayoutInflater li = LayoutInflater.from(ExaminerLessonsActivity.this);
                    View layout = li.inflate(R.layout.searchperson, null);
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                    builder2.setView(layout);
                    builder2.setTitle(R.string.search_person);
                    builder2.setNeutralButton(R.string.dia_cancel, null);
                    builder2.setPositiveButton(R.string.dia_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            AlertDialog mydialog = (AlertDialog) arg0;
                            String que = ((EditText) mydialog.findViewById(R.id.searchtext)).getText().toString().trim().toLowerCase();
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ExaminerLessonsActivity.this).edit();
                            boolean caseSensitive = ((CheckBox) mydialog.findViewById(R.id.idsearch)).isChecked();
                            // The checkbox state is saved before searching so the next search
                            // dialog opens with the same setting.
                            edit.putBoolean("personidsearch", caseSensitive);
                            edit.commit();
                            // When the box is checked, the query must appear in parentheses in the
                            // entry. For example, "12" then matches only text containing "(12)".
                            // Both sides are lower-cased, so the match ignores case either way.
                            if (caseSensitive)
                                que = "(" + que + ")";
                            ArrayAdapter<String> adapter = ((ArrayAdapter<String>) personsSpinner.getAdapter());
                            // The first matching spinner entry wins. The toast appears only when
                            // no entry matches.
                            for (int k = 0; k < adapter.getCount(); k++) {
                                if (adapter.getItem(k).toLowerCase().contains(que)) {
                                    personsSpinner.setSelection(k);
                                    return;
                                }
                            }
                            Toast.makeText(ExaminerLessonsActivity.this, R.string.no_person_found, Toast.LENGTH_LONG).show();
                        }
                    });
                    AlertDialog dia = builder2.create();
                    // The checkbox is restored only after show(), since its view is looked up
                    // through the created dialog.
                    dia.show();
                    boolean caseSensitive = PreferenceManager.getDefaultSharedPreferences(ExaminerLessonsActivity.this).getBoolean("personidsearch", false);
                    ((CheckBox) dia.findViewById(R.id.idsearch)).setChecked(caseSensitive);
                } else {
                    String res = (String) (((AlertDialog) dialog).getListView().getAdapter()).getItem(which);
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) personsSpinner.getAdapter();
                    personsSpinner.setSelection(adapter.getPosition(res));
                }
            }
        };
        boolean showBirthday = getMyApplication().getPreferenceShowBirthday();
        // There is one extra slot because names[0] is the search entry. The person at cache
        // position i is shown at i+1, which is why the click handler treats which == 0 as search.
        String[] names = new String[adata.size() + 1];
        names[0] = "Person suchen";

        int index = 0;
        for (Person p : adata) {
            index++;
            int age = p.getAge(getMyApplication().selectedProgram().getAgeMode(), getMyApplication().getToday());
            // The age shown is capped at 100, so a computed 130 is displayed as 100.
            age = age > 100 ? 100 : age;
            names[index] = showBirthday ? p.getName() + " (*" +
                    SportyApplication.dDateOnly.format(p.getBirthday()) + "; " + age + ")" : p.getName();
        }
        AlertDialog.Builder personCacheBuilder = new AlertDialog.Builder(this);
        personCacheBuilder.setItems(names, call);
        personCacheBuilder.create().show();
        return true;
    }

    private void exportToFile19() {
        String pattern = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("exam_export_file", "_yyyy_MM_dd_HH_mm_ss").replace("--LL--", "").replace("--SP--", " ");
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        String programKey = getMyApplication().selectedProgram().getProperty().getStringProperty("key", "");
        Program program = getMyApplication().selectedProgram();
        // The per-program global property "prop3.v.<key>" takes precedence over the program's own
        // "prop3.v". "<TS>" in the name is replaced by the formatted current time.
        String fileName = SportyApplication.globalProperty.getStringProperty("prop3.v." + programKey,
                program.getProperty().getStringProperty("prop3.v", null)).replace("<TS>", format.format(new Date()));
        // let the user choose the export target document
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        String[] mimeTypes = {MimeTypeMap.getFileExtensionFromUrl(fileName)};
        // The MIME type comes from the file name's extension. For example, "export.csv" gives
        // "csv" and then "text/csv".
        mimeTypes[0] = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypes[0].toLowerCase());
        intent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes);
        intent.putExtra("android.intent.extra.TITLE", fileName);
        // Request code 3 identifies this document-creation result when it comes back to the
        // activity.
        startActivityForResult(Intent.createChooser(intent, "Choose Export Location"), 3);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    protected void showMultiDialog() {
    }

    /**
     * Plain holder for the settings of one input dialog.
     */
    private class DialogInfo {
        public String dialogProps;
        public String[] dialogTarget;
        public int dialogTargetPos;
        public String dialogTitle;
        public String[] dialogValue;
        public boolean[] editMarker;
        public boolean multiDialog;
        public boolean onlyValidValues;
        public int[] points;
        public Property properties;
        public int result;
        public Targetting target;
        public String targetting;
        public int w;
        public int dialogCheckType = 0;

        public DialogInfo() {
        }
    }

    class LongOperationStatus extends LongOperation {
        public LongOperationStatus(ExaminerLessonsActivity cont, String... paths) {
            super(cont, paths);
            stringId = R.string.showstatus_title;
        }

        /**
         * The status list is loaded off the UI thread. The overview activity is then started on
         * the UI thread.
         */
        protected String doInBackground(Context... urls) {
            getMyApplication().loadStatusList(myProgressDialog);
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(ExaminerLessonsActivity.this, StatusOverviewActivity.class);
                    startActivity(intent);
                }
            });
            return "";
        }
    }

    class LongOperationExport extends LongOperation {
        public int exportResult = 0;
        public boolean generateFileName;

        public LongOperationExport(ExaminerLessonsActivity cont, boolean generateFileName, String... paths) {
            super(cont, paths);
            stringId = R.string.exam_export;
            this.generateFileName = generateFileName;
        }

        protected String doInBackground(Context... urls) {
            final String path = ps[0];
            exportResult = getMyApplication().exportSportplatzdatei(path, myProgressDialog, myCont,
                    getMyApplication().selectedProgram(), generateFileName);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (exportResult < 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        // A negative result is shown as the numeric code followed by the
                        // application's errorMsg.
                        builder.setMessage(Html.fromHtml(getString(R.string.exam_export_error) + " (" + exportResult
                                + getMyApplication().errorMsg + "); "
                                + getString(R.string.exam_export_usbstick)));
                        builder.setPositiveButton(getString(R.string.dia_ok), null);
                        builder.show();
                    }
                    if (exportResult > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        String pathString = path;
                        try {
                            Uri uri = Uri.parse(pathString);
                            // The path may be a content URI. Only its last segment is shown, and
                            // the raw path is kept if parsing fails.
                            pathString = uri.getLastPathSegment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        builder.setMessage(Html.fromHtml(getString(R.string.exam_export_info0, exportResult, pathString)));
                        builder.setPositiveButton(getString(R.string.dia_ok), null);
                        builder.show();
                    }
                    // This notice is shown whenever the "examinermode" feature is absent,
                    // independent of the export result.
                    if (!hasFeature("examinermode")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        builder.setMessage(Html.fromHtml(getString(R.string.exam_export_info_lite, 5)));
                        builder.setPositiveButton(getString(R.string.dia_ok), null);
                        builder.show();
                    }
                }
            });
            return "" + exportResult;
        }

    }

    class LongOperationImport extends LongOperation {
        public int importResult = 0;
        boolean ignDate = false;

        public LongOperationImport(ExaminerLessonsActivity cont, boolean ignDate, String... paths) {
            super(cont, paths);
            stringId = R.string.exam_import;
            this.ignDate = ignDate;
        }

        protected String doInBackground(Context... urls) {
            final String path = ps[0];
            importResult = getMyApplication().importSportplatzdatei(path, myProgressDialog, myCont, ignDate);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (importResult < 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        String errorStr;
                        // -1 to -3 have dedicated messages, and any other negative value gets the
                        // generic one.
                        switch (importResult) {
                            case -3:
                                errorStr = getString(R.string.exam_import_error_3);
                                break;

                            case -2:
                                errorStr = getString(R.string.exam_import_error_2);
                                break;

                            case -1:
                                errorStr = getString(R.string.exam_import_error_1);
                                break;

                            default:
                                errorStr = getString(R.string.exam_import_error_4);
                                break;
                        }
                        builder.setMessage(Html.fromHtml(getString(R.string.exam_import_error) + "<br><br>" + errorStr));
                        builder.setPositiveButton(getString(R.string.dia_ok), null);
                        builder.show();
                    }
                    if (importResult > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        builder.setMessage(Html.fromHtml(getString(R.string.exam_import_info_1, importResult, path)));
                        builder.setPositiveButton(getString(R.string.dia_ok), null);
                        builder.show();
                        // After a successful import, the selected lesson is cleared and data,
                        // success map and spinner are rebuilt in this order, so nothing refers to
                        // the data from before the import.
                        getMyApplication().setSelectedLesson(null);
                        getMyApplication().loadExaminerData();
                        getMyApplication().getSuccessMap(getMyApplication().selectedProgram(), null, null);
                        fillSpinner();
                    }
                    // Zero means the import stopped without importing, after comparing the current
                    // and incoming data. Confirming reruns the same path with ignDate true.
                    if (importResult == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        builder.setMessage(Html.fromHtml(getString(R.string.exam_import_info_0,
                                getMyApplication().currentImportData, getMyApplication().newImportData)));
                        builder.setPositiveButton(getString(R.string.dia_cancel), null);
                        builder.setNegativeButton(getString(R.string.exam_import), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                new LongOperationImport(ExaminerLessonsActivity.this, true, path)
                                        .execute(ExaminerLessonsActivity.this);
                            }
                        });
                        builder.show();
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // This runs for every outcome, including errors. The progress dialog is dismissed
            // last, in super.
            fillSpinner();
            updateHeadline();
            super.onPostExecute(result);
        }
    }

    /**
     * This is the base class for background jobs with a horizontal progress dialog. Subclasses set
     * stringId in their constructor, because onPreExecute reads it when execute() is called.
     */
    abstract class LongOperation extends AsyncTask<Context, String, String> {
        ProgressDialog myProgressDialog;
        String[] ps;
        ExaminerLessonsActivity myCont;
        int stringId = R.string.exam_import;

        public LongOperation(ExaminerLessonsActivity cont, String... ps) {
            super();
            this.ps = ps;
            myCont = cont;
        }

        protected void onPreExecute() {
            myProgressDialog = new ProgressDialog(ExaminerLessonsActivity.this);
            myProgressDialog.setCancelable(true);
            myProgressDialog.setCanceledOnTouchOutside(false);
            // Cancelling only closes the dialog because the listener is empty, and the background
            // work keeps running.
            myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {

                }
            });
            myProgressDialog.setMessage(getString(stringId));
            myProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            myProgressDialog.setProgress(0);
            myProgressDialog.show();
        }

        /**
         * Subclasses that override this must call super, or the progress dialog stays open.
         */
        protected void onPostExecute(String result) {
            if (myProgressDialog != null) {
                myProgressDialog.dismiss();
                myProgressDialog = null;
            }
        }
    }

    public interface AsyncResponse {
        void fileLoadFinish(String newFileName);
    }

    /**
     * This copies the content behind a URI into the app's external Downloads directory. It uses
     * newFileName if given, otherwise the document's display name. The resulting path goes to the
     * delegate, or null if anything failed.
     */
    public class FileLoader extends AsyncTask<Uri, Void, String> {

        /**
         * The context is held weakly so the task does not keep the activity alive.
         */
        private WeakReference<Context> contextRef;
        private String newFileName = null;
        public AsyncResponse delegate = null;

        FileLoader(Context context, String newFileName, AsyncResponse delegate) {
            super();
            contextRef = new WeakReference<Context>(context);
            this.newFileName = newFileName;
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Uri... uris) {
            String result = null;
            InputStream is;
            Context context = contextRef.get();
            ContentResolver contentResolver = context.getContentResolver();

            Uri uri = uris[0];
            try {
                Cursor returnCursor = contentResolver.query(uri, null, null, null, null);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                returnCursor.moveToFirst();
                // File.getName keeps only the last path component of the display name.
                String fileName = new File(returnCursor.getString(nameIndex)).getName();
                is = contentResolver.openInputStream(uri);
                File destinationFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" +
                        (newFileName != null ? newFileName : fileName));
                OutputStream outputStream = new FileOutputStream(destinationFile);
                byte[] buf = new byte[10000];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = is.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
                returnCursor.close();
                result = destinationFile.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            delegate.fileLoadFinish(result);
            super.onPostExecute(result);
        }
    }

    /*
     * Dia list
     */
    public class DiagList implements DialogInterface.OnClickListener {
        AlertDialog diag;
        public int selItemPath;
        public String[] itemlist;
        public String[] dirlist;
        public String[] showlist;
        public String filename;
        public String path;
        public boolean imp;

        public void onClick(DialogInterface dialog, int which) {
            selItemPath = which;
            String name;
            // neutral button: go to the default directory
            if (which == -3) {
                name = Environment.getExternalStoragePublicDirectory("Sport-Ii").getAbsolutePath();
                File fil = new File(name);
                try {
                    name = fil.getCanonicalPath();
                    // An empty canonical path is treated as the filesystem root.
                    if (name.length() == 0) {
                        name = "/";
                    }
                } catch (IOException e1) {
                }
                Log.d("Sport_ii", name);
                // itemlist is rebuilt only when the file exists in the new directory. Otherwise
                // the previous itemlist is kept.
                fil = new File(name + "/" + filename);
                if (fil.exists())
                    itemlist = buildItemsList(filename, name, imp);
                dirlist = getMyApplication().dirContent(name);
                showlist = new String[itemlist.length + dirlist.length];
                System.arraycopy(itemlist, 0, showlist, 0, itemlist.length);
                System.arraycopy(dirlist, 0, showlist, itemlist.length, dirlist.length);
                dialog.cancel();
                dialog.dismiss();
                openSelectDialogImportExport(filename, path, itemlist, dirlist, selItemPath, name, imp);
            } else if (which < itemlist.length) {
                // for DATA files
                selItemPath = which;
                if (imp)
                    name = itemlist[selItemPath].substring(0, showlist[selItemPath].indexOf("\n"));
                else if (selItemPath == -1)
                    name = path;
                else
                    name = showlist[selItemPath];
                String fileToLoad = imp ? name + "/" + filename : name;
                AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                if (imp)
                    builder.setMessage(Html.fromHtml(getString(R.string.exam_import) + " <b>" + filename + "</b> (<b>"
                            + name + "</b>)"
                            + "?"));
                else
                    builder.setMessage(Html.fromHtml(getString(R.string.export) + " (<b>"
                            + name + "</b>)" + "?"));
                // Final copies are needed so the button listener can capture them.
                final String pp = name;
                final String fi = fileToLoad;
                builder.setPositiveButton(getString(R.string.dia_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The chosen directory is remembered per program under "prop5.v.<key>".
                        SportyApplication.globalProperty.setStringProperty(
                                "prop5.v."
                                        + getMyApplication().selectedProgram().getProperty().getStringProperty("key", ""),
                                pp);
                        // Imports started here keep the date check (ignDate false), and exports do
                        // not generate a file name.
                        if (imp)
                            new LongOperationImport(ExaminerLessonsActivity.this, false, fi)
                                    .execute(ExaminerLessonsActivity.this);
                        else
                            new LongOperationExport(ExaminerLessonsActivity.this, false, fi)
                                    .execute(ExaminerLessonsActivity.this);
                    }
                });
                builder.setNegativeButton(getString(R.string.dia_cancel), null);
                builder.show();
            } else {
                // for DIR
                selItemPath = which;
                name = showlist[selItemPath];
                // The entry is appended to the current path without producing "//" at the root.
                // getCanonicalPath then resolves entries such as "..".
                if ("/".equals(path))
                    name = "/" + name;
                else
                    name = path + "/" + name;
                File fil = new File(name);
                try {
                    name = fil.getCanonicalPath();
                    if (name.length() == 0) {
                        name = "/";
                    }
                } catch (IOException e1) {
                }
                Log.d("Sport_ii", name);
                fil = new File(name + "/" + filename);
                if (fil.exists())
                    itemlist = buildItemsList(filename, name, imp);
                dirlist = getMyApplication().dirContent(name);
                showlist = new String[itemlist.length + dirlist.length];
                System.arraycopy(itemlist, 0, showlist, 0, itemlist.length);
                System.arraycopy(dirlist, 0, showlist, itemlist.length, dirlist.length);
                dialog.cancel();
                dialog.dismiss();
                openSelectDialogImportExport(filename, path, itemlist, dirlist, selItemPath, name, imp);
            }
        }
    }

    public class MainView extends View {
        private int width;
        private int height;
        private int orientation;

        public MainView(Context context) {
            super(context);
        }

        /**
         * Redraws with the last stored size and orientation.
         */
        public void updateScreen() {
            initChildren(width, height, orientation);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            orientation = getResources().getConfiguration().orientation;
            // A zero size is ignored so that the last usable width and height stay stored for
            // updateScreen.
            if ((w == 0) || (h == 0))
                return;
            width = w;
            height = h;
            // This swaps the values when they disagree with the reported orientation, so portrait
            // always has height >= width and landscape has width >= height. For example, portrait
            // with w=1280, h=720 gives width 720 and height 1280.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (height < width) {
                    height = w;
                    width = h;
                }
            } else {
                if (height > width) {
                    height = w;
                    width = h;
                }
            }
            initChildren(width, height, orientation);
        }
    }
}
