package com.lu.smartHD.filesmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.player.FullPlayer;
import app.ui.Id;
import app.ui.Menu2;
import app.ui.Strings;
import app.upload.UploadItem;

/**
 * First page of the file details: the file's thumbnail, name, path, size and upload state.
 */
public class FileInfoFragment extends Fragment implements FileDetailsActivity.RecordObserver {

    private UploadItem file;

    private ImageView thumbnailView;
    private TextView nameView;
    private TextView pathView;
    private TextView sizeView;
    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Menu2.file_info, container, false);
        thumbnailView = (ImageView) view.findViewById(Id.infoThumbnail);
        nameView = (TextView) view.findViewById(Id.infoName);
        pathView = (TextView) view.findViewById(Id.infoPath);
        sizeView = (TextView) view.findViewById(Id.infoSize);
        statusView = (TextView) view.findViewById(Id.infoStatus);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering gives the record at once when it has already loaded.
        ((FileDetailsActivity) getActivity()).addObserver(this);
    }

    @Override
    public void onStop() {
        ((FileDetailsActivity) getActivity()).removeObserver(this);
        super.onStop();
    }

    @Override
    public void onRecordAvailable(UploadItem file, FullPlayer service) {
        this.file = file;
        onRecordRefresh();
    }

    @Override
    public void onRecordRefresh() {
        if (file == null || nameView == null) {
            return;
        }
        if (file.getThumbnail() != null) {
            thumbnailView.setImageBitmap(file.getThumbnail());
        }
        nameView.setText(file.getFileName());
        pathView.setText(file.getPath());
        sizeView.setText(getString(Strings.sizeMegabytesDecimal, file.getTotalBytes() / 1048576f));
        // 0 uploading, 1 queued, 2 stopped; other states show nothing.
        switch (file.getStatus()) {
            case 0:
                statusView.setText(getString(Strings.progressPercent, file.getProgress()));
                break;
            case 1:
                statusView.setText(Strings.statusQueued);
                break;
            case 2:
                statusView.setText(Strings.statusStopped);
                break;
            default:
                statusView.setText("");
        }
    }
}
