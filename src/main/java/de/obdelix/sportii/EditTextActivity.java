/*
 * Lets the user edit one of four per-program text files (translation, info, properties, notes),
 * chosen by the application's maintainedit mode. setText loads the file named by the program's
 * "key" property (default "def") plus a suffix into the editor. saveText writes to the same name,
 * so the two switches must keep matching suffixes. Pressing back with changed text asks whether to
 * save, stay or discard.
 */
package de.obdelix.sportii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import de.obdelix.sportii.lite.R;

public class EditTextActivity extends Activity implements SportyConstants {

    /**
     * Text as last loaded, compared with the editor on back. If nothing is loaded it keeps this
     * initial value, so almost any text counts as changed.
     */
    String oldText="hallochen";
	
    private SportyApplication getMyApplication() {
            return (SportyApplication) super.getApplication();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getMyApplication().setLanguage(this);
        
        setTitle(Html.fromHtml(getMyApplication().getAppTitle(0)));
        
        setContentView(R.layout.textedit);
       
        setText();

    }
    
private void saveText(String text) {

    	
    	// The suffix for each mode must match setText's; any other mode saves nothing.
    	switch (getMyApplication().maintainedit) {
    	case MAINTAIN_EDIT_TRANSLATION: 
    		getMyApplication().saveLocalFile(getMyApplication().selectedProgram().getProperty().getStringProperty("key", "def") + ".language", text);
    		break;
    	case MAINTAIN_EDIT_INFO: 
    		getMyApplication().saveLocalFile(getMyApplication().selectedProgram().getProperty().getStringProperty("key", "def") + ".info", text);
    		break;
    		
    		   	
    	case MAINTAIN_EDIT_PROP: 
    		getMyApplication().saveLocalFile(getMyApplication().selectedProgram().getProperty().getStringProperty("key", "def") +".prop", text);
    		break;
    		
    	case MAINTAIN_EDIT_NOTES: 
    		getMyApplication().saveLocalFile(getMyApplication().selectedProgram().getProperty().getStringProperty("key", "def") + ".notes", text);
    		break;
		default:
    	}
}
    
    private void setText() {
    	
    	String txt = null;
    
    	switch (getMyApplication().maintainedit) {
    	case MAINTAIN_EDIT_TRANSLATION: 
    		txt = getMyApplication().loadLocalFile(getMyApplication().selectedProgram().getProperty().getStringProperty("key", "def") + ".language");
    		break;
    	case MAINTAIN_EDIT_INFO: 
    		txt = getMyApplication().loadLocalFile(getMyApplication().selectedProgram().getProperty().getStringProperty("key", "def") + ".info");
    		break;
       	case MAINTAIN_EDIT_PROP: 
    		txt = getMyApplication().loadLocalFile(getMyApplication().selectedProgram().getProperty().getStringProperty("key", "def") + ".prop");
    		break;
		case MAINTAIN_EDIT_NOTES:
			txt = getMyApplication().loadLocalFile(getMyApplication().selectedProgram().getProperty().getStringProperty("key", "def") + ".notes");

			break;
		default:
    	}
    	
    	// A null load leaves the layout's default text and oldText unchanged.
    	if (txt!=null)     {
	    	EditText ets = (EditText)findViewById(R.id.editText);
	    	
	    	ets.setText(txt);
	    	oldText=txt;
    	}

	}
    
    
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
   	
   	
		// Alias the anonymous listeners use to reach the activity.
		EditTextActivity activity = this;
		// Only the first back press is intercepted, and only while input is enabled.
		if ((getMyApplication().isInputEnabled()) && (keyCode == KeyEvent.KEYCODE_BACK) && 
                (event.getRepeatCount() == 0)) {
			
			String neutext = ((EditText)findViewById(R.id.editText)).getText().toString();
				if (neutext.equals(oldText)==false) {
					new AlertDialog.Builder(this)
					.setTitle(getString(R.string.prgmt_info3))
					.setPositiveButton(getString(R.string.dia_save), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
					// Re-reads the editor at click time, saves, and then closes the activity.
					String screen = ((EditText)activity.findViewById(R.id.editText)).getText().toString();
					
					saveText(screen);
					
					Toast.makeText(activity.getApplicationContext(), getString(R.string.prgmt_info2), Toast.LENGTH_SHORT).show();
					activity.finish();
				   }
				  })
					.setNeutralButton(getString(R.string.dia_cancel), new DialogInterface.OnClickListener() {
					// Cancel just dismisses the dialog and keeps the editor open.
					public void onClick(DialogInterface dialog, int which) {
				   }
				  })
					.setNegativeButton(getString(R.string.dia_ignore), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
				})
					.create().show();
					// Consumes the key so the activity stays open until a button is chosen;
					// unchanged text falls through to the default back handling.
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}
    	
    
}
