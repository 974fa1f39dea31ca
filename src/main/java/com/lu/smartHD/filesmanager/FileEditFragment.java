/*
 * Lets the user edit nine text fields of an upload's ReportInfo record inside the details screen.
 * The fragment registers with FileDetailsActivity as a RecordObserver in onStart and leaves in
 * onStop. The record and the service arrive through onRecordAvailable, which copies the record's
 * values into the fields. Pressing Done in a field writes that one value back into the in-memory
 * record, while onPause writes all nine values and hands the item to the service's saveRecord. A
 * value containing a backslash is refused at both points, and an error is shown on that field.
 */
package com.lu.smartHD.filesmanager;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.db.ReportInfo;
import app.player.FullPlayer;
import app.ui.Drawable2;
import app.ui.Id;
import app.ui.Menu2;
import app.ui.Strings;
import app.upload.UploadItem;

/**
 * Holds no record until onRecordAvailable runs after the views exist; until then Done and onPause
 * store nothing.
 */
public class FileEditFragment extends Fragment implements FileDetailsActivity.RecordObserver {

    /**
     * Record edited in place, taken from file.getRequest(); Done and onPause change it through its
     * setters.
     */
    private ReportInfo fileInfo;
    /**
     * Item passed to saveRecord in onPause.
     */
    private UploadItem file;

    /**
     * Replaced on every onRecordAvailable call, even one that arrives before the views exist.
     */
    FullPlayer fileService;

    /**
     * Each field is bound to the ReportInfo property whose getter fills it and whose setter stores
     * it, for example nameEdit to event and checksumEdit to restrictions; follow the getter and
     * setter calls, not the field names.
     */
    private EditText nameEdit;
    private EditText pathEdit;
    private EditText sizeEdit;
    private EditText dateEdit;
    private EditText typeEdit;

    private EditText ownerEdit;
    private EditText groupEdit;
    private EditText permissionsEdit;
    private EditText checksumEdit;

    // validate the file info field does not contain backslash
    private boolean validateNoBackslash(EditText editer) {
        // Example: the text a\b fails, takes focus and shows the error string, while a/b passes.
        // The Java literal "\\" is a single backslash character.
        String fileinfo = editer.getText().toString();
        if (fileinfo.contains("\\")) {
            editer.requestFocus();
            editer.setError(getResources().getString(Strings.s0));
            return false;
        }
        return true;
    }

    @Override
    public void onStop() {
        // Unregisters so the activity stops calling a stopped fragment. The host must be
        // FileDetailsActivity, or the cast throws.
        FileDetailsActivity activity = (FileDetailsActivity)this.getActivity();
        activity.removeObserver(this);
        super.onStop();
    }


    @Override
    public void onStart() {
        super.onStart();
        // onCreateView has run before onStart, so the views exist when addObserver delivers an
        // already loaded record.
        FileDetailsActivity activity = (FileDetailsActivity)this.getActivity();
        activity.addObserver(this);
    }

    /**
     * Stores the edited fields unless one of them contains a backslash.
     */
    @Override
    public void onPause() {
        // All checks run before any setter, so one bad value leaves the whole record unchanged and
        // unsaved. Checking stops at the first failing field in the order listed, and only that
        // field gets focus and the error.
        super.onPause();
        if (fileInfo == null) {
            return;
        }

        {// do not allow backslash to be stored.
            if (!validateNoBackslash(nameEdit)) {
                return;
            }

            if (!validateNoBackslash(pathEdit)) {
                return;
            }

            if (!validateNoBackslash(sizeEdit)) {
                return;
            }

            if (!validateNoBackslash(dateEdit)) {
                return;
            }

            if (!validateNoBackslash(typeEdit)) {
                return;
            }

            if (!validateNoBackslash(ownerEdit)) {
                return;
            }

            if (!validateNoBackslash(groupEdit)) {
                return;
            }

            if (!validateNoBackslash(permissionsEdit)) {
                return;
            }

            if (!validateNoBackslash(checksumEdit)) {
                return;
            }
        }



        // Copies all nine values, then passes the item to the service's saveRecord.
        fileInfo.setEvent(nameEdit.getText().toString());
        fileInfo.setStoryId(pathEdit.getText().toString());
        fileInfo.setReporter(sizeEdit.getText().toString());
        fileInfo.setCrewName(dateEdit.getText().toString());
        fileInfo.setPhoneNumber(typeEdit.getText().toString());

        fileInfo.setKeywords(ownerEdit.getText().toString());
        fileInfo.setComments(groupEdit.getText().toString());
        fileInfo.setProvider(permissionsEdit.getText().toString());
        fileInfo.setRestrictions(checksumEdit.getText().toString());
        fileService.saveRecord(file);
    }

    @Override
    public void onRecordRefresh() {

    }

