/*
 * Holds the identifiers of one SIPREC recording session and converts them to and from recording
 * metadata XML. On the sending side, getXml calls initFields to fill every empty field from the
 * call endpoints or from fresh random ids, then substitutes them into a fixed template. On the
 * receiving side, getNotification calls parseXml, which uses extractValue to overwrite fields
 * found in incoming XML, and then flattens them into a comma-separated line. An empty string means
 * a field is unset: initFields fills only empty fields, and parseXml keeps the current value
 * whenever a tag is missing, so repeated calls keep earlier values.
 */
package app.audio;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import app.metadata.FileUtils;

public final class SiprecSession {

    public AppContext app = null;
    public CallEndpoint endpoint = null;
    /**
     * Source of call details for roles other than CS. initFields leaves the related fields empty
     * when it is null.
     */
    public CallEndpoint fallbackEndpoint = null;
    /**
     * Role code as mapped by getTypeName: 0 NOT, 1 SRC, 2 SRS, 3 CS. It decides which endpoint
     * initFields reads from and which methods log a role warning.
     */
    public int type = 0;
    /**
     * Shown by describe only for the SRC and SRS roles.
     */
    public int sentCount = 0;
    public int recvCount = 0;
    public String sessionId = "";
    public String sipSessionId = "";
    public String remoteSipSessionId = "";
    public String participantId = "";
    public String remoteParticipantId = "";
    public String aor = "";
    public String remoteAor = "";
    public String displayName = "";
    public String remoteDisplayName = "";
    public String streamId = "";
    public String remoteStreamId = "";
    public String associateTime = "";
    public String callId = "";

    public SiprecSession(int sType, CallEndpoint ep) {
        AppContext ctx;
        try {
            this.type = sType;
            this.endpoint = ep;
            // app comes from the endpoint, so the logging used by every other method depends on
            // ep.
            ctx = this.endpoint.app;
            this.app = ctx;
        } catch (Throwable thr) {
            this.app.logException("siprec ctor", thr);
        }
    }

