/*
 * Sends user feedback from a form to a fixed web endpoint and reports the outcome. A click on
 * submit shows a please-wait dialog and starts a worker thread that reads the name, email, chosen
 * category and message fields and posts them form-encoded. A 200 reply whose body is exactly OK
 * counts as success, and any other status counts as failure. An exception, or any other 200 body,
 * counts as error. The worker passes the matching dialog id to the handler, which shows it on the
 * main thread; only the success dialog closes the screen, while the others leave the form for
 * another try.
 */
package com.draritix.jlptpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.draritix.utils.AndroidUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HelpActivity extends Activity implements View.OnClickListener {
	/**
	 * Dialog ids, also sent as the message code from the worker to the handler.
	 */
	private static final int DIALOG_SUCCESS = 1;
	private static final int DIALOG_FAILURE = 2;
	private static final int DIALOG_ERROR = 3;
	
	private static final String postURL = "http://www.app-feedback.example/Feedback/";
	/**
	 * Field keys for the POST body; each value is the content of the matching form view.
	 */
	private static final String name = "Name";
	private static final String email = "Email";
	private static final String category = "Subject";
	private static final String details = "Message";
	
	/**
	 * Bound to the main thread, where showDialog must run; msg.what carries the dialog id.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showDialog(msg.what);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		findViewById(R.id.help_submit).setOnClickListener(this);
	}

	public void onClick(View v) {
		AndroidUtils.showPleaseWaitDialog(this);
		
		new Thread(
				new Runnable() {
					public void run() {
						HttpClient httpClient = new DefaultHttpClient();		
				    	HttpPost httpPost = new HttpPost(postURL);
				    	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				    	
				    	nameValuePairs.add(new BasicNameValuePair(name, ((EditText) findViewById(R.id.help_name)).getText().toString()));
				    	nameValuePairs.add(new BasicNameValuePair(email, ((EditText) findViewById(R.id.help_email)).getText().toString()));
				    	nameValuePairs.add(new BasicNameValuePair(category, (String) ((Spinner) findViewById(R.id.help_category)).getSelectedItem()));
				    	nameValuePairs.add(new BasicNameValuePair(details, ((EditText) findViewById(R.id.help_details)).getText().toString()));
				    	
				    	try {
							// UrlEncodedFormEntity encodes the pairs as an
							// application/x-www-form-urlencoded body.
							httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							HttpResponse response = httpClient.execute(httpPost);
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								// The whole body is read, whether or not its length is given.
								byte[] res = EntityUtils.toByteArray(response.getEntity());
								
								// new String uses the platform default charset. Any body other
								// than OK is thrown, so the catch below turns it into the error
								// dialog.
								if (new String(res).equals("OK")) {
									AndroidUtils.dismissPleaseWaitDialog();
									handler.sendEmptyMessage(DIALOG_SUCCESS);
								} else {
									throw new Exception();
								}
							} else {
								Log.e("JLPTPractice","Failed to send feedback. Status code was " + response.getStatusLine().getStatusCode() + ".");
								AndroidUtils.dismissPleaseWaitDialog();
								handler.sendEmptyMessage(DIALOG_FAILURE);
							}
							// Reached after the success and failure paths so they skip the error
							// dialog below.
							return;
						} catch (UnsupportedEncodingException e) {
							Log.e("JLPTPractice", "Failed to send feedback", e);
						} catch (ClientProtocolException e) {
							Log.e("JLPTPractice", "Failed to send feedback", e);
						} catch (IOException e) {
							Log.e("JLPTPractice", "Failed to send feedback", e);
						} catch (Exception e) {
							Log.e("JLPTPractice", "Failed to send feedback", e);
						} 
						// Every caught exception falls through to here.
						handler.sendEmptyMessage(DIALOG_ERROR);
						AndroidUtils.dismissPleaseWaitDialog();
					}
				}
			).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		
		switch (id) {
			case DIALOG_SUCCESS: { 
				// Not cancelable, so the user must press close, which also finishes the screen.
				result = new AlertDialog.Builder(this).setTitle(R.string.information).setMessage(R.string.help_success).setCancelable(false).setPositiveButton(R.string.close, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}
				).create();
				break;
			}
			case DIALOG_FAILURE: {
				// Closing only dismisses the dialog, leaving the form as filled in so it can be
				// sent again.
				result = new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.help_failure).setCancelable(false).setPositiveButton(R.string.close, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
				).create();
				break;
			}
			case DIALOG_ERROR: {
				result = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.help_error).setCancelable(false).setPositiveButton(R.string.close, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
				).create();
				break;
			}
			default: {
				// Unknown ids fall back to the default behaviour.
				result = super.onCreateDialog(id);
			}
		}
		
		return result;
	}
}