    @Override
    public void onRecordAvailable(UploadItem file, FullPlayer service) {
        fileService = service;

        if (nameEdit == null) {
            return; // views not created yet; addObserver calls this again once the fragment starts
        }

        fileInfo = file.getRequest();
        this.file = file;

        nameEdit.setText(fileInfo.getEvent());
        pathEdit.setText(fileInfo.getStoryId());
        sizeEdit.setText(fileInfo.getReporter());
        dateEdit.setText(fileInfo.getCrewName());
        typeEdit.setText(fileInfo.getPhoneNumber());
        ownerEdit.setText(fileInfo.getKeywords());
        groupEdit.setText(fileInfo.getComments());
        permissionsEdit.setText(fileInfo.getProvider());
        checksumEdit.setText(fileInfo.getRestrictions());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(Menu2.l, container, false);
        myView.findViewById(Id.a2).setVisibility(View.GONE);
        nameEdit = (EditText)myView.findViewById(Id.d0);
        pathEdit = (EditText)myView.findViewById(Id.U1);

        sizeEdit = (EditText)myView.findViewById(Id.W0);
        dateEdit = (EditText)myView.findViewById(Id.m1);

        typeEdit = (EditText)myView.findViewById(Id.n1);
        ownerEdit = (EditText)myView.findViewById(Id.v0);

        groupEdit = (EditText)myView.findViewById(Id.T);
        permissionsEdit = (EditText)myView.findViewById(Id.e1);

        checksumEdit = (EditText)myView.findViewById(Id.x1);

        // Handles only IME_ACTION_DONE and dispatches on the view id. A rejected or stored value
        // returns true, marking the action handled; other actions, unknown ids and a missing
        // record return false so the default handling runs. Values stored here change only the
        // in-memory record; saving happens in onPause.
        TextView.OnEditorActionListener mEditorAction
                = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    // Nothing is stored when the record has not arrived yet.
                    if (fileInfo == null) {
                        return false;
                    }
                    if (v.getId() == Id.d0) {
                        // name
                        if (!validateNoBackslash(nameEdit)) {
                            return true;
                        }
                        fileInfo.setEvent(nameEdit.getText().toString());
                        return true;
                    }

                    if (v.getId() == Id.U1) {
                        // pathEdit
                        if (!validateNoBackslash(pathEdit)) {
                            return true;
                        }
                        fileInfo.setStoryId(pathEdit.getText().toString());
                        return true;
                    }

                    if (v.getId() == Id.W0) {
                        // size
                        if (!validateNoBackslash(sizeEdit)) {
                            return true;
                        }
                        fileInfo.setReporter(sizeEdit.getText().toString());
                        return true;
                    }

                    if (v.getId() == Id.m1) {
                        // date
                        if (!validateNoBackslash(dateEdit)) {
                            return true;
                        }
                        fileInfo.setCrewName(dateEdit.getText().toString());
                        return true;
                    }

                    if (v.getId() == Id.n1) {
                        // type
                        if (!validateNoBackslash(typeEdit)) {
                            return true;
                        }
                        fileInfo.setPhoneNumber(typeEdit.getText().toString());
                        return true;
                    }

                    if (v.getId() == Id.v0) {
                        // owner
                        if (!validateNoBackslash(ownerEdit)) {
                            return true;
                        }
                        fileInfo.setKeywords(ownerEdit.getText().toString());
                        return true;
                    }

                    if (v.getId() == Id.T) {
                        // group
                        if (!validateNoBackslash(groupEdit)) {
                            return true;
                        }
                        fileInfo.setComments(groupEdit.getText().toString());
                        return true;
                    }

                    if (v.getId() == Id.e1) {
                        // permissions
                        if (!validateNoBackslash(permissionsEdit)) {
                            return true;
                        }
                        fileInfo.setProvider(permissionsEdit.getText().toString());
                        return true;
                    }

                    if (v.getId() == Id.x1) {
                        // checksum
                        if (!validateNoBackslash(checksumEdit)) {
                            return true;
                        }
                        fileInfo.setRestrictions(checksumEdit.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        };

        nameEdit.setOnEditorActionListener(mEditorAction);
        pathEdit.setOnEditorActionListener(mEditorAction);

        sizeEdit.setOnEditorActionListener(mEditorAction);
        dateEdit.setOnEditorActionListener(mEditorAction);

        typeEdit.setOnEditorActionListener(mEditorAction);
        ownerEdit.setOnEditorActionListener(mEditorAction);

        groupEdit.setOnEditorActionListener(mEditorAction);
        permissionsEdit.setOnEditorActionListener(mEditorAction);

        checksumEdit.setOnEditorActionListener(mEditorAction);

        myView.findViewById(Id.Q0).setVisibility(View.GONE);
        myView.setBackgroundResource(Drawable2.g);

        return myView;
    }
}
