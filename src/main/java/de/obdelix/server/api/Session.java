package de.obdelix.server.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import de.obdelix.sportii.lite.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;

public class Session {
	
	public String sessionId;
	private boolean loggedIn = false;
	private ProgressDialog myProgressDialog = null;
	public boolean connectionOk = true;

	/**	for performing methods with callback */
	public Method mMethod;
	public Object mCallBack;
	public Object[] mData;
	
	/** Flags about the Session behaviour */
	private boolean showProgressBar;
	private boolean showNoInternet;
	
	/**	The context */
	private Context myContext;

	/**	The connector to use */
	private Connector aConnector;

	/** identifies the application context */
	private String context;
	/** identifies the account */
	private String account;
	
	/** Logging flag */
	public static final boolean DEBUG = true;
	
	
	/** Private constructor , creation over static method @see createSession */
	private Session(Context context, String cont, String account) {
		this.context = cont;
		this.account = account;
		myContext = context;
		aConnector = new HttpConnector(this);
	}
	
	/**
	 * create and return a new Session.
	 * <p>
	 * <i>Typically the call of this method looks like:</i>
	 * <pre>
	 * Session.createSession( getContext() , "context", "account")
	 *        .setUseProgressBar(true)
	 *        .login( "password", "role" );</pre>
	 * @param context
	 * @return	the created Session
	 */
	public static Session createSession(Context context, String cont, String account) {
		return new Session(context, cont, account);
	}
		
	/**	Option to notify about a progress. Works together with
	 *  the login() method.
	 * @param notify			if true a progress is displayed,
	 *                      		else not
	 * @return self
	 */
	public Session setUseProgressBar(boolean notify) {
		showProgressBar = notify;
		return this;
	}

	/**	registers the given users with the given passwords.
	 * @param pair   list of role and password - pairs
	 * @return 0 , if successful
	*/
	public int register(String... pair){
		String url = "?xxx=xxx";
		for (int i=0; i<pair.length; i+=2){
			url += "&role" + i/2 + "=" + pair[i];
			url += "&password" + i/2 + "=" + pair[i+1];
		}
			 
		new LongOperation( myContext,
				"wwwRegister", myContext.getString(R.string.www_register),
				"register.php" + url + "&context=" + context + "&account=" + account
		).execute( myContext );
		return 0;
	}

	/**	perform the login.
	 * @param password	the password; an empty one is replaced by a placeholder
	 * @param fields    roles to log in
	 * @return 0 , if successful
	*/
	public int login(String password, String... fields){
		
		if ("".equals(password)) password = "XXXXXX";

		String url = "xxx=xxx";
		for (int i=0; i<fields.length; i++){
			url += "&role" + i + "=" + fields[i];
		}
		url += "&password=" + password + "&context=" + context + "&account=" + account;
			 
		new LongOperation( myContext,
				"wwwLogin", myContext.getString(R.string.www_login),
				"login.php?" + url
		).showNoIntern(showNoInternet).execute( myContext );
		return 0;
	}
	
	/**
	 * Update the password for the given roles.
	 * 
	 * @param oldPassword
	 * @param fields is an array of alternating role and password
	 * @return 0 if success
	 */
	public int updatepasswords(String oldPassword, String... fields){
		loggedIn = true;
		String url = "xxx=xxx";
		for (int i=0; i<fields.length/2; i++){
			url += "&role" + i + "=" + fields[i*2];
			url += "&password" + i + "=" + fields[i*2+1];
		}
		url += "&context=" + context + "&account=" + account;

		new LongOperation( myContext,
				"wwwUpdatePasswords", myContext.getString(R.string.www_updatepasswords),
				"updatepasswords.php?" + url
			).execute( myContext );
		return 0;
	}

	/**
	 * Update all passwords for roles the current user is member of.
	 * 
	 * @param fields is an array of alternating role and password
	 * @return 0 if success
	 */
	public int updatepasswords(String... fields){
		loggedIn = true;
		String url = "xxx=xxx";
		for (int i=0; i<fields.length/2; i++){
			url += "&role" + i + "=" + fields[i*2];
			url += "&password" + i + "=" + fields[i*2+1];
		}
		url += "&context=" + context + "&account=" + account;

		new LongOperation( myContext,
				"wwwUpdatePasswords", myContext.getString(R.string.www_updatepasswords),
				"updatepasswords.php?" + url
			).execute( myContext );
		return 0;
	}
	
