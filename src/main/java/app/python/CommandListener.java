/*
 * Receives the commands decoded by CommandSocketReader, one callback per message prefix it
 * recognizes. When messages come from the socket, every callback runs on the reader's single
 * executor thread, one at a time in arrival order, so an implementation that blocks delays all
 * later commands. Most string arguments are either the text after the first colon or the second
 * colon-separated field. updateUploadingInfo, onDefaultConfiguration and onLicenseStatus get the
 * whole message, prefix included.
 */
package app.python;

import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.RecordingMode;

public interface CommandListener {

    void updateUnitName(String unitname);

    void setBitrate(int bitrate);

    void setDelay(int delay);

    void setMmhVersion(String versionName);

    void setWifiBandwidth(int wifiBw);

    void setCellBandwidth(int cellBw);

    void updateDeviceName(String deviceName);

    void startStreaming();

    void stopStreaming();

    void updateProfile(RecordingMode recordingMode);

    void updateVideoQuality(String qualityName);

    void updateUploadingInfo(String uploadInfo);

    void onUploadComplete(String uploadInfo);

    void onUnitDetails(String unitDetails);

    void setHipriAddress(String hipriAddress);

    /**
     * isForwarding is true whenever the raw readiness text contains "forwarding", independent of
     * the state it was mapped to.
     */
    void setReadiness(ConnectionState state, boolean isForwarding);

    void generateMovieFilePath(String filePathInfo);

    void generateSessionId(String sessionIdInfo);

    /**
     * No is the fourth colon-separated field, passed on unparsed; isError is true when the type
     * field contains "error".
     */
    void showPopup(boolean isError, String No, String popupMessage, int errorCode);

    void setActiveChannel(String activeChannel, String activeChannelIdentifier);

    void confirmChannelChange(String channelListString);

    void confirmDestinationChange(String destinationString);

    /**
     * Each flag is true only when its single character in the message is '1'.
     */
    void onMetadataUpdated(boolean changes, boolean destinationChanged, String timestamp);

    void onChannelList(String channelListString);

    void setIfbEnabled(boolean ifbStatus);

    void bindCellSocket(int cellInterfaceHash);

    void openCellSocket(String hostAddress, int port);

    void closeCellSocket();

    void onInitiationResponse(String requestId, boolean isInitiated);

    void setIfbConfig(String ifbConfigCommand);

    void onDefaultConfiguration(String configurationJson);

    void onTallyStatusUpdate(String tallyStatus);

    void onHubConnectionFailed(String errorMessage);

    /**
     *
     * @param response license validation response from python
     */
    void onPermanentLicenseResponse (String response);

    void onAdhocLicenseResponse(String response);

    void onLicenseStatus(String response);

    void listUploadDirectory(String data);

    void uploadFiles(String data);

    void cancelUpload(String data);

    void deleteUploadFiles(String data);
}
