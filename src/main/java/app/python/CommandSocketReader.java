/*
 * Listens for UDP datagrams on a fixed local port, decodes each one as a UTF-8 text command and
 * turns it into a call on a CommandListener. A receive thread started by start() owns the socket
 * and hands each message to a single-thread executor, so commands are handled one at a time in
 * arrival order while receiving continues. handleCommand picks the first matching prefix and
 * parses the fields, mostly by splitting on colons; for socket messages, parse failures are thrown
 * inside the executor task and logged there. stop() closes the socket to end the blocking receive
 * and shuts the executor down, and start() may be called again afterwards.
 */
package app.python;

import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.RecordingMode;

import app.log.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the messages/commands received from service
 */
public class CommandSocketReader {

    private final String LOG_TAG = "CommandFromSocket";
    private final String CHARSET_NAME = "UTF-8";
    /**
     * Fixed UDP port bound on every start; if the bind fails, the loop logs the error and clears
     * running.
     */
    private final int port = 49556;

    private CommandListener listener;
    private Thread thread;
    private DatagramSocket socket;

    /**
     * Written by start and stop and read by the receive thread on each pass, hence volatile.
     */
    private volatile boolean running = false;
    private ExecutorService executor;

    public CommandSocketReader(CommandListener listener) {
        this.listener = listener;

        this.executor = newExecutor();
    }

