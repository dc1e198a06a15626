/*
 * Fetches per-model reader settings as XML from a remote service and stores them in the
 * "ICMSR.ini" shared preferences. getICMSRFactor starts a background task that opens a URL keyed
 * by the device model and hands the stream to xmlIcmsrParsing. That method collects each factor
 * element's values and passes them to setIni. The outcome is posted as message 0 (success) or 1
 * (failure) to the static mHandler, which calls the registered OnICMsrFactorCb. setICMSRAS
 * separately reports a tried sampling value to the service. Context and callback are static, so
 * the most recently constructed instance and the most recently registered callback apply to every
 * instance.
 */
package kicc.hijack.core;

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

public class ICMsrFactorManager {
    private static Context context;
    private static OnICMsrFactorCb myCallback;
    private String update_str = "";
    private XmlPullParserFactory parserCreator;
    private XmlPullParser parser;
    private SharedPreferences icmsrini;
    private SharedPreferences.Editor editor;
    ProgressDialog dialog;

    public interface OnICMsrFactorCb {
        void onEnd(boolean nResult);
    }

    public void setOnICMsrFactorCb(OnICMsrFactorCb callback) {
        myCallback = callback;
    }

    /**
     * A single Editor is taken here and reused by every setIni call, so pending puts from earlier
     * calls go out with the next commit.
     */
    public ICMsrFactorManager(Context mContext) {
        context = mContext;
        icmsrini = context.getSharedPreferences("ICMSR.ini", Context.MODE_PRIVATE);
        this.editor = icmsrini.edit();
    }

    /**
     * A null mDialog leaves the previous dialog field in place, and that earlier dialog is then
     * dismissed when this run ends. The three empty strings passed to execute are not read by the
     * task.
     */
    public void getICMSRFactor(ProgressDialog mDialog) {
        update_str = "";
        if (mDialog != null) {
            dialog = mDialog;
            dialog.show();
        }
        XmlAsyncTask task = new XmlAsyncTask();
        task.execute("", "", "");
    }

    /**
     * Each numeric argument goes through Integer.parseInt, so a tag missing from a factor ("")
     * throws NumberFormatException. It escapes xmlIcmsrParsing, whose catch covers only
     * XmlPullParserException, and reaches doInBackground, which reports failure. Values already
     * put stay pending in the shared editor.
     */
    public void setIni(String rSB, String rI, String pSB, String pI, String Sendfreq, String Recvfreq, String RM, String rItv, String pVol, String sig) {
        editor.putString("set", "1");
        editor.putString("modelName", Build.MODEL);
        editor.putInt("Sampling", Integer.parseInt(rSB));
        editor.putString("RI", rI);
        editor.putInt("pSampling", Integer.parseInt(pSB));

        // Only the exact string "1" stores true; anything else stores false.
        if (pI.equals("1")) {
            editor.putBoolean("PI", true);
        } else {
            editor.putBoolean("PI", false);
        }

        editor.putInt("Sendfreq", Integer.parseInt(Sendfreq));
        editor.putInt("Recvfreq", Integer.parseInt(Recvfreq));
        editor.putString("RM", RM);
        editor.putInt("intv", Integer.parseInt(rItv));
        editor.putInt("vol", Integer.parseInt(pVol));
        editor.putString("SIG", sig);
        // commit runs once per factor element, so several factors overwrite the same keys and the
        // last one wins.
        editor.commit();
    }

    public void setICMSRAS(String pSB) {
        XmlAsyncTaskAS task = new XmlAsyncTaskAS();
        task.execute(pSB, "", "");
    }