	/**
	 * get the login state.
	 * @return  true, if already logged in
	 */
	public boolean isLoggedIn(){
		return loggedIn;
	}
	
	/**
	 * set the login state to false.
	 * 
	 */
	public void setLoggedOff(){
		loggedIn = false;
		sessionId = null;
	}
	
	/**
	 * logoff: drop the session.
	 * @return 0 if success
	 */
	public int logoff(){
		new LongOperation( myContext,
				"wwwLogOff", myContext.getString(R.string.www_logoff),
				"dropsession.php"
		).execute( myContext );
		return 0;
	}
	
	/**	request for data. Data is received in the callback from
	 * <pre>
	 * void callBack( String receivedParam )</pre>
	 * 
	 * @param path               path of the request
	 * @param taskName 'wwwGetData' as standard, unique-string defines receivers
	 * @param hierarchical  also send all parent paths
	 * @return self
	 */
	@SuppressWarnings("deprecation")
	public Session getData( String path, String taskName, boolean hierarchical ){
		String url = "getdata.php?path=" + path;
		if (hierarchical){
			String[] parts = path.split("/");
			for (int i=0; i<parts.length-1; i++){
				url += "&path" + (i+1) + "=" + parts[0];
				for (int j=1; j<=i; j++){
					url += "/" + parts[j];
				}
			}
		}
		new LongOperation( myContext, taskName, myContext.getString(R.string.www_getdata),
				url
		).execute(myContext);
		return this;
	}
	
	/**	request for data. Data is received in the callback from
	 * <pre>
	 * void callBack( String receivedParam )</pre>
	 * 
	 * @param path               path of the request
	 * @return self
	 */
	public Session getData(String path){
		return getData(path, "wwwGetData", false);
	}
	
	/**	request for data. Data is received in the callback from
	 * <pre>
	 * void callBack( String receivedParam )</pre>
	 * 
	 * @param path               path of the request
	 * @param hierarchical		also send all parent paths
	 * @return self
	 */
	public Session getData(String path, boolean hierarchical){
		return getData(path, "wwwGetData", hierarchical);
	}
	
	/**	transmit the given data to server  . Data is received in the callback from
	 * <pre>
	 * void callBack( String receivedParam )</pre>
	 * 
	 * @param path               path
	 * @param value              value to submit
	 * @return self
	 */
	public Session setData(String path, Object value){
		String body = Session.writeByteObject(value);
		new LongOperation( myContext,
				"wwwSetData", myContext.getString(R.string.www_setdata),
				"setdata.php?path=" + path, path
		).setBody(body).execute( myContext );
		return this;
	}
	
	/**
	 * get server time.
	 */
	@SuppressWarnings("deprecation")
	public Session getServerTime(){
		new LongOperation( myContext,
				"wwwServerTime", "TIME",
				"gettime.php" 
		).execute(myContext);
		return this;
	}
	
	/**
	 * remove the current account; does nothing.
	 * @return 0
	 */
	public int removeAccount(){
		return 0;
	}
	
