/*
 * Lets the user pick a review order and a study method for flashcards, storing each choice as an
 * int in the "jpractice.flashcards" preferences and then opening FlashcardActivity. The
 * "store.function" and "store.type" values written by an earlier screen decide which controls are
 * enabled and whether a filter dialog runs first. Clicking a method stores "store.method" and
 * continues in afterMethodClick, which may clear the flashcard table and then either shows the
 * filter dialog or writes a fixed filter and launches at once. The incremental method first passes
 * through an informational dialog whose button joins the same path.
 */
package com.draritix.jpractice.flashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.draritix.jlptpractice.MainMenu;
import com.draritix.jlptpractice.R;
import com.draritix.jpractice.StudyRoomActivity;

public class MethodActivity extends Activity
{
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog; they only need to be distinct
	 * within this activity.
	 */
	private static final int DLG_JLPT_FILTER = 2;
	private static final int DLG_ADD_CARDS = 3;
	private static final int DLG_HELP = 4;

	private static final int MENU_JLPT_MAIN = 1;
	private static final int MENU_JPRACTICE = 2;
	private static final int MENU_HELP = 3;

	/**
	 * Assigned in onCreate and used as the launch context in gotoFlashcards.
	 */
	private Context context;

	/**
	 * Shared continuation of both method choices. When the stored function is 1, every flashcard
	 * entry is deleted first, so the session starts empty. Only type 1 together with function 1
	 * asks for a filter; for example, type 2 with function 1 clears the table, stores filter 10
	 * and launches at once. Missing keys default to 1, so a fresh install takes the filter-dialog
	 * route.
	 */
	private void afterMethodClick(int method)
	{
		// Reset on every method click; the DLG_ADD_CARDS case in onCreateDialog is the one place
		// in this activity that sets it true.
		Constants.DIALOG_ADDITIONAL_REVIEW_ITEMS_SHOWN = false;

		SharedPreferences sp = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
		int type = sp.getInt(Constants.STORE_TYPE_PRM, Constants.STORE_TYPE_VAL_KANJI);
		int func = sp.getInt(Constants.STORE_FUNC_PRM, Constants.STORE_FUNC_VAL_NORM);

		if(func==Constants.STORE_FUNC_VAL_NORM) DbTools.FlashCards.deleteAllEntries(this);

		if(type==Constants.STORE_TYPE_VAL_KANJI && func==Constants.STORE_FUNC_VAL_NORM)
		{
			showDialog(DLG_JLPT_FILTER);
		}
		else
		{
			// On the non-filter path the filter is always overwritten with 10, whatever was chosen
			// before.
			sp.edit().putInt(Constants.STORE_JLPT_FILTER_PRM, Constants.STORE_JLPT_FILTER_VAL_ALL).commit();
			int order = sp.getInt(Constants.STORE_ORD_PRM, Constants.STORE_ORD_VAL_LEVEL);
			gotoFlashcards(order, method);
		}
	}

	/**
	 * commit() writes synchronously, so reads that follow, such as those in afterMethodClick, see
	 * the new value.
	 */
	private static void store(SharedPreferences sp, String key, int value)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private void storeOrder(SharedPreferences sp, int value)
	{
		store(sp, Constants.STORE_ORD_PRM, value);
	}

	private void storeMethod(SharedPreferences sp, int value)
	{
		store(sp, Constants.STORE_METH_PRM, value);
	}

	/**
	 * The sequential and incremental views are enabled only while some order radio button is
	 * checked; getCheckedRadioButtonId returns -1 when none is.
	 */
	private void recheckButtonStates()
	{
		boolean checked;

		RadioGroup rdoGrpOrder = (RadioGroup)findViewById(R.id.rdoGrpOrder);
		if(rdoGrpOrder.getCheckedRadioButtonId()>=0) checked = true;
		else checked = false;

		TextView seqButton = (TextView)findViewById(R.id.method_seq);
		seqButton.setEnabled(checked);
		TextView incButton = (TextView)findViewById(R.id.method_inc);
		incButton.setEnabled(checked);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jpractice_fc_selection_method);

		context = this;

		final SharedPreferences sp = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
		int prfFunc = sp.getInt(Constants.STORE_FUNC_PRM, Constants.STORE_FUNC_VAL_NORM);

		RadioButton rdoRand = (RadioButton)findViewById(R.id.rdoOrderRandom);
		RadioButton rdoLevel = (RadioButton)findViewById(R.id.rdoOrderLevel);