    private class XmlAsyncTaskAS extends AsyncTask<String, Integer, String> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Opening the stream is what sends the request; the response is ignored. Spaces in
                // the model become underscores, and params[0] is appended as given. Only failure
                // posts a message, so the callback never fires on success here.
                URL text = new URL("http://svc.reader-config.example/ICMSR/upload_icmsr_as.html?model=" + Build.MODEL.replaceAll(" ", "_") + "&androidver=" + Build.VERSION.RELEASE + "&tryRSampling=" + params[0]);
                text.openStream().close();
            } catch (Exception e) {
                Log.e("dd", "Error in network call", e);
                update_str = "통신 상태를 확인해 주세요.";
                mHandler.sendEmptyMessage(1);
            }
            return "END";
        }

        @Override
        protected void onPostExecute(String result) {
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

    private class XmlAsyncTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The parser is kept in fields because xmlIcmsrParsing reads it from there, so
                // both must be set before that call.
                parserCreator = XmlPullParserFactory.newInstance();
                parser = parserCreator.newPullParser();
                URL text = new URL("https://svc.reader-config.example/ICMSR/icmsr_android.php?model=" + Build.MODEL.replaceAll(" ", "_"));
                InputStream is = text.openStream();
                // A null encoding lets the parser detect it from the stream.
                parser.setInput(is, null);
                xmlIcmsrParsing();
                is.close();
            } catch (Exception e) {
                Log.e("dd", "Error in network call", e);
                update_str = "통신 상태를 확인해 주세요.";
                if (dialog != null) {
                    dialog.dismiss();
                }
                mHandler.sendEmptyMessage(1);
            }
            return "END";
        }

        @Override
        protected void onPostExecute(String result) {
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

    private void xmlIcmsrParsing() throws IOException {
        try {
            // nextText leaves the parser on the element's end tag, so the next() call below moves
            // past it. The "model" text is read and discarded, and unknown tags are skipped.
            int parserEvent = parser.getEventType();

            String xRSampling = "";
            String xRI = "";
            String xPSampling = "";
            String xPI = "";
            String xSendfreq = "";
            String xRecvfreq = "";
            String xRM = "";
            String xIntv = "";
            String xvol = "";
            String xsig = "";


            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        String sTag = parser.getName();
                        if (sTag.equals("model")) {
                            parser.nextText();
                        } else if (sTag.equals("RSampling")) {
                            xRSampling = parser.nextText();
                        } else if (sTag.equals("RI")) {
                            xRI = parser.nextText();
                        } else if (sTag.equals("PSampling")) {
                            xPSampling = parser.nextText();
                        } else if (sTag.equals("PI")) {
                            xPI = parser.nextText();
                        } else if (sTag.equals("Sendfreq")) {
                            xSendfreq = parser.nextText();
                        } else if (sTag.equals("Recvfreq")) {
                            xRecvfreq = parser.nextText();
                        } else if (sTag.equals("RM")) {
                            xRM = parser.nextText();
                        } else if (sTag.equals("intv")) {
                            xIntv = parser.nextText();
                        } else if (sTag.equals("vol")) {
                            xvol = parser.nextText();
                        } else if (sTag.equals("sig")) {
                            xsig = parser.nextText();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // Values are reset after each factor so the next factor does not inherit
                        // them.
                        if (parser.getName().equals("factor")) {
                            setIni(xRSampling, xRI, xPSampling, xPI, xSendfreq, xRecvfreq, xRM, xIntv, xvol, xsig);

                            xRSampling = "";
                            xRI = "";
                            xPSampling = "";
                            xPI = "";
                            xSendfreq = "";
                            xRecvfreq = "";
                            xRM = "";
                            xIntv = "";
                            xvol = "";
                            xsig = "";
                        }
                        break;
                }
                parserEvent = parser.next();
            }
            // Success is posted even when the document had no factor element and nothing was
            // stored.
            update_str = "리더기 속도 설정값 갱신이 완료되었습니다.";
            mHandler.sendEmptyMessage(0);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // Malformed XML posts failure and still falls through to the dismiss below. An
            // IOException from next() instead propagates to doInBackground.
            mHandler.sendEmptyMessage(1);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that first initializes
     * this class, so callbacks run on that thread.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored, and with no registered callback the result is
            // dropped.
            switch (msg.what) {
                case 0:
                    if (myCallback != null) {
                        myCallback.onEnd(true);
                    }
                    break;
                case 1:
                    if (myCallback != null) {
                        myCallback.onEnd(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Uses the static context from the most recently constructed instance.
     */
    public void mToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
