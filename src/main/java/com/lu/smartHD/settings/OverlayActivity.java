/*
 * Edits video overlays shown in an OverlayView. The user adds text overlays directly or image
 * overlays picked from the gallery, selects one, and edits its text, x, y and opacity in a side
 * panel. selectedItem is the shared state. It is set by the view's selection callback and by adds,
 * and cleared after a delete. The panel listeners write to it and redraw the view. The overlay
 * list is loaded from the SDK when the service binds and written back in onStop.
 */
package com.lu.smartHD.settings;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.log.Logger;

import overlay.ImageOverlayObject;
import overlay.OverlayItem;
import overlay.TextOverlayObject;

import com.lu.smartHD.BaseActivity;
import com.lu.smartHD.sdk.camera.overlay.OverlayView;

import app.ui.Dimen;
import app.ui.Id;
import app.ui.Menu2;
import app.ui.Strings;

public class OverlayActivity extends BaseActivity implements OverlayView.OverlaySelectionListener {
	
	OverlayView overlayView;
	View placeholderView;
	View editPanel;
	TextView labelView;
	EditText textInput;
	EditText xInput;
	EditText yInput;
	SeekBar opacitySeekBar;
	MenuItem deleteItem;
	/**
	 * The object the panel edits, or null when nothing is selected.
	 */
	OverlayItem selectedItem;


	
	/**
	 * A text overlay is created and selected at once with placeholder text. An image overlay goes
	 * through the system picker and is finished in onActivityResult.
	 */
	PopupMenu.OnMenuItemClickListener popupListener = new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int id = item.getItemId();
			if (id == Id.addTextOverlay) {
				selectedItem = new TextOverlayObject("TextOverlay");
				overlayView.addObject(selectedItem);
				onObjectSelected(selectedItem);
			} else if (id == Id.addImageOverlay) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, 1231);
			}

			return false;
		}
	};


	@Override
	protected void onServiceBound() {
		super.onServiceBound();
		// Replaces the view's objects with the SDK's list once the service is bound.
		overlayView.setObjectList(sdkApi.getOverlays());
	}


	@Override
	public void onObjectMoved(OverlayItem obj) {
		// Fills every panel field from the object; onObjectSelected reuses this to load a newly
		// selected object.
		textInput.setText(obj.getText());
		xInput.setText(obj.getX() + "");
		yInput.setText(obj.getY() + "");
		opacitySeekBar.setProgress(obj.getOpacity());
	}
	
	/**
	 * Resolves a picked content Uri to a file path through the DATA column of the first row;
	 * returns null when the query gives no cursor.
	 */
	private String getPathFromUri(Uri extrasUri) {
		String[] columns = { MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATA};
		CursorLoader loader = new CursorLoader(this, extrasUri, columns, null, null, null);
		Cursor loadInBackground = loader.loadInBackground();
		if (loadInBackground != null) {
			try {
			int column_index = loadInBackground.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int column_index2 = loadInBackground.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			
			loadInBackground.moveToFirst();
			Logger.debug("OverlayActivity", "get Path cursor not null return ->"+ loadInBackground.getString(column_index)+ " " + loadInBackground.getString(column_index2));
			String filePath = loadInBackground.getString(column_index2);
			if(filePath != null)
				return filePath;
			return loadInBackground.getString(column_index);
			} finally {
				// The finally closes the cursor on both return paths.
				loadInBackground.close();
			}
		} else {
			return null;
		}

	}

	
	@Override
	public void onObjectSelected(OverlayItem obj) {
		selectedItem = obj;
		Logger.warning("OverlayActivity", "obj selected "  + obj);
	    // Hides the soft keyboard from whichever view has focus before the panel changes.
	    View currentFocus = getCurrentFocus(); 
	    if (currentFocus != null) {  
	        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
	        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);  
	    }  
		// With no selection, the placeholder replaces the edit panel and the delete action is
		// hidden.
		if (obj == null) {
			placeholderView.setVisibility(View.VISIBLE);
			editPanel.setVisibility(View.GONE);
			deleteItem.setVisible(false);
		}
		else {
			deleteItem.setVisible(true);
			onObjectMoved(obj);
			// A non-editable object only locks its text; x, y and opacity stay editable.
			if (obj.isEditable()) {
				textInput.setEnabled(true);
				labelView.setText(Strings.editableLabel);
			} else {
				labelView.setText(Strings.nonEditableLabel);
				textInput.setEnabled(false);
			}
			placeholderView.setVisibility(View.GONE);
			editPanel.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked; 1231 is the only request started here.
		if (resultCode == RESULT_OK) {
			Uri extrasUri = data.getData();
			Logger.debug("OverlayActivity", " extraUri  " + extrasUri);
			String pathFromUri = getPathFromUri(extrasUri);
			if (pathFromUri!=null) {
				try {
					// The constructor throws InstantiationException for a path it rejects. A toast
					// is then shown and nothing is added.
					selectedItem = new ImageOverlayObject(pathFromUri);
				} catch (InstantiationException e) {
					Toast.makeText(this, "Path not valid", Toast.LENGTH_SHORT).show();
					return;
				}
				overlayView.addObject(selectedItem);
				onObjectSelected(selectedItem);

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Menu2.overlayActivity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(Strings.overlayTitle);
		placeholderView = findViewById(Id.placeholder);
		editPanel = findViewById(Id.editPanel);
		labelView = (TextView) findViewById(Id.overlayLabel);
		textInput = (EditText) findViewById(Id.overlayText);
		xInput = (EditText) findViewById(Id.overlayX);
		yInput = (EditText) findViewById(Id.overlayY);
		opacitySeekBar = (SeekBar) findViewById(Id.overlayOpacity);
		overlayView = (OverlayView) findViewById(Id.overlayView);
		
		overlayView.setOverlaySmartObjectListener(this);
		

		textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Text is applied only on the keyboard's Done action, then the view is
					// redrawn.
					selectedItem.setText(v.getText().toString());
					overlayView.invalidate();
				}
				return false;
			}
		});
		
		xInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Integer.parseInt throws on empty or non-numeric text; the field is then reset
					// to the current value.
					try {
						selectedItem.setX(Integer.parseInt(v.getText().toString()));
					} catch (NumberFormatException e) {
						v.setText(selectedItem.getX() + "");
					}
					overlayView.invalidate();
				}
				return false;
			}
		});
		
		yInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						selectedItem.setY(Integer.parseInt(v.getText().toString()));
					} catch (NumberFormatException e) {
						v.setText(selectedItem.getY() + "");
					}
					overlayView.invalidate();
				}
				return false;
			}
		});
		
		opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress changes with nothing selected are ignored.
				if (selectedItem != null) {
					selectedItem.setOpacity(progress);
					overlayView.invalidate();
				}
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(Dimen.overlayMenu, menu);
		// Hidden until a selection exists; onObjectSelected shows or hides it, and it needs this
		// menu to have been created first.
		deleteItem = menu.findItem(Id.deleteOverlay);
		deleteItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Logger.warning("OverlayActivity", "backPressed");
			onBackPressed();
			return true;
		} else if (id == Id.deleteOverlay) {
			if (selectedItem == null)
				deleteItem.setVisible(false);
			// The selected object is removed, then the panel is reset through
			// onObjectSelected(null).
			overlayView.removeObject(selectedItem);
			onObjectSelected(null);
			return true;
		} else if (id == Id.addOverlay) {
			// The popup is anchored to the action bar view that carries the add item's id.
			View findViewById = findViewById(Id.addOverlay);
			PopupMenu popupMenu = new PopupMenu(OverlayActivity.this, findViewById);
			popupMenu.inflate(Dimen.addOverlayMenu);
			popupMenu.show();
			popupMenu.setOnMenuItemClickListener(popupListener);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onStop() {
		// Writes the edited overlay list back to the SDK whenever the activity stops.
		sdkApi.setOverlays(overlayView.getObjectList());
		super.onStop();
	}
	
	
}