		// For any function other than 1, both order buttons are disabled and unchecked and get no
		// listener, so "store.order" keeps whatever value it already had.
		if(prfFunc!=Constants.STORE_FUNC_VAL_NORM)
		{
			rdoRand.setEnabled(false);
			rdoRand.setChecked(false);
			rdoLevel.setEnabled(false);
			rdoLevel.setChecked(false);
		}
		else
		{
			// The default of 2 preselects the level order when no order was stored yet.
			int prfOrder = sp.getInt(Constants.STORE_ORD_PRM, Constants.STORE_ORD_VAL_LEVEL);

			rdoRand.setChecked(prfOrder==Constants.STORE_ORD_VAL_RAND);
			rdoRand.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					storeOrder(sp, Constants.STORE_ORD_VAL_RAND);
					recheckButtonStates();
				}
			});

			rdoLevel.setChecked(prfOrder==Constants.STORE_ORD_VAL_LEVEL);
			rdoLevel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					storeOrder(sp, Constants.STORE_ORD_VAL_LEVEL);
					recheckButtonStates();
				}
			});
		}

		TextView seqView = (TextView)findViewById(R.id.method_seq);
		seqView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The method is stored before afterMethodClick so that the filter dialog, which
				// reads "store.method", sees the new value.
				storeMethod(sp, Constants.STORE_METH_VAL_SEQ);
				afterMethodClick(Constants.STORE_METH_VAL_SEQ);
			}
		});

		TextView incView = (TextView)findViewById(R.id.method_inc);
		// The incremental method is only offered for function 1; its click stores method 2 and
		// shows the add-cards dialog, whose button then calls afterMethodClick(2).
		if(prfFunc==Constants.STORE_FUNC_VAL_NORM)
		{
			incView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					storeMethod(sp, Constants.STORE_METH_VAL_INC);
					showDialog(DLG_ADD_CARDS);
				}
			});
		}
		else
		{
			incView.setEnabled(false);
		}
	}

	/**
	 * Starts FlashcardActivity with no extras; the choices made on this screen are left in the
	 * preferences rather than passed in the intent.
	 */
	private void gotoFlashcards(int order, int method)
	{
		Intent intent = new Intent(context, FlashcardActivity.class);
		startActivity(intent);
	}

	private void storeFilter(int value)
	{
		SharedPreferences sp = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
		store(sp, Constants.STORE_JLPT_FILTER_PRM, value);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			// List positions 0 to 4 store filter values 10, 4, 3, 2 and 1; any other position
			// stores nothing. The dialog cannot be cancelled, and after it is dismissed it
			// re-reads order and method and launches the flashcards.
			case DLG_JLPT_FILTER:
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case 0: storeFilter(Constants.STORE_JLPT_FILTER_VAL_ALL);
								break;
							case 1: storeFilter(Constants.STORE_JLPT_FILTER_VAL_4);
								break;
							case 2: storeFilter(Constants.STORE_JLPT_FILTER_VAL_3);
								break;
							case 3: storeFilter(Constants.STORE_JLPT_FILTER_VAL_2);
								break;
							case 4: storeFilter(Constants.STORE_JLPT_FILTER_VAL_1);
								break;
						}

						dialog.dismiss();

						SharedPreferences sp = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
						int order = sp.getInt(Constants.STORE_ORD_PRM, Constants.STORE_ORD_VAL_LEVEL);
						int method = sp.getInt(Constants.STORE_METH_PRM, Constants.STORE_METH_VAL_SEQ);

						gotoFlashcards(order, method);
					}
				};

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.flashcard_choosefilter)
					.setCancelable(false)
					.setItems(R.array.flashcard_filters, listener)
					.create();
				break;
			}
			// Only informs the user; its single button leads into afterMethodClick(2). Because
			// showDialog reuses a dialog it has already built, the flag assignment runs only when
			// this dialog is first created, not on every show.
			case DLG_ADD_CARDS:
			{
				Constants.DIALOG_ADDITIONAL_REVIEW_ITEMS_SHOWN = true;
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.jpractice_flashcards_addcards_title)
				.setMessage(R.string.jpractice_flashcards_addcards_text)
				.setCancelable(false)
				.setNeutralButton
				(
					R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							afterMethodClick(Constants.STORE_METH_VAL_INC);
						}
					}
				)
				.create();
				break;
			}
			// Unlike the other dialogs, the help dialog can be cancelled with back, besides its
			// own OK button.
			case DLG_HELP:
			{
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.jpractice_fc_help);
				dialog.setTitle(R.string.jpractice_flashcards_help_title);
				dialog.setCancelable(true);
				Button btn = (Button) dialog.findViewById(R.id.btn_ok);
				final Dialog helpDialog = dialog;
				btn.setOnClickListener
				(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							helpDialog.dismiss();
						}
					}
				);

				TextView text = (TextView) dialog.findViewById(R.id.help_text);
				text.setText(R.string.jpractice_flashcards_help_meth_text);
				break;
			}
			// Ids not handled here fall through to the base class.
			default: dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_JLPT_MAIN, 0, R.string.mainmenu).setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(Menu.NONE, MENU_JPRACTICE, 1, R.string.studyroom_title).setIcon(R.drawable.jpractice_menu_icon_gray);

		menu.add(Menu.NONE, MENU_HELP, 1, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch(item.getItemId())
		{
			// Both navigation entries finish this activity so it is not left on the back stack;
			// the method returns true for every item.
			case MENU_JLPT_MAIN:
			{
				Intent intent = new Intent(this, MainMenu.class);
				startActivity(intent);
				finish();
				break;
			}
			case MENU_JPRACTICE:
			{
				Intent intent = new Intent(this, StudyRoomActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			case MENU_HELP:
			{
				showDialog(DLG_HELP);
				break;
			}
		}

		return true;
	}
}
