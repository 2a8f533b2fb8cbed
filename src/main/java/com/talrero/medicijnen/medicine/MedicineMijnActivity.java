/*
 * Downloads recent user votes for a medicine from a web service and renders them as HTML cards in
 * a WebView. Each onResume shows a progress dialog and starts a thread. The thread runs
 * loadMedicine, then renderView, then messages the handler to close the dialog. The two steps
 * share the medicineName and voteList fields, so renderView must run after loadMedicine.
 * loadMedicine resets both fields first, so a previous resume's results never carry over.
 */
package com.talrero.medicijnen.medicine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.mymedicine.MyXMLHandler;
import com.talrero.medicijnen.mymedicine.Vote;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Shows recent user experiences for a medicine.
 *
 * @see MedicineInfoActivity
 */

@Deprecated

	public class MedicineMijnActivity extends OrmLiteBaseActivity<DatabaseAdapter> implements Runnable {
	/**
	 * The query string ends with the forMedicine parameter, so loadMedicine appends the
	 * URL-encoded medicine name directly.
	 */
	private static final String MY_MEDICINE_WS_ACTION = "http://www.mijnmedicijn.nl/webservices/GetRecentVotes.ashx?ClientKey=YOUR_CLIENT_KEY&ClientID=YOUR_CLIENT_ID&forMedicine=";
    private ProgressDialog loadingDialog;
    private WebView webView;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private String medicineName;
    private final Handler loadingCompletedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
        }
    };
    /**
     * The Vote object holds parallel lists: index i in each list describes the same vote.
     */
    private Vote voteList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

    }

    @Override
    public void onResume() {
        super.onResume();
        loadingDialog = ProgressDialog.show(this,
                getString(R.string.loadingTitle),
                getString(R.string.loadingMedicineMijnMessage)
        );

        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    @Override
    public void run() {
        loadMedicine();
        renderView();
        loadingCompletedHandler.sendEmptyMessage(0);
    }

    /**
     * Render data to view.
     */
    private void renderView() {

        // A null name is escaped as the text "null", because escapeHtml goes through
        // String.valueOf.
        String html = "<html><head><title></title><link rel=\"stylesheet\" href=\"file:///android_asset/style.css\"></head><body><h1>" + escapeHtml(medicineName) + "</h1>";
    	// Shows the empty message when there is no result, an empty list, or the first vote's
    	// no-remark flag is set. Short-circuiting means get(0) is reached only when the list is
    	// non-empty.
    	if (voteList == null || voteList.getMedicineId().size() <= 0 || voteList.getNoRemark().get(0)) {
            String div = "<p>Er zijn geen gebruikers ervaringen gevonden voor dit medicijn.</p>";
            html = html +div;
        } else {

            // The loop length comes from the medicineId list. Every other parallel list is read at
            // the same index, so each must be at least that long.
            for (int i = 0; i < voteList.getMedicineId().size(); i++) {
                String div = "<div style=\"border: 2px solid #58B7DD; padding: 5px; margin: 15px 0;\">" +
                             "<div style=\"float: left;\">" +
                             "<span class=\"date\">" + dateFormat.format(voteList.getDate().get(i)) + "</span><br/>" +
                             "<span class=\"gender\">geslacht: " + escapeHtml(voteList.getGender().get(i)) + "</span><br/>" +
                             "<span class=\"age\">" + escapeHtml(voteList.getAge().get(i)) + " jr.</span><br/>" +
                             "</div>" +

                             "<div style=\"float: right; text-align: right;\">Algehele tevredenheid <br/>" +
                             "<img src=\"stars" + voteList.getSatisfactionOverall().get(i) + ".jpg\"/><br/>" +

                             "</div><div style=\"clear:both;\"></div><hr/>" +

                             "<div style=\"float: right; text-align: right; width: 98%; border: 1px solid #737373; padding: 3px;\">" +
                             "<span>Tevredenheid over: </span><br/>" +

                             "Effectiviteit      <img src=\"stars" + voteList.getEfficiency().get(i) + ".jpg\"/><br/>" +
                             "Ernst bijwerkingen <img src=\"stars" + voteList.getSideEffectsSeverity().get(i) + ".jpg\"/>" +

                             "</div>" +
                             "<div style=\"clear: both; padding-top: 5px;\" class=\"remarks\">" + escapeHtml(voteList.getRemark().get(i)) + "</div>" +
                             "<hr/>" +
                             "</div>";
                html = html+div;
            }
        }
        html = html+"</body></html>";

        // The base URL points at the asset image folder so the relative star image names resolve
        // there.
        webView.loadDataWithBaseURL("file:///android_asset/img/", html, "text/html", "utf-8", null);


    }

    /**
     * Escapes text from outside the app before it is put into the page.
     */
    private static String escapeHtml(Object value) {
        // htmlEncode escapes characters such as <, >, & and quotes, so downloaded text is
        // displayed rather than parsed as markup.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Load the recent user votes for the medicine from the web service.
     */
    private void loadMedicine() {
        Bundle extras = getIntent().getExtras();
        medicineName = null;
        voteList = null;
        if (extras != null) {
            medicineName = extras.getString("medicineName");
        }

        // Without a name no request is made; voteList stays null and renderView shows the empty
        // message.
        if (medicineName != null) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // Do not resolve external entities from the downloaded document.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                // The single-argument encode uses the platform default charset and turns spaces
                // into plus signs, so "ab c" becomes "ab+c".
                URL sourceUrl = new URL(MY_MEDICINE_WS_ACTION + URLEncoder.encode(medicineName));

                MyXMLHandler myXMLHandler = new MyXMLHandler();
                xr.setContentHandler(myXMLHandler);
                InputSource input = new InputSource(sourceUrl.openStream());


                // Parsing reads straight from the network stream and blocks this worker thread
                // until the document is consumed.
                xr.parse(input);
                // The result is read from a static field of MyXMLHandler rather than from the
                // handler instance. voteList is assigned only after parse returns, so a failure
                // leaves it null.
                voteList = MyXMLHandler.voteList;
            } catch (Exception e) { System.out.println("XML Pasing Excpetion = " + e); }
        }
    }
}