    private ExecutorService newExecutor() {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "AcmeCommandsFromPythonThread");
                // Non-daemon threads, so a running reader keeps the JVM alive until stop is
                // called.
                t.setDaemon(false);
                return t;
            }
        });
    }

    /**
     * Checks run in order and the first substring found wins, so "streamingandforwarding" maps to
     * RECORDING through the streaming test before the forwarding test is reached; text matching
     * none of them stays NONE.
     */
    private ConnectionState parseReadiness(String readiness) {
        ConnectionState state = ConnectionState.NONE;
        Logger.debug(LOG_TAG, "readiness mapping from: " + readiness);
        if (readiness.contains("online")) {
            state = ConnectionState.ONLINE;
        } else if (readiness.contains("preview")) {
            state = ConnectionState.RECORDING;
        } else if (readiness.contains("offline")) {
            state = ConnectionState.OFFLINE;
        } else if (readiness.contains("streaming") || readiness.contains("streamingandforwarding")) {
            state = ConnectionState.RECORDING;
        } else if (readiness.contains("forwarding")) {
            state = ConnectionState.READY;
        } else if (readiness.contains("storeandforward")) {
            state = ConnectionState.RECORDING;
        } else {
            Logger.error(LOG_TAG, "Change readiness to unknown state: " + readiness);
        }
        Logger.debug(LOG_TAG, "readiness mapped to: " + state);
        return state;
    }

    private void onCommand(String command) {
        handleCommand(command);
    }

    private void receiveLoop() {
        // Open socket first (lifecycle)
        DatagramSocket s;
        try {
            // Binding happens on this thread rather than in start, so start returns before any
            // bind failure is known.
            s = new DatagramSocket(port);
            socket = s;
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Critical ERROR can not open socket");
            e.printStackTrace();
            running = false;
            return;
        }

        // A command is limited to 16384 bytes, and a longer datagram is cut to that size.
        byte[] buf = new byte[16384];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);

        try {
            while (running) {
                // receive shrinks the packet length to the size of the last datagram, so the
                // length is reset here; without the reset, every later message would be cut to the
                // shortest size received so far.
                packet.setLength(buf.length);
                // Blocks until packet is received
                s.receive(packet);

                // Commands are only accepted from the local service
                if (packet.getAddress() == null || !packet.getAddress().isLoopbackAddress()) {
                    Logger.error(LOG_TAG, "Ignoring command from non-local sender " + packet.getAddress());
                    continue;
                }

                final byte[] data = packet.getData();
                // Only the received bytes are decoded, and the String holds its own copy before
                // the next receive overwrites the shared buffer.
                final String message = new String(data, 0, packet.getLength(), CHARSET_NAME);

                // Forward to executor
                executor.submit(() -> {
                    // Exceptions are caught here because submit would otherwise keep them in a
                    // Future that is discarded; a missing field or a non-numeric value ends up in
                    // this log line.
                    try {
                        onCommand(message);
                    } catch (Exception e) {
                        Logger.error(LOG_TAG, "Failed to handle command: " + message + " " + e);
                    }
                });
            }
        } catch (Exception e) {
            // Socket closed or shutdown initiated
            Logger.info(LOG_TAG, "Command thread closed " + e.getMessage());
        } finally {
            // Closing an already closed socket has no effect, so this is harmless after stop has
            // closed it.
            s.close();
            // The fields are cleared only while they still belong to this loop, so an old loop
            // ending after a stop and a new start cannot null the new socket or clear running for
            // the new thread.
            synchronized (this) {
                if (socket == s) {
                    socket = null;
                }
                if (thread == Thread.currentThread()) {
                    running = false;
                }
            }
        }
    }

    /**
     * Prefixes are tested with startsWith in this order and the first match decides, so "StartS"
     * accepts any text beginning with it; a message matching no prefix is only logged.
     */
    public void handleCommand(String data) {
        Logger.info(LOG_TAG, "Command from python: " + data);
        if (data.startsWith("Bitrate:")) {
            // split(":")[1] keeps only the text between the first and second colon, so
            // "Bitrate:2500" gives 2500, and a message with nothing after the colon throws
            // ArrayIndexOutOfBoundsException.
            int bitrate = Integer.parseInt(data.split(":")[1]);
            listener.setBitrate(bitrate);

        } else if (data.startsWith("UpdateDeviceName:")) {
            String deviceName = data.split(":")[1];
            listener.updateDeviceName(deviceName);

        } else if (data.startsWith("getUnitDetailsResponse:")) {
            String unitDetails = data.split(":")[1];
            // Every double quote is stripped from the details before they reach the listener.
            unitDetails = unitDetails.replace("\"", "");
            listener.onUnitDetails(unitDetails);

        } else if (data.startsWith("Readiness:")) {
            String readinessString = data.split(":")[1];
            ConnectionState state = parseReadiness(readinessString);
            // For example, "Readiness:streamingandforwarding" gives RECORDING with forwarding
            // true, while "Readiness:forwarding" gives READY with forwarding true.
            listener.setReadiness(state, readinessString.contains("forwarding"));

        } else if (data.startsWith("PopupMessage:")) {
            // Fields are read by position: index 2 is the type, 3 the number, 4 the text and 5 a
            // decimal error code. For example, "PopupMessage:a:error:3:Lost link:17" gives isError
            // true, No "3", text "Lost link" and code 17. The text must hold no colon, since one
            // would shift the code field.
            String[] dataList = data.split(":");
            String No = dataList[3];
            String type = dataList[2];
            String popupMessage = dataList[4];
            int errorCode = Integer.parseInt(dataList[5]);
            boolean isError = type.contains("error");
            listener.showPopup(isError, No, popupMessage, errorCode);

        } else if (data.startsWith("WifiBdw:")) {
            int wifiBw = Integer.parseInt(data.split(":")[1]);
            listener.setWifiBandwidth(wifiBw);

        } else if (data.startsWith("CellBdw:")) {
            int cellBw = Integer.parseInt(data.split(":")[1]);
            listener.setCellBandwidth(cellBw);

        } else if (data.startsWith("setBandwidthLimit")) {
            // No action taken here
        } else if (data.startsWith("setMmhVersion")) {
            // For "setMmhVersion:3.14.2" this gives "3.14"; a version with no dot is used as is.
            String[] mmhVersionArr = data.split(":")[1].split("\\.");
            String mmhVersion = "0";
            if (mmhVersionArr.length > 1) {
                mmhVersion = mmhVersionArr[0]+"."+mmhVersionArr[1];
            } else if (mmhVersionArr.length > 0) {
                mmhVersion = mmhVersionArr[0];
            }
            listener.setMmhVersion(mmhVersion);
            Logger.error(LOG_TAG, "MMH VERSION command: " + mmhVersion);
        } else if (data.startsWith("StartS")) {
            listener.startStreaming();

        } else if (data.startsWith("StopS")) {
            listener.stopStreaming();

        } else if (data.startsWith("updateProfile")) {
            RecordingMode recordingMode = RecordingMode.LIVE;
            // The mode is store-and-forward when "storeandforward" appears anywhere in the
            // message, and live otherwise.
            if (data.contains("storeandforward")) {
                recordingMode = RecordingMode.STORE_AND_FORWARD;
            }
            listener.updateProfile(recordingMode);

        } else if (data.startsWith("updateVideoQuality")) {
            String quality = data.split(":")[1];
            listener.updateVideoQuality(quality);

        } else if (data.startsWith("updateUploadingInfo")) {
            listener.updateUploadingInfo(data);

        } else if (data.startsWith("onUploadComplete")) {
            // Taking the substring after the first colon keeps any further colons, unlike the
            // split(":")[1] branches; with no colon, indexOf gives -1 and the whole message is
            // passed.
            String uploadInfo = data.substring(data.indexOf(":")+1);
            listener.onUploadComplete(uploadInfo);

        } else if (data.startsWith("PerModemInfo")) {

            String perModemInfo = data.split(":")[1];
            // Only a modem field containing "PPP" is searched, and the first dotted-quad address
            // found in it becomes the hipri address.
            if (perModemInfo.contains("PPP")) {
                // pattern for matching hipri listening address of form 203.0.113.18
                Pattern p = Pattern.compile("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b");
                Matcher m = p.matcher(perModemInfo);
                if (m.find()) {
                    String hipriAddress = m.group();
                    printMessage("HIPRI address: " + hipriAddress);
                    listener.setHipriAddress(hipriAddress);
                }
            }

        } else if (data.startsWith("updateDelay")){

            String delay = data.split(":")[1];
            listener.setDelay(Integer.parseInt(delay));

        }  else if (data.startsWith("setActiveChannelIdentifier")) {
            String[] activeChannelString = data.split(":");
            String activeChannel = activeChannelString[1];

            String activeChannelIdentifier = null;
            // The identifier is optional, and with only one field after the prefix, null is
            // passed.
            if (activeChannelString.length > 2) {
                activeChannelIdentifier = activeChannelString[2];
            }
            listener.setActiveChannel(activeChannel, activeChannelIdentifier);

        } else if (data.startsWith("confirmChannelChange")) {
            String[] activeChannelString = data.split(":");
            String activeChannel = activeChannelString[1];
            listener.confirmChannelChange(activeChannel);

        } else if (data.startsWith("metadataUpdated")) {
            String changedJsonAndTimestamp = data.substring(data.indexOf(":")+1);
            // After the first colon the text is read at fixed offsets: character 0 is the changes
            // flag, character 2 the destination flag and everything from offset 4 the timestamp.
            // For example, "metadataUpdated:1,0,T42" gives true, false and "T42", and fewer than
            // four characters throws StringIndexOutOfBoundsException.
            boolean changes = changedJsonAndTimestamp.charAt(0) == '1';
            boolean isDestinationChanged = changedJsonAndTimestamp.charAt(2) == '1';
            String timestamp = changedJsonAndTimestamp.substring(4);

            listener.onMetadataUpdated(changes, isDestinationChanged, timestamp);

        } else if (data.startsWith("unitNameUpdate")) {
            String[] deviceInfo = data.split(":");
            String unitName = deviceInfo[1];
            listener.updateUnitName(unitName);

        } else if (data.startsWith("channelListUpdate")) {

            String channelListString = data.substring(data.indexOf(":")+1);
            listener.onChannelList(channelListString);
        } else if (data.startsWith("confirmDestinationChange")) {
            String[] destinationString = data.split(":");
            String destination = destinationString[1];
            listener.confirmDestinationChange(destination);

        } else if (data.startsWith("generateMovieFilePath")) {

            // These two commands separate their argument with a space, not a colon, so
            // "generateSessionid abc" passes "abc".
            listener.generateMovieFilePath(data.split(" ")[1]);

        } else if (data.startsWith("generateSessionid")) {

            listener.generateSessionId(data.split(" ")[1]);

        } else if (data.startsWith("startIfb")) {
            listener.setIfbEnabled(true);

        } else if (data.startsWith("stopIfb")) {
            listener.setIfbEnabled(false);

        } else if (data.startsWith("bindCellSocket")) {
            String[] interfaceAddress = data.split(":");
            int cellInterfacehash = Integer.parseInt(interfaceAddress[1]);
            listener.bindCellSocket(cellInterfacehash);

        } else if (data.startsWith("openCellSocket")) {
            String[] hostAndPort = data.split(":");
            String hostAddress = hostAndPort[1];
            int port = Integer.parseInt(hostAndPort[2]);
            listener.openCellSocket(hostAddress, port);

        } else if (data.startsWith("closeCellSocket")) {
            listener.closeCellSocket();

        } else if (data.startsWith("InitiationResponse")) {
            String[] responseResult = data.split(":");
            String requestId = responseResult[1];
            // Boolean.parseBoolean gives true only for "true" in any letter case, and any other
            // text counts as false.
            boolean isInitiated = Boolean.parseBoolean(responseResult[2]);
            listener.onInitiationResponse(requestId, isInitiated);
        } else if (data.startsWith("setIfbCfg")) {
            String ifbCfg = data.substring(data.indexOf(":")+1, data.length());
            Logger.debug(LOG_TAG, "IFB Config received: " + ifbCfg);
            listener.setIfbConfig(ifbCfg);

        } else if (data.startsWith("defaultConfigurationUpdate")) {
            listener.onDefaultConfiguration(data);
        } else if (data.startsWith("updateTallyStatus")) {
            String tallyStatus = data.substring(data.indexOf(":")+1);
            listener.onTallyStatusUpdate(tallyStatus);
        } else if (data.startsWith("onHubConnectionFailed")) {
            String errorMsg = data.substring(data.indexOf(":")+1);
            listener.onHubConnectionFailed(errorMsg);
        } else if (data.startsWith("sendPermanentLicenseResponse")) {
            String msg = data.substring(data.indexOf(":")+1);
            listener.onPermanentLicenseResponse(msg);
        } else if (data.startsWith("sendAdhocLicenseResponse")) {
            String msg = data.substring(data.indexOf(":")+1);
            listener.onAdhocLicenseResponse(msg);
        } else if (data.startsWith("getLicenseStatusResponse")) {
            listener.onLicenseStatus(data);
        } else if (data.startsWith("filesUploadListDirectory")) {
            listener.listUploadDirectory(data.substring(data.indexOf(":")+1));
        } else if (data.startsWith("filesUploadUploadFiles")) {
            listener.uploadFiles(data.substring(data.indexOf(":")+1));
        } else if (data.startsWith("filesUploadCancelUpload")) {
            listener.cancelUpload(data.substring(data.indexOf(":")+1));
        } else if (data.startsWith("filesUploadDeleteFiles")) {
            listener.deleteUploadFiles(data.substring(data.indexOf(":")+1));
        }
    }

    /**
     * A second start while running does nothing; binding the socket happens later, on the new
     * thread.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        if (executor.isShutdown()) {
            executor = newExecutor();
        }
        thread = new Thread(this::receiveLoop, "AcmeCommandsFromPythonSocketThread");
        thread.setDaemon(false);
        thread.start();
    }

    /**
     * Clearing running first stops the loop from reading again, and closing the socket makes a
     * blocked receive throw, which ends the loop through its catch block. shutdownNow then drops
     * queued commands not yet handled and interrupts the one in progress.
     */
    public synchronized void stop() {
        running = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }

        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        // The executor cannot be restarted, so start creates a new one after a stop.
        executor.shutdownNow();
    }


    private void printMessage(String string) {
        Logger.debug(LOG_TAG, string);
    }
}
