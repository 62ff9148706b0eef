/*
 * Preference click handler that opens a dialog for editing one button's macro text, stored as a
 * string in the default shared preferences under prefKey. onPreferenceClick loads the text, or a
 * default naming the button index, and parses it into macroModel. It then wires the dialog's
 * controls to listener objects that each receive this instance, and shows the dialog. The
 * package-visible fields editor, macroModel, currentStep, macroText and updating are the state
 * those listeners share. updateStepFromCursor and selectCurrentStep convert between cursor
 * positions and step numbers, and refreshControls copies the current step's repeat flag and
 * duration into the controls.
 */
package com.norbeno.Selfie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

public final class MacroPreference implements Preference.OnPreferenceClickListener {
	  private int buttonIndex;
	  MyEditText editor;
	  private CheckBox repeatBox;
	  private SeekBar durationBar;
	  
	  String prefKey;
	  SoftKeyboardSettings settings;
	  ButtonMapping macroModel = new ButtonMapping();
	  /**
	   * Index into macroModel.parts of the step being edited; it starts at 1, and
	   * updateStepFromCursor never sets it to 0.
	   */
	  int currentStep = 1;
	  String macroText;
	  
	    /**
	     * True only while refreshControls is setting the checkbox and the seek bar from the model.
	     */
	    boolean updating = false;
  
	  public MacroPreference(
			  SoftKeyboardSettings settings, String key, int buttonIndex
			  ) {
		    super();
		    
		    this.settings = settings;
		    prefKey = key;
		    this.buttonIndex = buttonIndex;
	  }
	  
		public static String loadMacro(Context context, String macroPrefKey) {
			String macroString = "";
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// When the key is absent, the string resource default is returned instead.
			if (prefs != null) {
				String def = context.getString(R.string.pref_default_macro);
				macroString = prefs.getString(macroPrefKey, def);
			}
			
			return macroString;
		}
		
		// stores the macro text, or removes the key when it is empty
		static void saveMacro(MacroPreference preference, Context context, String key) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if ((preference.macroText != null) && (preference.macroText.length() != 0)) {
					edit.putString(key, preference.macroText);
				} else {
					edit.remove(key);
				}
				// commit writes synchronously, so the value is stored before this method returns.
				edit.commit();
			}
		}
		
		// puts the cursor at the end of the current step
		static void selectCurrentStep(MacroPreference preference) {
			int position = 0;
			ButtonMapping model = preference.macroModel;
			int step = preference.currentStep;
			
			if (model.parts != null) {
				// Adds up the part lengths plus one separator after each part before the step. For
				// example, lengths 3,5,2 and step 1 give 3+1+5 = 9, the end of the second part.
				for (int i = 0; i < model.parts.length; ++i) {
					position += model.parts[i].length();
					if (i >= step) {
						break;
					}
					++position;// NB: skip comma
				}
			}
			
			// Clamped to the text length so that a model out of step with the edited text cannot
			// select past its end.
			int selection = position > preference.editor.getText().length()
					? preference.editor.getText().length() : position;
			preference.editor.setSelection(selection);
		}
		
			public final void updateStepFromCursor() {
				// The live text is parsed again first so that step boundaries match what the user
				// typed.
				macroModel.parse(editor.getText().toString());
				
				final int cursorAt = editor.getSelectionStart();
				int foundStep = 1;
				
				if (macroModel.parts != null) {
					// If the cursor lies beyond every part, the last step is chosen.
					foundStep = macroModel.parts.length - 1;
					int cursor = 0;
					
					// Each part ends at its running length, with one separator skipped between
					// parts. For example, lengths 3,5,2 and cursor 6: part 0 ends at 3 (less than
					// 6), skip to 4, part 1 ends at 9 (at least 6), so step 1.
					for (int i = 0; i < macroModel.parts.length; ++i) {
						cursor += macroModel.parts[i].length();
						if (cursor >= cursorAt) {
							foundStep = i;
							break;
						} else {
							++cursor;// NB: skip comma
						}
					}
				}
				
				// Step 0 is never selected, so a cursor inside or at the end of the first part
				// leaves currentStep unchanged.
				if (foundStep != 0) {
					currentStep = foundStep;
				}
			}
			
			public final void refreshControls() {
				updating = true;
				
				boolean repeating = macroModel.isRepeating(currentStep);
				repeatBox.setChecked(repeating);
				
				int stepTime = macroModel.getDuration(currentStep);
				// The seek bar counts whole hundreds, truncated; for example, 250 gives 2 and
				// anything under 100 gives 0.
				if (stepTime < 100) {
					stepTime = 0;
				} else {
					stepTime /= 100;
				}
				
				durationBar.setProgress(stepTime);
				
				updating = false;
			}

  @Override
  public final boolean onPreferenceClick(Preference preference) {
	    macroText = loadMacro(settings, prefKey);
	    // An empty result is replaced by a default built from the button index and a fixed suffix.
	    if (macroText.length() == 0) {
	    	macroText = "宏命令" + buttonIndex + "|,100,0";
	    }
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(settings);
	    builder.setTitle(R.string.pref_category_macro_editor);
	    
		// layout inflated
	    LayoutInflater inflater = settings.getLayoutInflater();
	    View dialogView = inflater.inflate(R.layout.macro, null);
	    builder.setView(dialogView);
	    
	    repeatBox = (CheckBox)dialogView.findViewById(R.id.macro_repeat);
	    durationBar = (SeekBar)dialogView.findViewById(R.id.macro_duration);
	    editor = (MyEditText)dialogView.findViewById(R.id.macro_string);
	    editor.setText(macroText);
	    // macroModel has to be parsed before any listener asks it for step data.
	    macroModel.parse(macroText);
	    
	    editor.macroPreference = this;
	    
	    // hook up listeners
	    repeatBox.setOnCheckedChangeListener(new ToggleListener(this));
	    durationBar.setOnSeekBarChangeListener(new DurationSeekListener(this));
	    
	    Button button = (Button)dialogView.findViewById(R.id.macro_add_step);
	    button.setOnClickListener(new AddStepListener(this));
	    
	    button = (Button)dialogView.findViewById(R.id.macro_del_step);
	    button.setOnClickListener(new DeleteStepListener(this));
	    
	    button = (Button)dialogView.findViewById(R.id.macro_add_button);
	    button.setOnClickListener(new AddButtonListener(this));
	    
	    button = (Button)dialogView.findViewById(R.id.macro_del_button);
	    button.setOnClickListener(new DeleteButtonListener(this));
	    
	    builder.setPositiveButton(
	    		R.string.ok, new SaveMacroListener(this)
	    		);
	    builder.setNeutralButton(
	    		R.string.clear, new MacroClearListener(this)
	    		);
	    builder.setNegativeButton(
	    		R.string.cancel, new CancelMacroListener(this)
	    		);

	    AlertDialog dialog = builder.create();
	    dialog.show();
	    
	    // Runs after show so that the cursor starts at the end of the loaded text.
	    editor.setSelection(Math.max(macroText.length(), 0));

	    return true;
  }
}
