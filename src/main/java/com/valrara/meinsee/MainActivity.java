/*
 * Shows one lake's entry from a JSON array fetched over HTTP. onCreate binds five text views,
 * builds a non-cancelable wait dialog, starts a fetch at once and wires a button to fetch again.
 * makeJsonArrayRequest shows the dialog and queues a Volley request through AppController; the
 * success or error listener then hides the dialog. On success, entries whose "see" field equals
 * the query_str resource become text, plus colors chosen by their fc12c and fc18c codes. A second
 * button opens an info dialog that can open a QR code dialog, and onDestroy cancels requests
 * tagged with this activity and then dismisses the dialog.
 */
package com.valrara.meinsee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Log tag for the response dump and the Volley error log; holds the bare class name.
     */
    private static String TAG = MainActivity.class.getSimpleName();

    /**
     * txtResponse shows the lake label, txtResponse2 and txtResponse3 the fc12 value and its
     * updatefc12 time, and txtResponse4 and txtResponse5 the fc18 value and its updatefc18 time;
     * the first three take the fc12c colors, the last two the fc18c colors.
     */
    private TextView txtResponse,txtResponse2,txtResponse3, txtResponse4, txtResponse5;
    /**
     * Text built for the five views; each response resets it to empty and fills it by appending,
     * and it is only read after the loop has finished.
     */
    private String jsonResponse_see,jsonResponse_fc12, jsonResponse_fc12date, jsonResponse_fc18, jsonResponse_fc18date;
    /**
     * Endpoint taken from the JVM system property urlJsonArry when that is set, otherwise the
     * default address; read once when the activity is constructed.
     */
    private String urlJsonArry = System.getProperty("urlJsonArry", "https://lakedata.example/meinsee/getjson.php");
    private AdView mAdView;
    private Button btnMakeArrayRequest,btnMakeObjectRequest;
    /**
     * Created in onCreate before the first request, because showpDialog and hidepDialog use it
     * without a null check.
     */
    private ProgressDialog pDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnMakeArrayRequest = findViewById(R.id.btnArrayRequest);
        txtResponse = findViewById(R.id.txtResponse);
        txtResponse2 = findViewById(R.id.txtResponse2);
        txtResponse3 = findViewById(R.id.txtResponse3);
        txtResponse4 = findViewById(R.id.txtResponse4);
        txtResponse5 = findViewById(R.id.txtResponse5);
        
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Bitte warten...");
        // Non-cancelable, so the back key does not close the wait dialog; only hidepDialog removes
        // it.
        pDialog.setCancelable(false);

        // The first fetch runs before any button is pressed; the click handler below calls the
        // same method, and each press queues a new request.
        makeJsonArrayRequest();
        btnMakeArrayRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeJsonArrayRequest();
            }
        });
        
        Button button = findViewById(R.id.showinfo);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The info dialog uses setCancelable(false), so only its two buttons close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Info zu meinsee")
                .setMessage(getString(R.string.infotxt))
                .setCancelable(false)                     
                .setPositiveButton("schließen",
                   new DialogInterface.OnClickListener() {
                     // Empty handler: an AlertDialog button closes its dialog once the listener
                     // returns, so nothing else is needed here.
                     public void onClick(DialogInterface dialog, int id) { }
                     })
                .setNegativeButton("QR Code",
                		 new DialogInterface.OnClickListener() {
                	 public void onClick(DialogInterface dialog, int id) {
                		 AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                		 // The QR code dialog's content is the qrview layout, inflated with no
                		 // parent and handed to setView.
                		 View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.qrview, null);                           
                		 builder.setTitle("QR Code")
	                	 		  .setView(view)
	                	 		  	.setPositiveButton("schließen",
	                	          new DialogInterface.OnClickListener() {
	                	       		    public void onClick(DialogInterface dialog, int id) { }
	                	            });
                		 builder.create().show();
                		 
                	         		        }
                          });
                builder.create().show();
            }
          });
        
        // The completion callback is empty, and the ad load below does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
          });
          mAdView = findViewById(R.id.adView);
          AdRequest adRequest = new AdRequest.Builder().build();
          mAdView.loadAd(adRequest);
        
    }

    /**
     * Method to make json array request where response starts with [
     * */
    private void makeJsonArrayRequest() {
    	
    	// Guarded by isShowing, so a second press while a request is pending does not show the
    	// dialog twice.
    	showpDialog();
        JsonArrayRequest req = new JsonArrayRequest(urlJsonArry,
                new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d(TAG, response.toString());
                
                try {

                    // Parsing json array response
                    // loop through each json object
                    jsonResponse_see = "";
                    jsonResponse_fc12 = "";
                    jsonResponse_fc12date="";
                    jsonResponse_fc18 = "";
                    jsonResponse_fc18date="";

                    // Each entry must hold all seven keys. getString or getInt throws
                    // JSONException on a missing key or a non-integer code, which stops the loop
                    // and skips the setText calls below, so the previous text stays on screen.
                    for (int i = 0; i < response.length(); i++) {
                    	
                        // The cast assumes every array element is a JSON object.
                        JSONObject jobj = (JSONObject) response.get(i);
                        String jsonsee = jobj.getString("see");
                        String jsonfc12=jobj.getString("fc12");
                        Integer jsonfc12color=jobj.getInt("fc12c");
                        String jsonfc12date=jobj.getString("updatefc12");
                        String jsonfc18=jobj.getString("fc18");
                        Integer jsonfc18color=jobj.getInt("fc18c");
                        String jsonfc18date=jobj.getString("updatefc18");
                        
                        // Only entries whose see field equals the query_str resource add anything;
                        // with no match, all five views get empty text and keep their previous
                        // colors.
                        if(jsonsee.equals(getString(R.string.query_str))){
                        	
                        	// Appending without a separator means two matching entries give joined
                        	// text; for example, fc12 values 18 and 19 give "18 Grad um 12 Uhr19
                        	// Grad um 12 Uhr". The colors then come from the last match.
                        	jsonResponse_see += getString(R.string.see_txt);
                        	jsonResponse_fc12 += jsonfc12 + " Grad um 12 Uhr";
                        	jsonResponse_fc12date += "letztes Update " + jsonfc12date;
                        	jsonResponse_fc18 += jsonfc18 + " Grad um 18 Uhr";
                        	jsonResponse_fc18date += "letztes Update " + jsonfc18date;
                        	
                        	// Codes 5 down to 1 each pick one background for the three upper
                        	// views, with white text for 5 and 4 and black text for 3 to 1. Any
                        	// other code leaves the colors from the previous response.
                        	if(jsonfc12color == 5){
                        		txtResponse2.setBackgroundColor(Color.parseColor("#003399"));
                        		txtResponse3.setBackgroundColor(Color.parseColor("#003399"));
                        		txtResponse2.setTextColor(Color.parseColor("#FFFFFF"));
                        		txtResponse3.setTextColor(Color.parseColor("#FFFFFF"));
                        		txtResponse.setBackgroundColor(Color.parseColor("#003399"));
                        		txtResponse.setTextColor(Color.parseColor("#FFFFFF"));
                        	} else if(jsonfc12color == 4){
                        		txtResponse2.setBackgroundColor(Color.parseColor("#ff0000"));
                        		txtResponse3.setBackgroundColor(Color.parseColor("#ff0000"));
                        		txtResponse2.setTextColor(Color.parseColor("#FFFFFF"));
                        		txtResponse3.setTextColor(Color.parseColor("#FFFFFF"));
                        		txtResponse.setBackgroundColor(Color.parseColor("#ff0000"));
                        		txtResponse.setTextColor(Color.parseColor("#FFFFFF"));
                        	} else if(jsonfc12color == 3){
                        		txtResponse2.setBackgroundColor(Color.parseColor("#ffff00"));
                        		txtResponse3.setBackgroundColor(Color.parseColor("#ffff00"));
                        		txtResponse2.setTextColor(Color.parseColor("#000000"));
                        		txtResponse3.setTextColor(Color.parseColor("#000000"));
                        		txtResponse.setBackgroundColor(Color.parseColor("#ffff00"));
                        		txtResponse.setTextColor(Color.parseColor("#000000"));
                        	} else if(jsonfc12color == 2){
                        		txtResponse2.setBackgroundColor(Color.parseColor("#33cc33"));
                        		txtResponse3.setBackgroundColor(Color.parseColor("#33cc33"));
                        		txtResponse2.setTextColor(Color.parseColor("#000000"));
                        		txtResponse3.setTextColor(Color.parseColor("#000000"));
                        		txtResponse.setBackgroundColor(Color.parseColor("#33cc33"));
                        		txtResponse.setTextColor(Color.parseColor("#000000"));
                        	} else if(jsonfc12color == 1){
                        		txtResponse2.setBackgroundColor(Color.parseColor("#99ff99"));
                        		txtResponse3.setBackgroundColor(Color.parseColor("#99ff99"));
                        		txtResponse2.setTextColor(Color.parseColor("#000000"));
                        		txtResponse3.setTextColor(Color.parseColor("#000000"));
                        		txtResponse.setBackgroundColor(Color.parseColor("#99ff99"));
                        		txtResponse.setTextColor(Color.parseColor("#000000"));
                        	}
                        	
                        	// Same mapping for fc18c, applied only to the two lower views, so
                        	// txtResponse follows the fc12c code alone.
                        	if(jsonfc18color == 5){
                        		txtResponse4.setBackgroundColor(Color.parseColor("#003399"));
                        		txtResponse5.setBackgroundColor(Color.parseColor("#003399"));
                        		txtResponse4.setTextColor(Color.parseColor("#FFFFFF"));
                        		txtResponse5.setTextColor(Color.parseColor("#FFFFFF"));
                        	} else if(jsonfc18color == 4){
                        		txtResponse4.setBackgroundColor(Color.parseColor("#ff0000"));
                        		txtResponse5.setBackgroundColor(Color.parseColor("#ff0000"));
                        		txtResponse4.setTextColor(Color.parseColor("#FFFFFF"));
                        		txtResponse5.setTextColor(Color.parseColor("#FFFFFF"));
                        	} else if(jsonfc18color == 3){
                        		txtResponse4.setBackgroundColor(Color.parseColor("#ffff00"));
                        		txtResponse5.setBackgroundColor(Color.parseColor("#ffff00"));
                        		txtResponse4.setTextColor(Color.parseColor("#000000"));
                        		txtResponse5.setTextColor(Color.parseColor("#000000"));
                        	} else if(jsonfc18color == 2){
                        		txtResponse4.setBackgroundColor(Color.parseColor("#33cc33"));
                        		txtResponse5.setBackgroundColor(Color.parseColor("#33cc33"));
                        		txtResponse4.setTextColor(Color.parseColor("#000000"));
                        		txtResponse5.setTextColor(Color.parseColor("#000000"));
                        	} else if(jsonfc18color == 1){
                        		txtResponse4.setBackgroundColor(Color.parseColor("#99ff99"));
                        		txtResponse5.setBackgroundColor(Color.parseColor("#99ff99"));
                        		txtResponse4.setTextColor(Color.parseColor("#000000"));
                        		txtResponse5.setTextColor(Color.parseColor("#000000"));
                        	}
                        	
                        } //if
                    } //for

                    // The views are written only after the whole array has parsed, so a failure
                    // part-way through leaves the screen unchanged.
                    txtResponse.setText(jsonResponse_see);
                    txtResponse2.setText(jsonResponse_fc12);
                    txtResponse3.setText(jsonResponse_fc12date);
                    txtResponse4.setText(jsonResponse_fc18);
                    txtResponse5.setText(jsonResponse_fc18date);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }

                // Runs after both the normal path and the caught JSONException, so the dialog
                // closes either way.
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path shows the Volley message briefly and hides the dialog without
                // touching the text views, so the last good data stays visible.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();
                hidepDialog();
            }
        });

        // Adding request to request queue, tagged with this screen so onDestroy can cancel it
        req.setTag(this);
        // When several requests are queued, the first listener to run dismisses the shared dialog
        // while the others are still pending.
        AppController.getInstance().addToRequestQueue(req);
    
    }

    @Override
    protected void onDestroy() {
        // A pending response must not reach a closed screen, and its wait dialog must not leak.
        AppController.getInstance().cancelPendingRequests(this);
        hidepDialog();
        super.onDestroy();
    }
    
    /**
     * Shared by every request; it keeps no count of pending requests.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Does nothing when the dialog is already hidden, so the success path, the error path and
     * onDestroy can each call it.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    
}