    /**
     * Returns the current GMT time as the date, a literal T, and then six digits for hour, minute
     * and second with no separators. If formatting fails it uses AppContext.currentTimestamp
     * instead.
     */
    public static String gmtTimestamp() {
        try {
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HHmmss");
            date.setTimeZone(TimeZone.getTimeZone("GMT"));
            time.setTimeZone(TimeZone.getTimeZone("GMT"));
            return date.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime()) + "T" + time.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime());
        } catch (Throwable th) {
            return AppContext.currentTimestamp();
        }
    }

    public final String getXml() {
        try {
            // A role other than SRC only gets a warning, and the XML is still built.
            if (this.type != 1) {
                this.app.log(3, "WARNING, siprec get xml not for SRC", false);
            }
            // Filling fields first guarantees that every placeholder has a value. Ids that
            // initFields cannot obtain from an endpoint stay empty and are substituted as empty
            // text.
            initFields();
            String ret2 = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<recording xmlns='urn:ietf:params:xml:ns:recording:1'>\r\n") + "\t<datamode>complete</datamode>\r\n";
            String ret3 = (ret2 + "\t<session session_id=\"PARAM_SESSIONID\">\r\n") + "\t\t<sipSessionID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipSessionID>\r\n";
            String ret4 = (ret3 + "\t\t<sipCallID>PARAM_CALLID</sipCallID>\r\n") + "\t</session>\r\n";
            String ret5 = (ret4 + "\t<participant participant_id=\"PARAM_PARTICIPANTID\">\r\n") + "\t\t<nameID aor=\"PARAM_AOR\">\r\n";
            String ret6 = (ret5 + "\t\t\t<name>PARAM_DISPLAYNAME</name>\r\n") + "\t\t</nameID>\r\n";
            String ret7 = (ret6 + "\t</participant>\r\n") + "\t<participant participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
            String ret8 = (ret7 + "\t\t<nameID aor=\"PARAM_REMOTE_AOR\">\r\n") + "\t\t\t<name>PARAM_REMOTE_DISPLAYNAME</name>\r\n";
            String ret9 = (ret8 + "\t\t</nameID>\r\n") + "\t</participant>\r\n";
            // The local stream gets label 1 and the remote stream label 2. The stream associations
            // below cross them, so each participant sends its own stream and receives the other's.
            String ret10 = (ret9 + "\t<stream stream_id=\"PARAM_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n") + "\t\t<label>1</label>\r\n";
            String ret11 = (ret10 + "\t</stream>\r\n") + "\t<stream stream_id=\"PARAM_REMOTE_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
            String ret12 = (ret11 + "\t\t<label>2</label>\r\n") + "\t</stream>\r\n";
            String ret13 = (ret12 + "\t<sessionrecordingassoc session_id=\"PARAM_SESSIONID\">\r\n") + "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            String ret14 = (ret13 + "\t</sessionrecordingassoc>\r\n") + "\t<participantsessionassoc participant_id=\"PARAM_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
            String ret15 = (ret14 + "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n") + "\t</participantsessionassoc>\r\n";
            String ret16 = (ret15 + "\t<participantsessionassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n") + "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            String ret17 = (ret16 + "\t</participantsessionassoc>\r\n") + "\t<participantstreamassoc participant_id=\"PARAM_PARTICIPANTID\">\r\n";
            String ret18 = (ret17 + "\t\t<send>PARAM_STREAMID</send>\r\n") + "\t\t<recv>PARAM_REMOTE_STREAMID</recv>\r\n";
            String ret19 = (ret18 + "\t</participantstreamassoc>\r\n") + "\t<participantstreamassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
            String ret20 = (ret19 + "\t\t<send>PARAM_REMOTE_STREAMID</send>\r\n") + "\t\t<recv>PARAM_STREAMID</recv>\r\n";
            String ret21 = (ret20 + "\t</participantstreamassoc>\r\n") + "</recording>\r\n";
            // Order matters: each REMOTE placeholder is replaced before the shorter name it
            // contains. For example, PARAM_SESSIONID runs after PARAM_SIPSESSIONID and PARAM_AOR
            // runs after PARAM_REMOTE_AOR. Otherwise the shorter token would match inside the
            // longer one and leave a "REMOTE_" or "SIP" prefix behind. The names and addresses are
            // XML-escaped.
            return this.app.replaceText(this.app.replaceText(this.app.replaceText(this.app.replaceText(this.app.replaceText(this.app.replaceText(this.app.replaceText(this.app.replaceText(this.app.replaceText(this.app.replaceText(this.app.replaceText(this.app.replaceText(this.app.replaceText(ret21, "PARAM_DATETIME", this.associateTime, true), "PARAM_REMOTE_STREAMID", this.remoteStreamId, true), "PARAM_STREAMID", this.streamId, true), "PARAM_REMOTE_DISPLAYNAME", FileUtils.escapeXml(this.remoteDisplayName), true), "PARAM_DISPLAYNAME", FileUtils.escapeXml(this.displayName), true), "PARAM_REMOTE_PARTICIPANTID", this.remoteParticipantId, true), "PARAM_PARTICIPANTID", this.participantId, true), "PARAM_REMOTE_SIPSESSIONID", this.remoteSipSessionId, true), "PARAM_SIPSESSIONID", this.sipSessionId, true), "PARAM_SESSIONID", this.sessionId, true), "PARAM_REMOTE_AOR", FileUtils.escapeXml(this.remoteAor), true), "PARAM_AOR", FileUtils.escapeXml(this.aor), true), "PARAM_CALLID", this.callId, true);
        } catch (Throwable thr) {
            // Any failure yields an empty string rather than partial XML.
            this.app.logError(1, "siprec GetXML", thr);
            return "";
        }
    }

    public final void initFields() {
        // phase tells in the log which step failed
        int phase = 1;
        try {
            // Without an endpoint every field is left as it was, so getXml substitutes empty
            // values.
            if (this.endpoint == null) {
                this.app.log(3, "WARNING, siprec no ep at init", false);
                return;
            }
            phase = 2;
            if (this.sessionId.length() < 1) {
                // New session, participant and stream ids are Base64-encoded random UUID strings.
                this.sessionId = Base64Encoder.encode(UUID.randomUUID().toString());
            }
            phase = 3;
            // A CS session reads its own endpoint. Other roles read fallbackEndpoint, and when
            // that is null the field stays empty for the next step.
            if (this.sipSessionId.length() < 1 && this.type == 3) {
                this.sipSessionId = this.endpoint.sipSessionId;
            }
            if (this.sipSessionId.length() < 1 && this.type != 3 && this.fallbackEndpoint != null) {
                this.sipSessionId = this.fallbackEndpoint.sipSessionId;
            }
            if (this.sipSessionId.length() < 1) {
                // The SIP session id is never left empty: the last resort is a raw UUID string,
                // which is not Base64-encoded.
                this.sipSessionId = UUID.randomUUID().toString();
            }
            phase = 4;
            if (this.remoteSipSessionId.length() < 1 && this.type == 3) {
                this.remoteSipSessionId = this.endpoint.peer.sipSessionId;
            }
            // The remote SIP session id is taken from the endpoint's peer only for CS and SRC. For
            // SRS, and when nothing applies, it stays empty unless parseXml sets it.
            if (this.remoteSipSessionId.length() < 1 && this.type == 1 && this.fallbackEndpoint != null) {
                this.remoteSipSessionId = this.fallbackEndpoint.peer.sipSessionId;
            }
            phase = 5;
            if (this.aor.length() < 1 && this.type == 3) {
                // The local AOR gets AppContext.aorPrefix prepended, but the remote AOR below is
                // used exactly as the endpoint returns it.
                this.aor = AppContext.aorPrefix + this.endpoint.getLocalAor();
            }
            if (this.aor.length() < 1 && this.type != 3 && this.fallbackEndpoint != null) {
                this.aor = AppContext.aorPrefix + this.fallbackEndpoint.getLocalAor();
            }
            phase = 6;
            if (this.remoteAor.length() < 1 && this.type == 3) {
                this.remoteAor = this.endpoint.getRemoteAor();
            }
            if (this.remoteAor.length() < 1 && this.type != 3 && this.fallbackEndpoint != null) {
                this.remoteAor = this.fallbackEndpoint.getRemoteAor();
            }
            phase = 7;
            if (this.displayName.length() < 1 && this.type == 3) {
                this.displayName = this.endpoint.getLocalDisplayName();
            }
            if (this.displayName.length() < 1 && this.type != 3 && this.fallbackEndpoint != null) {
                this.displayName = this.fallbackEndpoint.getLocalDisplayName();
            }
            phase = 8;
            if (this.remoteDisplayName.length() < 1 && this.type == 3) {
                this.remoteDisplayName = this.endpoint.getRemoteDisplayName();
            }
            if (this.remoteDisplayName.length() < 1 && this.type != 3 && this.fallbackEndpoint != null) {
                this.remoteDisplayName = this.fallbackEndpoint.getRemoteDisplayName();
            }
            phase = 9;
            if (this.participantId.length() < 1) {
                this.participantId = Base64Encoder.encode(UUID.randomUUID().toString());
            }
            if (this.remoteParticipantId.length() < 1) {
                this.remoteParticipantId = Base64Encoder.encode(UUID.randomUUID().toString());
            }
            phase = 10;
            if (this.streamId.length() < 1) {
                this.streamId = Base64Encoder.encode(UUID.randomUUID().toString());
            }
            if (this.remoteStreamId.length() < 1) {
                this.remoteStreamId = Base64Encoder.encode(UUID.randomUUID().toString());
            }
            phase = 11;
            if (this.associateTime.length() < 1) {
                // A single associate time is used for all three associate-time elements in the
                // XML.
                this.associateTime = gmtTimestamp();
            }
            phase = 12;
            if (this.callId.length() < 1 && this.type == 3) {
                this.callId = this.endpoint.callId;
            }
            if (this.callId.length() < 1 && this.type != 3 && this.fallbackEndpoint != null) {
                this.callId = this.fallbackEndpoint.callId;
            }
        } catch (Throwable thr) {
            this.app.logError(1, "siprec Init " + phase, thr);
        }
    }

    public final String getTypeName() {
        switch (this.type) {
            case 0:
                return "NOT";
            case 1:
                return "SRC";
            case 2:
                return "SRS";
            case 3:
                return "CS";
            default:
                return "UNKNOWN";
        }
    }

    public final String describe() {
        // The output looks like "SIPREC: SRS,sent: 0,recv: 5" for SRC or SRS, and like "SIPREC:
        // CS" for the other roles.
        return (this.type == 2 || this.type == 1) ? "SIPREC: " + getTypeName() + ",sent: " + Integer.toString(this.sentCount) + ",recv: " + Integer.toString(this.recvCount) : "SIPREC: " + getTypeName();
    }

    public final String getNotification(String xml) {
        try {
            if (this.type != 2) {
                this.app.log(3, "WARNING, siprec get notification not for SRS", false);
            }
            // This check runs before parsing, so a missing endpoint leaves the fields untouched.
            if (this.endpoint == null) {
                this.app.log(3, "WARNING, siprec no ep at init", false);
                return "";
            }
            parseXml(xml);
            // Fields are joined with commas in a fixed order: local session values, then remote
            // ones, then the endpoint's formatted call details. Values are not escaped, so a comma
            // inside a display name shifts the later columns.
            String ret = ("SRS," + Integer.toString(this.endpoint.id) + "," + this.sessionId + "," + this.callId + ",") + this.sipSessionId + "," + this.participantId + "," + this.aor + "," + this.displayName + ",";
            return (ret + this.remoteSipSessionId + "," + this.remoteParticipantId + "," + this.remoteAor + "," + this.remoteDisplayName + ",") + this.app.formatCallDetails(this.endpoint.getCallDetails(true));
        } catch (Throwable thr) {
            this.app.logError(1, "siprec ParseXML", thr);
            return "";
        }
    }

    public final void parseXml(String xml) {
        try {
            if (this.type != 2 && this.type != 1) {
                this.app.log(3, "EVENT, (warn) siprec parse xml not for RS", false);
            }
            // session_id is read from the attribute that follows the first "<session".
            this.sessionId = extractValue(xml, "<session", "session_id", this.sessionId);
            String tmpVal = extractValue(xml, "<session", "sipSessionID", this.sipSessionId);
            // The sipSessionID text may carry both ids. For example, "abc;remote=def" sets
            // sipSessionId to abc and remoteSipSessionId to def, and a side is kept only when it
            // is non-empty.
            if (tmpVal.contains(";remote=")) {
                String temp = this.app.substringBefore(tmpVal, ";remote=", false, -1).trim();
                if (temp.length() > 0) {
                    this.sipSessionId = temp;
                }
                String temp2 = this.app.substringAfter(tmpVal, ";remote=", false, -1).trim();
                if (temp2.length() > 0) {
                    this.remoteSipSessionId = temp2;
                }
            } else if (tmpVal.length() > 0) {
                this.sipSessionId = tmpVal;
            }
            // The local participant comes from the first block between "<participant" and
            // "</participant>". The leading space lets extractValue's " tag=" search match at the
            // very start of the block.
            String tmpXml = " " + this.app.substringBetween(xml, "<participant", "</participant>", false);
            this.participantId = extractValue(tmpXml, "", "participant_id", this.participantId);
            this.aor = extractValue(tmpXml, "<nameID", "aor", this.aor);
            this.displayName = extractValue(tmpXml, "<nameID", "name", this.displayName);
            // The remote participant is the next such block, found in the text after the first
            // "</participant>".
            String tmpXml2 = " " + this.app.substringBetween(this.app.substringAfter(xml, "</participant>", false, -1), "<participant", "</participant>", false);
            this.remoteParticipantId = extractValue(tmpXml2, "", "participant_id", this.remoteParticipantId);
            this.remoteAor = extractValue(tmpXml2, "<nameID", "aor", this.remoteAor);
            this.remoteDisplayName = extractValue(tmpXml2, "<nameID", "name", this.remoteDisplayName);
            String tmpVal2 = extractValue(xml, "", "sipCallID", this.callId);
            // Only the part of sipCallID before ";remote=" is kept as callId.
            if (tmpVal2.contains(";remote=")) {
                String temp3 = this.app.substringBefore(tmpVal2, ";remote=", false, -1).trim();
                if (temp3.length() > 0) {
                    this.callId = temp3;
                }
            } else if (tmpVal2.length() > 0) {
                this.callId = tmpVal2;
            }
            // Only the first associate-time in the document is read.
            this.associateTime = extractValue(xml, "", "associate-time", this.associateTime);
        } catch (Throwable thr) {
            this.app.logError(1, "siprec ParseXML", thr);
        }
    }

    // Reads the attribute value or element text of tag, searching after container when one is given.
    public final String extractValue(String xml, String container, String tag, String def) {
        String xml2;
        // Any empty input or failed lookup returns def, so the caller's current value survives.
        if (xml.length() < 1) {
            return def;
        }
        if (container.length() > 0) {
            xml2 = this.app.substringAfter(xml, container, false, -1);
        } else {
            xml2 = xml;
        }
        if (xml2.length() < 1) {
            return def;
        }
        // Three patterns are tried in turn until one yields text: an attribute after a space (up
        // to ">"), element text (up to "</"), and an attribute at the start of a line.
        String toks = this.app.substringBetween(xml2, " " + tag + "=", ">", false).trim();
        if (toks.length() < 1) {
            toks = this.app.substringBetween(xml2, "<" + tag + ">", "</", false).trim();
        }
        if (toks.length() < 1) {
            toks = this.app.substringBetween(xml2, "\n" + tag + "=", ">", false).trim();
        }
        if (toks.length() < 1) {
            return def;
        }
        // One surrounding quote is removed from each end. For example, ` session_id="abc">` yields
        // `"abc"` and then abc.
        if (toks.length() > 0 && (toks.charAt(0) == '\'' || toks.charAt(0) == '\"')) {
            toks = toks.substring(1);
        }
        // When charFromEnd reports a quote, the last character is removed.
        if (toks.length() > 0 && (StringTail.charFromEnd(toks, 1) == '\'' || StringTail.charFromEnd(toks, 1) == '\"')) {
            toks = toks.substring(0, toks.length() - 1);
        }
        String ret = toks.trim();
        if (ret.length() >= 1) {
            return ret;
        }
        return def;
    }
}
