/*
 * Lets the user add, edit, activate or delete a backend address made of a name, a WebSocket hub
 * URL and an HTTPS URL, with persistence and activation going through sdkService. onCreate fills
 * the fields from the intent extra, or starts a blank address. It then wires the save button, the
 * editor actions and a hidden staging shortcut on the stage label. The save button's label tracks
 * the state: Add for a new address, Save after an edit and Use address to activate. The confirm
 * dialogs carry choice codes 1 (use), 2 (delete) and 3 (cannot delete), which onPositiveClicked
 * branches on.
 */
package com.lu.smartHD.settings;

import app.events.Callback;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lu.smartHD.BaseActivity;

import manager.UiManager;
import app.log.Logger;

import app.db.BackendAddress;
import app.db.BackendPreset;

import app.dialogs.ChoiceDialogFragment;

import app.ui.Dimen;
import app.ui.Id;
import app.ui.Menu2;
import app.ui.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates or edits a backend address. New addresses get setEditable(true). Addresses that are not
 * editable open read-only. Active addresses hide the save button and cannot be deleted.
 */
public class BackendAddressActivity extends BaseActivity {

  EditText nameField;
  EditText websocketField;
  EditText httpsField;
  TextView stageLink;
  Button saveButton;

  /**
   * Set by any editor action and cleared on save. It decides whether the save button updates the
   * address or asks to activate it.
   */
  boolean edited;

  MenuItem deleteMenuItem;

  BackendAddress backend;

  /**
   * The number of quick taps still needed before the staging presets are added. It is reset to 3
   * after a pause.
   */
  int tapCount;

  long lastTapTime;

  Callback refreshListener;

  View deletingView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(Menu2.activityBackendAddress);

    getSupportActionBar().setDisplayHomeAsUpEnabled( true );

    nameField = (EditText) findViewById(Id.nameField);
    httpsField = (EditText) findViewById(Id.httpsField);
    websocketField = (EditText) findViewById(Id.websocketField);
    saveButton = (Button) findViewById(Id.saveButton);
    stageLink= (TextView) findViewById(Id.stageLink);

    deletingView = findViewById(Id.deletingView);

    backend = getIntent().getParcelableExtra("EXTRA_BACKEND_ADDRESS");

    if (backend == null) {
      backend = new BackendAddress();
      backend.setEditable(true);
      setTitle(Strings.newAddressTitle);
      saveButton.setText(Strings.add);
      httpsField.setText("https://");
      websocketField.setText("ws://");
      stageLink.setVisibility(View.GONE);

    } else {
      setTitle(Strings.editAddressTitle);
      populateFields();
    }

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (!validateUrl(websocketField)) {
          return;
        }

        if (!validateUrl(httpsField)) {
          return;
        }

        // The protocol pair check is skipped while the button offers Use address, as it does after
        // a save or for an inactive stored address.
        if (!saveButton.getText().toString().equals(getString(Strings.useAddress))) {
          if (!validateUrlPair(websocketField, httpsField)) {
            return;
          }
        }

