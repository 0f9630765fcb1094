/*
 * Lets the user set up flashcards: card type, staple size and the information to display are each
 * stored as an int in the flashcard preferences as soon as the control changes. The OK button is
 * enabled only once both a type and an info option are chosen, and it moves on to
 * FunctionActivity. If flashcard entries already exist, a continuation dialog opens immediately.
 * It offers to resume the newest staple, choose an older staple or use other options, storing
 * "store.function" and starting FlashcardActivity with history-size and staple-number extras. The
 * staple picker lists only staple numbers that have history, newest first.
 */
package com.draritix.jpractice.flashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.draritix.jlptpractice.MainMenu;
import com.draritix.jlptpractice.R;
import com.draritix.jpractice.JpracticePreferences;
import com.draritix.jpractice.StudyRoomActivity;
import com.draritix.jpractice.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class TypeActivity extends Activity
{
	private static final int DLG_CONTINUE = 1;
	private static final int DLG_JLPT_FILTER = 2;
	private static final int DLG_HELP = 3;
	private static final int DLG_CHOOSE_STAPLE = 5;

	private static final int MENU_JLPT_MAIN = 1;
	private static final int MENU_JPRACTICE = 2;
	private static final int MENU_HELP = 3;
	private static final int MENU_PREF = 4;

	/**
	 * Maps a stored staple size to its spinner position: 6 to 0, 10 to 1, and -1 (the infinity
	 * entry) to 2. Restoring the spinner looks the stored size up here, so the keys must match the
	 * staple_sizes entries in order.
	 */
	private static final HashMap<Integer, Integer> STAPLE_SIZE_POSITIONS;

	static
	{
		STAPLE_SIZE_POSITIONS = new HashMap<Integer, Integer>();
		STAPLE_SIZE_POSITIONS.put(6, 0);
		STAPLE_SIZE_POSITIONS.put(10, 1);
		STAPLE_SIZE_POSITIONS.put(-1, 2);
	}

	private static void store(SharedPreferences sp, String key, int value)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private void storeType(SharedPreferences sp, int value)
	{
		store(sp, Constants.STORE_TYPE_PRM, value);
	}

	private void storeInfo(SharedPreferences sp, int value)
	{
		store(sp, Constants.STORE_INFO_PRM, value);
	}

	private void storeFunc(SharedPreferences sp, int value)
	{
		store(sp, Constants.STORE_FUNC_PRM, value);
	}

	/**
	 * Unlike the other store helpers, this one obtains the preferences itself through
	 * Constants.getPreferences.
	 */
	private void storeFilter(int value)
	{
		SharedPreferences sp = Constants.getPreferences(this);
		store(sp, Constants.STORE_JLPT_FILTER_PRM, value);
	}

	/**
	 * True only when both the type group and the info group have a checked button; -1 means none
	 * is checked.
	 */
	private boolean isEverythingSet()
	{
		boolean ret = false;

		RadioGroup rdoGrpType = (RadioGroup)findViewById(R.id.rdoGrpType);
		RadioGroup rdoGrpInfo = (RadioGroup)findViewById(R.id.rdoGrpInfo);

		if((rdoGrpType.getCheckedRadioButtonId()>-1) && 
		   (rdoGrpInfo.getCheckedRadioButtonId()>-1))
		{
			ret = true;
		}

		return ret;
	}

	private void recheckButtonState()
	{
		Button btn = (Button)findViewById(R.id.type_ok);
		btn.setEnabled(isEverythingSet());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jpractice_fc_selection_type);

		final SharedPreferences sp = Constants.getPreferences(this);
		// The default of 0 matches neither type button, so on first use nothing is checked and OK
		// stays disabled until a type is clicked.
		int prfType = sp.getInt(Constants.STORE_TYPE_PRM, 0);

		RadioButton rdoKanji = (RadioButton)findViewById(R.id.rdoTypeKanji);
		rdoKanji.setChecked(prfType==Constants.STORE_TYPE_VAL_KANJI);
		rdoKanji.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				storeType(sp, Constants.STORE_TYPE_VAL_KANJI);
				recheckButtonState();
			}
		});

		RadioButton rdoWord = (RadioButton)findViewById(R.id.rdoTypeWord);
		rdoWord.setChecked(prfType==Constants.STORE_TYPE_VAL_WORD);
		rdoWord.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				storeType(sp, Constants.STORE_TYPE_VAL_WORD);
				recheckButtonState();
			}
		});

		Spinner spinner = (Spinner) findViewById(R.id.staple_size_value);

		ArrayAdapter<CharSequence> adapter;
		adapter = ArrayAdapter.createFromResource(this, R.array.staple_sizes, R.layout.textlist_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// Converts the selected label back to an int. The localized infinity string becomes
			// -1, and any other entry is parsed as decimal text, so every other entry in
			// staple_sizes must be numeric or parseInt throws NumberFormatException.
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				String text = parent.getItemAtPosition(pos).toString();

				String inf = TypeActivity.this.getResources().getString(R.string.infinity);

				int size;

				// the infinity entry is stored as -1
				if(inf.equals(text))
				{
					size = -1;
				}
				else
				{
					size = Integer.parseInt(text);
				}

				store(sp, Constants.STORE_STAPLE_SIZE_PRM, size);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// The default size is taken from the first adapter entry, which therefore must be numeric;
		// a first entry of "10", for example, would default to 10 and restore position 1.
		int defSize = Integer.parseInt(adapter.getItem(0).toString());
		int prfStapleSize = sp.getInt(Constants.STORE_STAPLE_SIZE_PRM, defSize);

		// The stored size must be one of the keys of STAPLE_SIZE_POSITIONS for this lookup to
		// yield a position.
		int posStaple = TypeActivity.STAPLE_SIZE_POSITIONS.get(prfStapleSize).intValue();
		spinner.setSelection(posStaple);

		// Info values follow the buttons below: 3 for all, 1 for readings, 2 for meanings; the
		// default of 0 checks none of them.
		int prfInfo = sp.getInt(Constants.STORE_INFO_PRM, 0);

		RadioButton rdoDisplayAll = (RadioButton)findViewById(R.id.rdoDisplayAll);
		rdoDisplayAll.setChecked(prfInfo==Constants.STORE_INFO_VAL_ALL);
		rdoDisplayAll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				storeInfo(sp, Constants.STORE_INFO_VAL_ALL);
				recheckButtonState();
			}
		});

		RadioButton rdoDisplayReadings = (RadioButton)findViewById(R.id.rdoDisplayReadings);
		rdoDisplayReadings.setChecked(prfInfo==Constants.STORE_INFO_VAL_READ);
		rdoDisplayReadings.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				storeInfo(sp, Constants.STORE_INFO_VAL_READ);
				recheckButtonState();
			}
		});

		RadioButton rdoDisplayMeanings = (RadioButton)findViewById(R.id.rdoDisplayMeanings);
		rdoDisplayMeanings.setChecked(prfInfo==Constants.STORE_INFO_VAL_MEAN);
		rdoDisplayMeanings.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				storeInfo(sp, Constants.STORE_INFO_VAL_MEAN);
				recheckButtonState();
			}
		});

		Button okButton = (Button)findViewById(R.id.type_ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(TypeActivity.this, FunctionActivity.class);
				startActivity(intent);
			}
		});

		// Sets the OK button from the restored selections before the user touches anything.
		recheckButtonState();

		// offer to continue previous session
		if(DbTools.FlashCards.count(this)>0) showDialog(DLG_CONTINUE);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			// Position 0 resumes the highest staple number for the stored type with function 1.
			// Position 1 hands off to the staple chooser and returns without dismissing or
			// launching. Position 2 stores function 3 and leaves both extras at -1. Position 3
			// stores function 1 with a history size of 0, so it sends history 0 and staple -1.
			case DLG_CONTINUE:
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int historyLimit = -1;
						int stapleNo = -1;

						SharedPreferences sp = Constants.getPreferences(TypeActivity.this);
						switch(which)
						{
							case 0:
							{
								int type = sp.getInt(Constants.STORE_TYPE_PRM, Constants.STORE_TYPE_VAL_KANJI);
								stapleNo = DbTools.FlashCards.getMaxStapleNumber(TypeActivity.this, type);
								storeFunc(sp, Constants.STORE_FUNC_VAL_NORM);
								break;
							}
							case 1:
							{
								showDialog(DLG_CHOOSE_STAPLE);
								return;
							}
							case 2:
							{
								storeFunc(sp, Constants.STORE_FUNC_VAL_FLP);
								break;
							}
							case 3:
							{
								storeFunc(sp, Constants.STORE_FUNC_VAL_NORM);
								historyLimit = 0;
								break;
							}
						}

						dialog.dismiss();

						// Positions past 3 only dismiss the dialog without launching anything.
						if(which<=3)
						{
							Intent intent = new Intent(TypeActivity.this, FlashcardActivity.class);
							intent.putExtra(Constants.PARAM_HISTORY_LIMIT, historyLimit);
							intent.putExtra("param.staple.number", stapleNo);
							startActivity(intent);
						}
					}
				};

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.jpractice_flashcards_continue_text)
					.setItems(R.array.flashcard_impr_continuation, listener)
					.setCancelable(false)
					.create();

				break;
			}
			// Uses the same position-to-value mapping as the filter dialog in MethodActivity, but
			// here it only stores the value and dismisses, without launching.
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
					}
				};

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.flashcard_choosefilter)
					.setCancelable(false)
					.setItems(R.array.flashcard_filters, listener)
					.create();
				break;
			}
			case DLG_HELP:
			{
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.jpractice_fc_help);
				dialog.setTitle(R.string.jpractice_flashcards_help_title);
				dialog.setCancelable(true);
				Button okBtn = (Button) dialog.findViewById(R.id.btn_ok);
				final Dialog helpDialog = dialog;
				okBtn.setOnClickListener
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
				text.setText(R.string.jpractice_flashcards_help_type_text);
				break;
			}
			// Because showDialog reuses a built dialog, this staple list reflects the history as
			// it was when the dialog was first shown.
			case DLG_CHOOSE_STAPLE:
			{
				final HashMap<Integer, Integer> itemIndeces = new HashMap<Integer, Integer>();

				ArrayList<String> items = new ArrayList<String>();

				final SharedPreferences sp = Constants.getPreferences(TypeActivity.this);
				int type = sp.getInt(Constants.STORE_TYPE_PRM, Constants.STORE_TYPE_VAL_KANJI);
				int maxStapleNo = DbTools.FlashCards.getMaxStapleNumber(TypeActivity.this, type);

				// The loop walks staple numbers from the maximum down to 0 and keeps only those
				// with history, so position 0 maps to the highest non-empty staple. For example, a
				// maximum of 4 with history in staples 4, 2 and 0 gives the map {0→4, 1→2, 2→0}.
				int stapleCnt = 0;

				// map list positions to staple numbers that have history entries
				for(int staple=maxStapleNo; staple>=0; staple--)
				{
					int cntStaple = DbTools.getHistoryCount(TypeActivity.this, type, staple);

					if(cntStaple>0)
					{
						itemIndeces.put(stapleCnt, staple);
						stapleCnt++;
					}
				}

				// Labels are numbered by count, not by staple number. With three staples they read
				// "3 latest", "2" and "1 oldest" for positions 0, 1 and 2. With a single staple
				// only the latest suffix is added, because that test comes first.
				for(int staple=stapleCnt-1; staple>=0; staple--)
				{
					String s = TypeActivity.this.getString(R.string.jpractice_flashcards_staple)+" "+(staple+1);

					if(staple==stapleCnt-1) s += " "+getString(R.string.jpractice_flashcards_staple_latest);
					else if(staple==0) s += " "+getString(R.string.jpractice_flashcards_staple_oldest);

					items.add(s);
				}

				// Translates the clicked position into the real staple number through itemIndeces,
				// stores function 1 and launches without a history extra.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						storeFunc(sp, Constants.STORE_FUNC_VAL_NORM);

						Intent intent = new Intent(TypeActivity.this, FlashcardActivity.class);
						intent.putExtra("param.staple.number", itemIndeces.get(which));
						startActivity(intent);
					}
				};

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.jpractice_flashcards_choose_staple)
					.setItems(items.toArray(new String[] {}), listener)
					.setCancelable(false)
					.create();
				break;
			}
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

		// The preferences entry is added only when Tools.isPackageInstalled reports the named
		// package as present.
		if(Tools.isPackageInstalled("com.draritix.jpractice.flashcards.pro", getApplicationContext()))
		{
			menu.add(Menu.NONE, MENU_PREF, 1, R.string.preferences).setIcon(android.R.drawable.ic_menu_preferences);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch(item.getItemId())
		{
			// The two navigation entries finish this activity, while the preferences entry does
			// not, so returning from preferences comes back to this screen.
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
			case MENU_PREF:
			{
				Intent intent = new Intent(this, JpracticePreferences.class);
				startActivity(intent);
				break;
			}
		}

		return true;
	}
}
