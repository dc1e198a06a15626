/*
 * Downloads an XML list of per-model MSR factor entries on a background task, picks the entry
 * whose model code is a prefix of this device's Build.MODEL (or a "default" entry while no match
 * has been stored), and saves its values into the private "kicc.ini" SharedPreferences.
 * getMSRFactor or getMSRFactorWithoutDialog resets state and starts XmlAsyncTask, which opens the
 * feed and runs xmlParsing. xmlParsing posts message 0 or 1 to the static mHandler, which turns it
 * into onEnd(true) or onEnd(false) on the registered callback. onPostExecute toasts the finish
 * text only when parsing reached the end of the document.
 */
package kr.co.zendero.MsrFactor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KiccMsrFactorManager {

	
	
	/**
	 * Static, so toasts use the context of the most recently constructed manager.
	 */
	private static Context context;
	ProgressDialog dialog;
	private XmlPullParserFactory parserCreator;
	private XmlPullParser parser;
	/**
	 * Becomes finishText only after a complete parse; while it stays empty, mToast shows nothing.
	 */
	private String update_str = "";
	private String finishText = "";
	private boolean dialogFlag = false;
	/**
	 * Set once an exact model match has been written, after which later "default" entries are no
	 * longer stored.
	 */
	private boolean existFlag = false;
	private SharedPreferences kiccini ;
	private SharedPreferences.Editor editor;
	/**
	 * Static and read by mHandler when a message arrives, so one callback serves every instance;
	 * while it is null, results are dropped.
	 */
	private static OnMsrFactorCb myCallback = null;
	
	
	public interface OnMsrFactorCb {
		/**
		 * @param flag
		 *      true = msrFactor is fetched!\n
		 *      false = fail
		 */
		public void onEnd(boolean flag);
	}


	public KiccMsrFactorManager(Context mContext) {
		context = mContext;
		this.kiccini = context.getSharedPreferences("kicc.ini", Context.MODE_PRIVATE);
		this.editor = kiccini.edit();
	}
	
	/**
	 * Set the callback function to be notified by server event.\n
	 * <b>!caution</b> Method order is important.\n
	 * You Should set the callback function before calling getMSRFactor(...).
	 * @param callback
	 */
	public void setOnMsrFactorCb(OnMsrFactorCb callback) { myCallback = callback; }
	
	
	/**
	 * Getting the MSR Factor from the server.
	 * 
	 * @param mDialog
	 *    : ProgressDialog
	 * @param finishtext
	 *    : Text to display when the factor getting is finished.
	 */
	public void getMSRFactor(ProgressDialog mDialog, String finishtext) {
		// Cleared first, so a failed run does not toast the text of an earlier successful one.
		this.update_str = "";
		this.dialogFlag = true;
		this.dialog = mDialog;
		this.dialog.show();
		this.finishText = finishtext;
		XmlAsyncTask xmlTask = new XmlAsyncTask();
		// doInBackground never reads these three arguments.
		xmlTask.execute("", "", "");
	}

	
	/**
	 * Getting the MSR Factor from the server.
	 * 
	 * @param finishtext
	 *    : Text to display when the factor getting is finished.
	 */
	public void getMSRFactorWithoutDialog( String finishtext) {
		this.update_str = "";
		this.finishText = finishtext;
		this.dialogFlag = false;
		XmlAsyncTask xmlTask = new XmlAsyncTask();
		xmlTask.execute("", "", "");
	}

	
	/// Xml Parsing
	private void xmlParsing() throws IOException {
		// Per-entry values: freqR and resv3 default to "0" and buffer to "1" when an entry omits
		// those tags, and the rest stay empty. An empty numeric field makes Integer.valueOf throw
		// NumberFormatException, which this method does not catch, so doInBackground reports the
		// failure.
		String model = "";
		String freq = "";
		String freqR = "0";
		String freqgab = "";
		String readsize = "";
		String aa32 = "";
		String standbytime = "";
		String incval1 = "";
		String incval2 = "";
		String resv1 = "";
		String resv2 = "";
		String resv3 = "0";
		String resv4 = "";
		String resv5 = "";

		String buffer = "1";
		
		try {
			int parserEvent = parser.getEventType();
			String tag;
			// Starts true and is never cleared, so the listed tags are read wherever they appear
			// in the document.
			boolean inEntry = true;

			while (parserEvent != XmlPullParser.END_DOCUMENT) {

				switch (parserEvent) {

				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if (tag.equals("msrfactor"))
						inEntry = true;
					if (inEntry) {
						if (tag.equals("modelcode"))
							model = parser.nextText();

						else if (tag.equals("frequency"))
							freq = parser.nextText();

						else if (tag.equals("frequency_R"))
							freqR = parser.nextText();

						else if (tag.equals("frequencygab"))
							freqgab = parser.nextText();

						else if (tag.equals("readsize"))
							readsize = parser.nextText();

						else if (tag.equals("aa32checkbyte"))
							aa32 = parser.nextText();

						else if (tag.equals("standbytime"))
							standbytime = parser.nextText();

						else if (tag.equals("incval1"))
							incval1 = parser.nextText();

						else if (tag.equals("incval2"))
							incval2 = parser.nextText();

						else if (tag.equals("reserve1"))
							resv1 = parser.nextText();
						else if (tag.equals("reserve2"))
							resv2 = parser.nextText();
						else if (tag.equals("buffer"))
							buffer = parser.nextText();
						else if (tag.equals("reserve3"))
							resv3 = parser.nextText();
						else if (tag.equals("reserve4"))
							resv4 = parser.nextText();
						else if (tag.equals("reserve5"))
							resv5 = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (tag.equals("msrfactor")) {
						/// Compare model
						String tdevicemodel = Build.MODEL;
						// Compares only a prefix as long as the server's code. For example, the
						// server code "SHV-E2" and the device "SHV-E210S" cut to "SHV-E2", so they
						// match. An entry with no modelcode cuts the device name to "" and also
						// counts as a match.
						if (model.length() < tdevicemodel.length()) {
							tdevicemodel = tdevicemodel.substring(0,
									model.length());
						}

						/*
						 * Matching Success. Fill the data into the preferences
						 */
						if (tdevicemodel.equals(model)) {

							// Keys differ from some tag names: frequency_R is stored as
							// "frequencyR" and aa32checkbyte as "aa32".
							editor.putString("modelcode", tdevicemodel);
							editor.putInt("frequency",
									Integer.valueOf(freq));
							editor.putInt("frequencyR",
									Integer.valueOf(freqR));
							editor.putInt("frequencygab",
									Integer.valueOf(freqgab));
							editor.putInt("readsize",
									Integer.valueOf(readsize));
							editor.putInt("aa32", Integer.valueOf(aa32));
							editor.putInt("standbytime",
									Integer.valueOf(standbytime));
							editor.putInt("incval1",
									Integer.valueOf(incval1));
							editor.putInt("incval2",
									Integer.valueOf(incval2));
							editor.putString("reserve1", resv1);
							editor.putString("reserve2", resv2);
							editor.putString("reserve3", resv3);
							editor.putString("reserve4", resv4);
							editor.putString("reserve5", resv5);

							
							// A non-numeric buffer falls back to 1 here, so it does not abort the
							// parse.
							try {
								editor.putInt("buffer",Integer.valueOf(buffer));
							} catch (NumberFormatException e) {
								editor.putInt("buffer",1);
							}
							editor.commit();

							this.existFlag = true;
						}

						// it's not matching with server modelcode
						else if (!this.existFlag) {
							// If a default entry comes before the matching one, its values are
							// written first and then overwritten by the match.
							if (model.equals("default")) {

								editor.putString("modelcode", "default");
								editor.putInt("frequency",
										Integer.valueOf(freq));
								editor.putInt("frequencyR",
										Integer.valueOf(freqR));
								editor.putInt("frequencygab",
										Integer.valueOf(freqgab));
								editor.putInt("readsize",
										Integer.valueOf(readsize));
								editor.putInt("aa32",
										Integer.valueOf(aa32));
								editor.putInt("standbytime",
										Integer.valueOf(standbytime));
								editor.putInt("incval1",
										Integer.valueOf(incval1));
								editor.putInt("incval2",
										Integer.valueOf(incval2));
								editor.putString("reserve1", resv1);
								editor.putString("reserve2", resv2);
								editor.putString("reserve3", resv3);
								editor.putString("reserve4", resv4);
								editor.putString("reserve5", resv5);

								// Unlike the exact-match path, a non-numeric buffer here throws
								// and ends the run as a failure.
								editor.putInt("buffer", Integer.valueOf(buffer));
								editor.commit();
							}
						}

						// Resets every field at the end of each entry so that values do not carry
						// over into the next entry.
						model = "";
						freq = "";
						freqR = "0";
						freqgab = "";
						readsize = "";
						aa32 = "";
						standbytime = "";
						incval1 = "";
						incval2= "";
						resv1 = "";
						resv2 = "";
						resv3 = "0";
						resv4 = "";
						resv5 = "";

						buffer = "1";
					}
					break;
				}

				parserEvent = parser.next();
			} // end of parsing
			// Reached only after END_DOCUMENT, so the toast and onEnd(true) mean the whole feed
			// was parsed.
			this.update_str = this.finishText;
			mHandler.sendEmptyMessage(0);

		} catch (XmlPullParserException e) {
			e.printStackTrace();

			// A malformed document reports failure, yet update_str stays empty and no toast
			// appears.
			mHandler.sendEmptyMessage(1);
		}
		
		// Runs on success and after a parse error; any other exception skips it, and
		// doInBackground closes the dialog instead.
		if (this.dialogFlag)
			dialog.dismiss();
	}

	
	public void mToast(String msg) {

		if (msg != null && msg.length() > 0)
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Created when the class loads and shared by all instances; message 0 maps to onEnd(true) and
	 * 1 to onEnd(false).
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				if (myCallback !=null) myCallback.onEnd(true); break;
			case 1:
				if (myCallback !=null) myCallback.onEnd(false); break;
			default: break;
			}
		}
	};
	
	
	/*
	 * Async task for XML parsing
	 */
	private class XmlAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {

				parserCreator = XmlPullParserFactory.newInstance();
				parser = parserCreator.newPullParser();

				URL url = null;

				// Chooses one of five feeds by the first two characters of Build.MODEL, checked in
				// order. A model starting with "LG" gets the second feed, and any unlisted prefix
				// gets the last one.
				if (Build.MODEL.substring(0, 2).equals("SH")) { // samsung mobile
					url = new URL("http://svc.msrvendor.example/MSR/1307/factor_ss.xml");
				} 
				else if (Build.MODEL.substring(0, 2).equals("LG")) { // lg mobile
					url = new URL("http://svc.msrvendor.example/MSR/1307/factor_lg.xml");
				} 
				else if (Build.MODEL.substring(0, 2).equals("KM")) { // KT mobile
					url = new URL("http://svc.msrvendor.example/MSR/1307/factor_kt.xml");
				} 
				else if (Build.MODEL.substring(0, 2).equals("IM")) { // sky mobile
					url = new URL("http://svc.msrvendor.example/MSR/1307/factor_sky.xml");
				} 
				else {
					url = new URL("http://svc.msrvendor.example/MSR/1307/factor_etc.xml");
				}

				// Any network, parse or number error from here onward lands in the catch below.
				InputStream is = url.openStream();
				parser.setInput(is, null);
				

				xmlParsing();
				is.close();
			} catch (Exception e) {
				Log.e("dd", "Error in network call", e);
				// Checks isShowing because xmlParsing may already have dismissed the dialog.
				if (dialogFlag && dialog.isShowing())
				dialog.dismiss();
				// Every such failure ends with onEnd(false).
				mHandler.sendEmptyMessage(1);
			}

			return "END";
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onCancelled() {

			super.onCancelled();

		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground; mToast skips the empty string left by a
			// failed run.
			mToast(update_str);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			super.onProgressUpdate(progress[0]);
		}

	}
}