        // An id of 0 marks an address not yet stored. Delete becomes visible only if the id is
        // non-zero after ensureAddress and the address is editable.
        if (backend.getId() == 0) {
          readFieldsIntoAddress();
          sdkService.ensureAddress(backend);
          deleteMenuItem.setVisible(backend.getId() != 0 && backend.isEditable());

          edited = false;
          saveButton.setText(Strings.useAddress);
          setTitle(Strings.editAddressTitle);

        } else if (edited) {
          edited = false;
          readFieldsIntoAddress();
          sdkService.updateAddress(backend);
          if (!backend.isActive()) {
            saveButton.setText(Strings.useAddress);

          } else {
            saveButton.setVisibility(View.GONE);
          }

        } else {
          // A stored address with no pending edits asks before activating. Choice 1 selects the
          // activate branch of onPositiveClicked.
          showConfirmDialog(Strings.confirmTitle, Strings.confirmUseMessage, 1, true, getString(Strings.yes));
        }
      }
    });

    TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        edited = true;

        // The result is ignored. An invalid URL only shows the error dialog, and the form is still
        // marked as edited.
        validateUrl(v);

        if (backend.getId() != 0) {
          saveButton.setText(Strings.save);
        }
        if (backend.isActive()) {
          saveButton.setVisibility(View.VISIBLE);
        }

        // Returning false leaves the default IME action handling in place.
        return false;
      }
    };

    nameField.setOnEditorActionListener(editorListener);
    websocketField.setOnEditorActionListener(editorListener);
    httpsField.setOnEditorActionListener(editorListener);

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // The presets on offer depend on the stored flags. With neither flag set, tapping adds STAGING
    // and STAGING_WSS. With only KEY_STAGE set it adds STAGING_WSS. Once KEY_STAGE_WSS is set, no
    // tap listener is attached.
    if (preferences.getBoolean("KEY_STAGE", false) || preferences.getBoolean("KEY_STAGE_WSS", false)) {
      if (!preferences.getBoolean("KEY_STAGE_WSS", false)) {
        stageLink.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onStageTapped(preferences, new ArrayList<Pair<BackendPreset, String >>() {{
              add(new Pair(BackendPreset.STAGING_WSS, "KEY_STAGE_WSS"));
            }});
          }
        });
      }
    } else {
      stageLink.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onStageTapped(preferences, new ArrayList<Pair<BackendPreset, String >>() {{
            add(new Pair(BackendPreset.STAGING, "KEY_STAGE"));
            add(new Pair(BackendPreset.STAGING_WSS, "KEY_STAGE_WSS"));
          }});
        }
      });
    }

    // Returned by getDefaultCallbacks. It is assigned last in onCreate, so before that
    // getDefaultCallbacks returns null. After an activation shows the deleting view, a disconnect
    // hides that view and shows the stage label again.
    refreshListener = new Callback() {

      @Override
      public void onDisconnected() {
        stageLink.setVisibility(View.VISIBLE);
        deletingView.setVisibility(View.GONE);
      }
    };

  }

  // The staging presets are added after a series of quick taps on the label.
  private void onStageTapped(SharedPreferences preferences, List list) {
    long now = SystemClock.uptimeMillis();
    Logger.info("BackendAddressActivity", "text in use pressed");
    // A gap of more than 1000 ms restarts the count at 3, and each quick tap after that lowers it
    // by one. The tap that finds it at 0 adds the presets. For example, taps at 0, 300, 600, 900
    // and 1200 ms give 3, 2, 1, 0 and then add, so five taps are needed.
    if (now - lastTapTime > 1000) {
      tapCount = 3;

    } else if (tapCount == 0) {
      Iterator<Pair> iter = list.iterator();
      while (iter.hasNext()) {
        Pair<BackendPreset, String > pair = iter.next();
        BackendAddress backend = new BackendAddress(pair.first);
        sdkService.ensureAddress(backend);
        // A flag is stored for each preset, so later visits offer only the presets not yet added.
        preferences.edit().putBoolean(pair.second, true).apply();
      }
      Toast.makeText(BackendAddressActivity.this, "Staging added", Toast.LENGTH_SHORT).show();
      // Clearing the listener stops further taps on this screen from adding the presets again.
      stageLink.setOnClickListener(null);

    } else {
      tapCount--;
    }

    lastTapTime = now;
  }

  private void populateFields() {
    nameField.setText(backend.getTitle());
    httpsField.setText(backend.getLuc());
    websocketField.setText(backend.getHub());

    // Addresses that are not editable cannot be edited.
    if (!backend.isEditable()) {
      nameField.setEnabled(false);
      httpsField.setEnabled(false);
      websocketField.setEnabled(false);
    }

    if (backend.isActive()) {
      stageLink.setVisibility(View.VISIBLE);
      saveButton.setVisibility(View.GONE);

    } else {
      stageLink.setVisibility(View.GONE);
      saveButton.setText(Strings.useAddress);

    }
  }

  /**
   * Copies the field text without validating it. Both callers run validateUrl first.
   */
  private void readFieldsIntoAddress() {
    backend.setTitle(nameField.getText().toString());
    backend.setLuc(httpsField.getText().toString());
    backend.setHub(websocketField.getText().toString());
  }

  @Override
  protected Callback getDefaultCallbacks() {
    return refreshListener;
  }

  @Override
  protected void onServiceBound() {
    super.onServiceBound();

  }

  private void showConfirmDialog(int title, int text, int choice, boolean isNegativeVisible, String positiveBtnText) {
    ChoiceDialogFragment.newInstance(getString(title),
        getString(text),
        true,
        isNegativeVisible,
        false,
        positiveBtnText,
        getString(Strings.cancel),
        choice,
        this).show(getFragmentManager(), "dialog");
  }

  @Override
  public void onChoiceSelected(int which, int checkedPosition) {
  }

  @Override
  public void onPositiveClicked(int which) {
    // Activation registers this activity with UiManager and shows the deleting view until
    // refreshListener receives a disconnect.
    if (which == 1) {
      sdkService.activateAddress(backend);
      UiManager.getInstance().register("BackendAddressActivity",
          this, sdkService, true, false);
      saveButton.setVisibility(View.GONE);
      deletingView.setVisibility(View.VISIBLE);

    } else if (which == 3) {
      Logger.info("BackendAddressActivity", "Cannot delete address");

    } else if (which == 2) {
      // finish runs right after the delete request, without waiting for a result.
      sdkService.deleteAddress(backend);
      finish();

    }
  }

  @Override
  public void onNegativeClicked(int which) {
  }

  boolean validateUrl(TextView tv) {
    if (tv == nameField) {
      return true;

    } else  if (tv == websocketField) {
      String url = tv.getText().toString();
      if ( !(url.startsWith("ws://") || url.startsWith("wss://")) || (url.length() < 6 || !url.contains(".")) ) {
        showErrorDialog(getString(Strings.invalidAddressTitle), getString(Strings.invalidHubAddress));
        return false;
      }

    } else {
      String url = tv.getText().toString();
      if (!(url.startsWith("https://")) || (url.length() < 9 || !url.contains("."))) {
        showErrorDialog(getString(Strings.invalidAddressTitle), getString(Strings.invalidHttpsAddress));
        return false;
      }
    }

    return true;
  }

  // Rejects protocol combinations that are not allowed for the central backend.
  boolean validateUrlPair(TextView websocket, TextView https) {
    if (
        websocket.getText().toString().contains("ws://")
        && (https.getText().toString().contains(BackendPreset.CENTRAL_WSS.url)
        || https.getText().toString().equals(BackendPreset.CENTRAL.url))
        && !PreferenceManager
            .getDefaultSharedPreferences(this)
            .getBoolean("lu_central_hub_protocol_accept_ws", false)
        ) {
      showErrorDialog(getString(Strings.invalidAddressTitle), getString(Strings.unsupportedProtocol));
      return false;
    }

    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(Dimen.backendAddressMenu, menu);

    deleteMenuItem = menu.findItem(Id.deleteItem);
    // Delete is offered only for stored addresses that are editable.
    deleteMenuItem.setVisible(backend.getId() != 0 && backend.isEditable());

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == Id.deleteItem) {
      int title;
      int text;
      int choice;
      String positiveLabel;
      boolean isNegativeVisible;

      // Active addresses get an OK-only notice (choice 3) instead of a delete confirmation.
      if (backend.isActive()) {
        title = Strings.cannotDeleteTitle;
        text = Strings.cannotDeleteMessage;
        isNegativeVisible = false;
        positiveLabel = getString(Strings.ok);
        choice = 3;

      } else {
        title = Strings.confirmTitle;
        text = Strings.confirmDeleteMessage;
        isNegativeVisible = true;
        positiveLabel = getString(Strings.yes);
        choice = 2;
      }

      showConfirmDialog(title, text, choice, isNegativeVisible, positiveLabel);

    } else if (item.getItemId() == android.R.id.home) {
      // Up navigation behaves the same as the back button.
      onBackPressed();
    }

    // Every menu item, including unknown ones, is reported as handled.
    return true;
  }
}