	/**
	 * serialize the given object and return it as String
	 */
	static public String writeObject(Object obj){
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
			bos.close();
			return bos.toString("ISO-8859-1");
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/**
	 * deserialize the given String and return as object.
	 */
	static public Object readObject(String str){
		Object obj = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
			ObjectInputStream ois = new ObjectInputStream(bis);
			obj = ois.readObject();
			ois.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * serialize the given object and return it as hex String,
	 * prefixed by the hex length and a comma
	 */
	static public String writeByteObject(Object obj){
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
			bos.close();
			byte[] buffer = bos.toByteArray();
	        StringWriter out = new StringWriter();
	        out.append("" + Integer.toHexString(buffer.length));
	        out.append(",");
	        for (int i=0; i<buffer.length; i++) {
	        	String val = String.format("%02x", buffer[i]);
	        	Short sval = (short) buffer[i];
	        	if (val.length() == 1) out.append("0");
	        	out.append(val);
	        }
			return out.toString();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/**
	 * deserialize the given hex String and return as object.
	 * An optional leading format field is stored in formatArr[0].
	 */
	static public Object readByteObject(String enBytes, String[] formatArr){

		Object obj = null;
		try {
	        byte[] byt = null;
	        int pos1 = enBytes.indexOf(",");
	        pos1++;
	        int pos2 = enBytes.indexOf(",", pos1);
	        int l = 0;
	        int pos = 0;
			if (pos2 > 0){
		        formatArr[0] = enBytes.substring(0, pos1-1);
		        l = Integer.parseInt(enBytes.substring(pos1, pos2), 16);
		        pos = pos2+1;
			} else {
		        l = Integer.parseInt(enBytes.substring(0, pos1-1), 16);
		        pos = pos1;
			}
	        byt = new byte[l];
	        for (int i=0; i<l; i++){
	        	String sub = enBytes.substring(pos, pos+2);
				try {
					Integer val = Integer.valueOf(sub, 16);
					byte[] trans = {(byte) val.intValue()};
					byt[i] = trans[0];
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		        pos += 2;
	        }
			ByteArrayInputStream bis = new ByteArrayInputStream(byt);
			// the server's answer may only hold the app's own classes and the Java types they use
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!desc.getName().replaceAll("^\\[+L?|;$", "").matches("[A-Z]|(de\\.obdelix|java\\.lang|java\\.util)\\..*"))
						throw new InvalidClassException(desc.getName(), "class not allowed");
					return super.resolveClass(desc);
				}
			};
			obj = ois.readObject();
			ois.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        return obj;
	}
	
	/**
	 * perform a method call.
	 * 
	 * @param funcName          name of the session method to invoke
	 * @param classes           arguments used to find the session method
	 * @param param             arguments passed to the session method
	 * @param callBackClass     object receiving the callback
	 * @param callBackFunction  name of the callback method
	 * @param data              arguments for the callback
	 */
	public void perform(String funcName, Object[] classes, Object[] param, Object callBackClass, String callBackFunction, Object... data){
		Method method = findMethod( this, funcName, classes );
		if (method != null)
			try {
				Method callBack = findMethod( callBackClass, callBackFunction, data );
				if (callBack != null) {
					mMethod = callBack;
					mCallBack = callBackClass;
					mData = data;
					method.invoke( this, param);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
	}

	/**
	 * get method of object with the given name and argument list.
	 * @param object
	 * @param name
	 * @param args
	 * @return method
	 */
	public static Method findMethod(Object object, String name, Object... args){
		Class<?>[] argClasses = new Class<?>[args.length];
		for (int i=0; i<args.length;i++){
			argClasses[i] = args[i].getClass();
		}
		Method method = null;
		
		try {
			object.getClass().getMethods();
			method = object.getClass().getMethod(name, argClasses);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		if (method == null) {
			// fall back to a method taking the whole argument array
			try {
				Class<?>[] paramTypes = new Class[1];
				paramTypes[0] = args.getClass();
		        method = object.getClass().getMethod(name, paramTypes);
			} catch (SecurityException e) { e.printStackTrace(); }
			  catch (NoSuchMethodException e) { e.printStackTrace(); }
		}
		return method;
	}
	
	/**
	 * Sets the context to the Login/LongOperation.
	 * @param c
	 */
	public void setContext(Context c){
		myContext = c;
	}
	
	/**
	 * Gets the context.
	 * @return context
	 */
	public Context getContext(){
		return myContext;
	}
	
	/**
	 * Set flag to show online errors.
	 * 
	 * @param show
	 */
	public void showNoInternetConnection(boolean show){
		showNoInternet = show;
	}

	/**
	 * LongOperation,
	 * performs login, request for dat and updates in background.
	 */
	class LongOperation extends AsyncTask<Context, String, String> {
		String[] taskParams;			// task name, message, request, optional path
		Context myCont;
		boolean needSession = true;
		boolean showInfo = true;
		boolean showNoInternet = true;
		ProgressDialog taskDialog = null;

		/**
		 * Instantiate and initialize the LongOperation.
		 * 
		 * @param context  			presumable current activity context
		 * @param params            0: task name, 1: progress message, 2: request, 3: optional path
		 */
		public LongOperation(Context context, String... params) {
			taskParams = params;
			myCont = context;
			connectionOk = true;
		}
		
		/** Set the flag for displaying "no-internet"
		 * 
		 * @param show
		 * @return self
		 */
		public LongOperation showNoIntern(boolean show){
			showNoInternet = show;
			return this;
		}
		
		public LongOperation setBody(String body){
			aConnector.setBody(body);
			return this;
		}

		@Override
		protected void onPreExecute() {
			if (showInfo && showProgressBar){
				myProgressDialog = new ProgressDialog(myCont);
				//SpinnerProgressDialog
				myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				myProgressDialog.setCancelable(false);
				myProgressDialog.setCanceledOnTouchOutside(false);
				myProgressDialog.setMessage(" ... " + taskParams[1]);
				myProgressDialog.show();
				taskDialog = myProgressDialog;
			}
		}

		@Override
		protected String doInBackground(Context... params) {
			String sessionCooky = null;

			try {
				Thread.sleep(100);

				if (sessionId == null) {
					sessionCooky = aConnector.getString(
						"createsessioncooky.php?secret=YOUR_SECRET"
					);
					if (sessionCooky != null) {
						sessionId = sessionCooky;
					}
				}
				if (sessionId != null) {
					if (taskParams[2] != null) {
						// log the request without its query, which may hold passwords
						Log.e("Calc-Ii", ">>" + taskParams[2].split("\\?")[0]);
						sessionCooky = aConnector.getString(taskParams[2]);
					}
				}

				Thread.sleep(100);
			} catch (Exception e) {
				connectionOk = false;
			}
			Log.e("Calc-Ii", ">>" + sessionCooky);
			return sessionCooky;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null){
				result = result.trim();
			}
			Log.i("Calc-Ii", "" + result);
			// logged in only once the server names a role; "-1"/"-2" or no answer leave it off
			if ("wwwLogin".equals(taskParams[0]))
				loggedIn = connectionOk && result != null && !result.startsWith("-");
			try {
				if (taskDialog != null){
					taskDialog.dismiss();
					if (myProgressDialog == taskDialog) myProgressDialog = null;
					taskDialog = null;
				}
				if (!connectionOk) {
					displayConnectionError();
				} else
				if (mData != null && mData.length > 0){
					mData[0] = Session.this;
					boolean byteObj = false;
					if ((mData.length >= 3) && (mData[1].getClass() == String.class) && (mData[2].getClass() == Object.class) && !result.startsWith("-")) {
						result = URLDecoder.decode( result, "UTF-8" );
						String[] format = {null};
						Object obj = Session.readByteObject(result, format);
						mData[1] = format[0];
						mData[2] = obj;
						byteObj = true;
					}
					if ((mData.length >= 2) && !byteObj) {
						if (mData[1].getClass() == String.class) {
							result = URLDecoder.decode( result, "UTF-8" );
							mData[1] = result;
						}
						if (mData[1].getClass() == Object.class) {
							result = URLDecoder.decode( result, "UTF-8" );
							String[] format = {null};
							Object obj = Session.readByteObject( result, format);
							mData[1] = obj;
						}
					}
					mMethod.invoke( mCallBack, mData );
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				// this will never happen
				e.printStackTrace();
			}
		}

		/**
		 * display a connection Error given by flag.
		 */
		private void displayConnectionError() {
			if (showNoInternet)
			try {
				if (myCont instanceof Activity){
					AlertDialog.Builder builder = new AlertDialog.Builder(myCont);
					builder.setTitle(R.string.dia_error);
					builder.setMessage( R.string.error_no_internet);
					builder.setPositiveButton(R.string.dia_ok, new DialogInterface.OnClickListener() {
			  			@Override
			  			public void onClick(DialogInterface dialog, int which) {
			  				// nothing to do, the dialog closes itself
			  			}
			  		});
			  		builder.show();
				}
			} catch (Throwable t) {
				/* context is not visible: code has moved to the background -> ignore */
			}
		}
	}
}
