/*
 * Turns one incoming event line, already split into a field array, into a typed object. Each
 * nested subclass's parse stores the raw line in text, sets a fixed kind code and copies fields
 * from pTmp, mostly by fixed position and starting at index 1; index 0 is never read. Numeric
 * fields go through AppContext parse helpers with a per-field fallback argument. Enumerated words
 * become small integer codes, out-of-range numbers are reset to a default, and some text fields
 * marked _BASE64_ are decoded. Each subclass picks up the shared AppContext in its constructor
 * before parse can run, and toString returns the stored line.
 */
package app.sip;

import app.audio.AppContext;
import app.audio.Base64Encoder;

/**
 * Holds the fields every event carries. Subclasses add their own fields and a parse(String,
 * String[]) method that fills both sets.
 */
public abstract class SipEvent {
    /**
     * Parse methods call their numeric, boolean, join and substring helpers through this
     * reference, so it must be set before parse runs; the constructor does that.
     */
    public AppContext util = null;
    public String text = "";
    /**
     * Stays -1 until a subclass parse assigns its own constant.
     */
    public int kind = -1; // event type code
    /**
     * Keeps -1 for subclasses whose parse never assigns it, such as ResultEvent, Base64Event,
     * MediaStateEvent, TextEvent and DebugEvent.
     */
    public int seq = -1;

    /**
     * Runs first for every subclass through the implicit super() call, so util is already set
     * before the subclass constructor assigns it again.
     */
    public SipEvent() {
        util = AppContext.getInstance();
    }

    @Override
    public String toString() {
        // Returns the raw line given to parse, or the empty string if parse has not run.
        return text;
    }

    /**
     * Carries eleven text fields copied without conversion from positions 2 to 12, plus seq from
     * position 1.
     */
    public static class ExtendedInfoEvent extends SipEvent {
        public String slot2 = "";
        public String slot3 = "";
        public String slot4 = "";
        public String slot5 = "";
        public String slot6 = "";
        public String slot7 = "";
        public String slot8 = "";
        public String slot9 = "";
        public String slot10 = "";
        public String slot11 = "";
        public String slot12 = "";

        public ExtendedInfoEvent() {
            util = AppContext.getInstance();
        }

        /**
         * pTmp needs at least 13 entries, because index 12 is read directly; a shorter array
         * throws ArrayIndexOutOfBoundsException before any later slot is filled.
         */
        public void parse(String pLine, String[] pTmp) {
            kind = 34;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            slot2 = pTmp[2];
            slot3 = pTmp[3];
            slot4 = pTmp[4];
            slot5 = pTmp[5];
            slot6 = pTmp[6];
            slot7 = pTmp[7];
            slot8 = pTmp[8];
            slot9 = pTmp[9];
            slot10 = pTmp[10];
            slot11 = pTmp[11];
            slot12 = pTmp[12];
        }
    }
    /**
     * Reads a 27-entry field array (indexes 1 to 26) and adds two derived values: state from the
     * action word and a clamped mode from the raw number.
     */
    public static class CallInfoEvent extends SipEvent {
        public int state = 0;  // START=1 STOP=2
        public String action = "";
        public int mode = 0;
        /**
         * Keeps the number exactly as parsed, before mode is range-checked, so an out-of-range
         * value can still be inspected.
         */
        public int rawMode = 0;
        public String slot4 = "";
        public String slot5 = "";
        public int slot6 = -1;
        public String slot7 = "";
        public int slot8 = -1;
        public int slot9 = -1;
        public int slot10 = -1;
        public int slot11 = -1;
        public int slot12 = -1;
        public int slot13 = -1;
        public int slot14 = -1;
        public int slot15 = -1;
        public int slot16 = -1;
        public String slot17 = "";
        public String slot18 = "";
        public String slot19 = "";
        public String slot20 = "";
        public String slot21 = "";
        public String slot22 = "";
        public String slot23 = "";
        public String slot24 = "";
        public String slot25 = "";
        public String slot26 = "";

        public CallInfoEvent() {
            util = AppContext.getInstance();
        }

        /**
         * pTmp must reach index 26; the derived state and mode are set only after every slot is
         * copied, so a short array fails before either is changed.
         */
        public void parse(String pLine, String[] pTmp) {
            kind = 33;
            text = pLine;
            action = pTmp[1];
            // Passes -1 as the fallback, which the clamp below then turns into mode 0.
            rawMode = util.parseInt(pTmp[2], -1);
            seq = util.parseInt(pTmp[3], -1);
            slot4 = pTmp[4];
            slot5 = pTmp[5];
            slot6 = util.parseInt(pTmp[6], -1);
            slot7 = pTmp[7];
            slot8 = util.parseInt(pTmp[8], -1);
            slot9 = util.parseInt(pTmp[9], -1);
            slot10 = util.parseInt(pTmp[10], -1);
            slot11 = util.parseInt(pTmp[11], -1);
            slot12 = util.parseInt(pTmp[12], -1);
            slot13 = util.parseInt(pTmp[13], -1);
            slot14 = util.parseInt(pTmp[14], -1);
            slot15 = util.parseInt(pTmp[15], -1);
            slot16 = util.parseInt(pTmp[16], -1);
            slot17 = pTmp[17];
            slot18 = pTmp[18];
            slot19 = pTmp[19];
            slot20 = pTmp[20];
            slot21 = pTmp[21];
            slot22 = pTmp[22];
            slot23 = pTmp[23];
            slot24 = pTmp[24];
            slot25 = pTmp[25];
            slot26 = pTmp[26];

            // Case-insensitive: "start", "Start" and "START" all give state 1; any other word,
            // including an empty one, gives 0.
            if (action.equalsIgnoreCase("START")) {
                state = 1;
            } else if (action.equalsIgnoreCase("STOP")) {
                state = 2;
            } else {
                state = 0;
            }
            mode = rawMode;
            // Keeps mode in 0..6. For example, rawMode 4 gives mode 4, while rawMode 9 or -1 gives
            // mode 0.
            if (mode < 0 || mode > 6) {
                mode = 0;
            }
        }
    }

    /**
     * Pulls two values out of free text: result, after a RESULT: marker, and request, after a
     * REQUEST: marker.
     */
    public static class ResultEvent extends SipEvent {
        public String body = "";
        public String request = "";
        public String result = "";

        public ResultEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 31;
            text = pLine;
            // body is rebuilt by joinFrom from field 1 onward, so both markers are searched across
            // the whole tail of the line.
            body = util.joinFrom(pTmp, 1);
            if (body.contains("RESULT:")) {
                // The search here uses the same "RESULT:" marker as the check above, so a
                // leading comma is not needed.
                result = util.substringAfter(body, "RESULT:").trim();
                // The longer markers are tested first, so the comma in front of REQUEST is dropped
                // with the marker. For example, "RESULT: 200 OK, REQUEST: INVITE,EOFANSWER" gives
                // result "200 OK".
                if (result.contains(", REQUEST:")) {
                    result = util.substringBefore(result, ", REQUEST:").trim();
                } else if (result.contains(", REQUEST")) {
                    result = util.substringBefore(result, ", REQUEST").trim();
                } else if (result.contains("REQUEST")) {
                    result = util.substringBefore(result, "REQUEST").trim();
                } else if (result.contains(", ")) {
                    // With no REQUEST marker at all, the result is cut at its first ", ", so
                    // "busy, retry later" gives "busy".
                    result = util.substringBefore(result, ", ").trim();
                }
            } else {
                // Without a RESULT: marker the whole trimmed body becomes the result.
                result = body.trim();
            }
            // Stays empty when neither REQUEST form is present, so request is "" rather than null.
            String last_request = "";
            if (body.contains(", REQUEST:")) {
                // Continuing the example above, the text after ", REQUEST:" is "INVITE,EOFANSWER",
                // and the ",EOFANSWER" cut below leaves request "INVITE".
                last_request = util.substringAfter(body, ", REQUEST:").trim();
                if (last_request.contains(",EOFANSWER")) {
                    last_request = util.substringBefore(last_request, ",EOFANSWER").trim();
                } else if (last_request.contains("EOFANSWER")) {
                    last_request = util.substringBefore(last_request, "EOFANSWER").trim();
                } else if (last_request.contains(",")) {
                    // When no EOFANSWER marker is found, the request ends at its first comma.
                    last_request = util.substringBefore(last_request, ",").trim();
                }
            } else if (body.contains("REQUEST:")) {
                // Handles a REQUEST: marker with no ", " in front of it, and trims the end with
                // the same three cuts.
                last_request = util.substringAfter(body, "REQUEST:").trim();
                if (last_request.contains(",EOFANSWER")) {
                    last_request = util.substringBefore(last_request, ",EOFANSWER").trim();
                } else if (last_request.contains("EOFANSWER")) {
                    last_request = util.substringBefore(last_request, "EOFANSWER").trim();
                } else if (last_request.contains(",")) {
                    last_request = util.substringBefore(last_request, ",").trim();
                }
            }
            request = last_request;
        }
    }

    /**
     * Holds a name from field 1 and a payload built from field 2 onward, decoding the payload when
     * it carries the _BASE64_ marker.
     */
    public static class Base64Event extends SipEvent {
        public String name = "";
        public String payload = "";

        public Base64Event() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 31;
            text = pLine;
            name = pTmp[1];
            // Joined from field 2 onward, so commas or separators inside the payload do not
            // truncate it.
            payload = util.joinFrom(pTmp, 2);
            if (payload.startsWith("_BASE64_")) {
                // 8 is the length of "_BASE64_". The marker is stripped before decoding, so on a
                // decode failure payload keeps the encoded text without its marker.
                payload = payload.substring(8);
                try {
                    payload = Base64Encoder.decode(payload);
                } catch (Throwable e) {
                    // keep the undecoded text
                }
            }
        }
    }

    /**
     * Holds an enabled flag, two text fields, a numeric code and trailing details.
     */
    public static class MediaStateEvent extends SipEvent {
        public boolean enabled = false;
        public String mediaType = "";
        public String mediaStatus = "";
        public int code = 0;
        public String details = "";

        public MediaStateEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 29;
            text = pLine;
            // Passes false as the fallback, so an unreadable flag leaves enabled false.
            enabled = util.parseBoolean(pTmp[1], false);
            mediaType = pTmp[2];
            mediaStatus = pTmp[3];
            code = util.parseInt(pTmp[4], 0);
            // Everything from field 5 onward is joined into details.
            details = util.joinFrom(pTmp, 5);
        }
    }

    /**
     * Keeps the joined text from field 1 onward as a single note.
     */
    public static class NoteEvent extends SipEvent {
        public String note = "";

        public NoteEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 30;
            text = pLine;
            note = util.joinFrom(pTmp, 1);
        }
    }

    /**
     * Same shape as NoteEvent, with its own kind code and field name.
     */
    public static class StatusTextEvent extends SipEvent {
        public String statusText = "";

        public StatusTextEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 28;
            text = pLine;
            statusText = util.joinFrom(pTmp, 1);
        }
    }

    /**
     * Same shape as StatusTextEvent, with its own kind code and field name.
     */
    public static class InfoTextEvent extends SipEvent {
        public String infoText = "";

        public InfoTextEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 27;
            text = pLine;
            infoText = util.joinFrom(pTmp, 1);
        }
    }

    /**
     * Holds a timing code and four long values from fields 2 to 5.
     */
    public static class TimingEvent extends SipEvent {
        public int timing = -1;
        /**
         * Unclamped copy of field 1; timing holds the checked value.
         */
        public int rawTiming = -1;
        public long duration1 = 0;
        public long duration2 = 0;
        public long duration3 = 0;
        public long duration4 = 0;

        public TimingEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 26;
            text = pLine;
            rawTiming = util.parseInt(pTmp[1], -1);
            duration1 = util.parseLong(pTmp[2], 0);
            duration2 = util.parseLong(pTmp[3], 0);
            duration3 = util.parseLong(pTmp[4], 0);
            duration4 = util.parseLong(pTmp[5], 0);
            // Keeps timing in -1..5. For example, 3 stays 3, while 7 or -4 becomes -1.
            timing = rawTiming;
            if (timing < -1 || timing > 5) {
                timing = -1;
            }
        }
    }

    /**
     * Holds a channel number, three flags read with isTrue, a priority and trailing details.
     */
    public static class ChannelEvent extends SipEvent {
        public int channel = -1;
        public int rawChannel = -1;
        public boolean enabled = false;
        public int priority = 0;
        public String info = "";
        public boolean muted = false;
        public boolean held = false;
        public String details = "";

        public ChannelEvent() {
            util = AppContext.getInstance();
        }

        /**
         * Reads fields 1 to 6 directly and joins the rest from field 7, so pTmp needs at least 7
         * entries.
         */
        public void parse(String pLine, String[] pTmp) {
            kind = 25;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            rawChannel = util.parseInt(pTmp[2], -1);
            // isTrue takes no fallback argument, unlike parseBoolean elsewhere in this file.
            enabled = util.isTrue(pTmp[3]);
            priority = util.parseInt(pTmp[4], 0);
            muted = util.isTrue(pTmp[5]);
            held = util.isTrue(pTmp[6]);
            details = util.joinFrom(pTmp, 7);
            // Keeps channel in -1..4. For example, rawChannel 2 stays 2, while 9 becomes -1;
            // rawChannel keeps the 9.
            channel = rawChannel;
            if (channel < -1 || channel > 4) {
                channel = -1;
            }
        }
    }

    /**
     * Holds seq, a numeric code, and a target joined from field 3 onward.
     */
    public static class TransferEvent extends SipEvent {
        public int code = 0;
        public String target = "";

        public TransferEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 24;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            code = util.parseInt(pTmp[2], 0);
            // Joining lets a target that was split into several fields come back as one string.
            target = util.joinFrom(pTmp, 3);
        }
    }

    /**
     * Parses a single field of "key: value" pairs, for example "line: 2 local_vad: true local_avg:
     * 40", instead of reading positional fields.
     */
    public static class VoiceActivityEvent extends SipEvent {
        public String summary = "";
        public boolean localVad = false;
        public long localAvg = -1;
        public long localMax = -1;
        public boolean remoteVad = false;
        public long remoteAvg = -1;
        public long remoteMax = -1;
        public boolean localSpeaking = false;
        public boolean remoteSpeaking = false;

        public VoiceActivityEvent() {
            util = AppContext.getInstance();
        }

        /**
         * Only pTmp[1] is read; each value is found by its key, so the pairs may appear in any
         * order.
         */
        public void parse(String pLine, String[] pTmp) {
            kind = 23;
            text = pLine;
            // trailing space so the last value is terminated like the others
            String padded = pTmp[1] + " ";
            // Takes the text between "line: " and the next space. In the example, padded ends
            // "local_avg: 40 ", so local_avg yields "40" and seq yields 2.
            String t_line = util.extractBetween(padded, "line: ", " ", false).trim();
            // The fallback here is -2, unlike the -1 passed for seq elsewhere.
            seq = util.parseInt(t_line, -2);
            localVad = util.parseBoolean(util.extractBetween(padded, "local_vad: ", " ", false).trim(), false);
            // Passes -1 as the fallback for the averages and maxima, which also matches their
            // field defaults.
            localAvg = util.parseLong(util.extractBetween(padded, "local_avg: ", " ", false).trim(), -1);
            localMax = util.parseLong(util.extractBetween(padded, "local_max: ", " ", false).trim(), -1);
            localSpeaking = util.parseBoolean(util.extractBetween(padded, "local_speaking: ", " ", false).trim(), false);
            remoteVad = util.parseBoolean(util.extractBetween(padded, "remote_vad: ", " ", false).trim(), false);
            remoteAvg = util.parseLong(util.extractBetween(padded, "remote_avg: ", " ", false).trim(), -1);
            remoteMax = util.parseLong(util.extractBetween(padded, "remote_max: ", " ", false).trim(), -1);
            remoteSpeaking = util.parseBoolean(util.extractBetween(padded, "remote_speaking: ", " ", false).trim(), false);
        }
    }

    /**
     * Holds a mode clamped to 0..2, its raw value, and details joined from field 2.
     */
    public static class ModeEvent extends SipEvent {
        public int mode = 0;
        public int rawMode = 0;
        public String details = "";
        public String extra = "";

        public ModeEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 22;
            text = pLine;
            rawMode = util.parseInt(pTmp[1], 0);
            details = util.joinFrom(pTmp, 2);
            // For example, rawMode 2 stays 2, while 3 or -1 becomes 0.
            mode = rawMode;
            if (mode < 0 || mode > 2) {
                mode = 0;
            }
        }
    }

    /**
     * Maps a direction word to a code and keeps the word, a second field and trailing details.
     */
    public static class DirectionEvent extends SipEvent {
        public int direction = 0;
        public String directionText = "";
        public String slot2 = "";
        public String details = "";

        public DirectionEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 21;
            text = pLine;
            directionText = pTmp[1];
            slot2 = pTmp[2];
            details = util.joinFrom(pTmp, 3);
            // Case-insensitive: "in" gives 2, "out" gives 1, and anything else, including an empty
            // field, gives 0.
            if (directionText.equalsIgnoreCase("in")) {
                direction = 2;
            } else if (directionText.equalsIgnoreCase("out")) {
                direction = 1;
            } else {
                direction = 0;
            }
        }
    }



    /**
     * Holds seq from field 1 and an identity string copied from field 2.
     */
    public static class IdentityEvent extends SipEvent {
        public String identity = "";

        public IdentityEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 20;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            identity = pTmp[2];
        }
    }


    /**
     * Holds a mode and a level, each clamped and kept raw, two text fields, and a session type
     * mapped to sessionKind.
     */
    public static class SessionModeEvent extends SipEvent {
        public int mode = 5;
        public int rawMode = 5;
        public int level = 0;
        public int rawLevel = 0;
        public String slot4 = "";
        public String slot5 = "";
        /**
         * The initial 3 is replaced by every parse call, which sets 0, 1, 2 or 5.
         */
        public int sessionKind = 3;   // USER=0, SIPREC=1, AUTO=2, other=5
        public String sessionType = "";

        public SessionModeEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 19;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            // The fallback of 5 matches the clamp default below, so an unreadable mode and an
            // out-of-range mode both end up as 5.
            rawMode = util.parseInt(pTmp[2], 5);
            rawLevel = util.parseInt(pTmp[3], 0);
            slot4 = pTmp[4];
            slot5 = pTmp[5];
            sessionType = pTmp[6];
            mode = rawMode;
            // For example, rawMode 3 stays 3, while 8 becomes 5. Level uses the same 0..5 range
            // but resets to 0.
            if (mode < 0 || mode > 5) {
                mode = 5;
            }
            level = rawLevel;
            if (level < 0 || level > 5) {
                level = 0;
            }
            // Matched case-insensitively, so "siprec" gives 1; any unlisted type gives 5.
            if(sessionType.equalsIgnoreCase("USER")){
                sessionKind=0;
            }else if(sessionType.equalsIgnoreCase("SIPREC")){
                sessionKind=1;
            }else if(sessionType.equalsIgnoreCase("AUTO")){
                sessionKind=2;
            }else{
                sessionKind=5;
            }
        }
    }

    /**
     * Holds seq and a message copied from field 2 without joining, so only that one field is kept.
     */
    public static class MessageEvent extends SipEvent {
        public String message = "";

        public MessageEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 18;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            message = pTmp[2];
        }
    }

    /**
     * Keeps field 1 as content; unlike the joined text events, later fields are ignored.
     */
    public static class TextEvent extends SipEvent {
        public String content = "";

        public TextEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 17;
            text = pLine;
            content = pTmp[1];
        }
    }

    /**
     * Holds a flag limited to 0 or 1 and the raw field it came from.
     */
    public static class FlagEvent extends SipEvent {
        public int flag = 0;
        public String rawFlag = "";
        public String detail = "";

        public FlagEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 16;
            text = pLine;
            rawFlag = pTmp[1];
            // Any value other than 0 or 1 is forced to 0. For example, "1" gives 1, while "2",
            // "-1" or "yes" give 0; rawFlag keeps the original text.
            flag = util.parseInt(rawFlag, 0);
            if (flag != 0 && flag != 1) {
                flag = 0;
            }
        }
    }

    /**
     * Same handling as FlagEvent: toggle is 0 or 1, and rawToggle keeps the text.
     */
    public static class ToggleEvent extends SipEvent {
        public int toggle = 0;
        public String rawToggle = "";
        public String detail = "";

        public ToggleEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 15;
            text = pLine;
            rawToggle = pTmp[1];
            // For example, "1" gives 1, while "5" gives 0.
            toggle = util.parseInt(rawToggle, 0);
            if (toggle != 0 && toggle != 1) {
                toggle = 0;
            }
        }
    }

    /**
     * Holds seq, an account name and eight more positional fields from indexes 3 to 9.
     */
    public static class RegistrationEvent extends SipEvent {
        public String account = "";
        public String slot3 = "";
        public String slot4 = "";
        public String slot5 = "";
        public long slot6 = 0;
        public long slot7 = 0;
        public String slot8 = "";
        public int slot8Value = 0;
        public String slot9 = "";

        public RegistrationEvent() {
            util = AppContext.getInstance();
        }

        /**
         * pTmp must reach index 9; fields 6 and 7 are read as longs with fallback 0.
         */
        public void parse(String pLine, String[] pTmp) {
            kind = 1;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            account = pTmp[2];
            slot3 = pTmp[3];
            slot4 = pTmp[4];
            slot5 = pTmp[5];
            slot6 = util.parseLong(pTmp[6], 0);
            slot7 = util.parseLong(pTmp[7], 0);
            slot8 = pTmp[8];
            // slot8 keeps the text and slot8Value its number; an unreadable text gets fallback 0.
            slot8Value = util.parseInt(slot8, 0);
            slot9 = pTmp[9];
        }
    }

    /**
     * Holds seq, a URI and a count, with the count kept both as text and as a number.
     */
    public static class ContactEvent extends SipEvent {
        public int count = 0;
        public String uri = "";
        public String extra = "";
        public String rawCount = "";

        public ContactEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 14;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            uri = pTmp[2];
            rawCount = pTmp[3];
            // The fallback is 0, so an empty count field gives count 0 while rawCount stays "".
            count = util.parseInt(rawCount, 0);
        }
    }

    /**
     * Holds seq, a level clamped to 0..4, and several fields from indexes 2 to 7.
     */
    public static class QualityEvent extends SipEvent {
        public int level = -1;
        public String slot2 = "";
        public String slot4 = "";
        public String slot5 = "";
        public String slot6 = "";
        public int slot7= -1;

        public QualityEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 13;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            slot2 = pTmp[2];
            // Level comes from field 3, after the text in field 2.
            level = util.parseInt(pTmp[3], -1);
            slot4 = pTmp[4];
            slot5 = pTmp[5];
            slot6 = pTmp[6];
            slot7 = util.parseInt(pTmp[7], -1);
            // For example, level 4 stays 4, while 5 becomes -1.
            if (level < 0 || level > 4) {
                level = -1;
            }
        }
    }

    /**
     * Reads a call payload that may be base64 encoded and may carry GROUP: and MULTIPART:
     * prefixes, peeled off in that order.
     */
    public static class CallEvent extends SipEvent {
        public String account = "";
        public String rawPayload = "";
        public String payload = "";
        public String group = "";
        /**
         * partIndex stays -1 and partCount 0 unless the payload has a MULTIPART: prefix.
         */
        public int partIndex = -1;
        public int partCount = 0;
        public int extra = -1;


        public CallEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 12;
            text = pLine;
            // pos is a cursor so that the optional field shifts the rest. With callExtraFields 0,
            // seq, account and payload come from 1, 2 and 3; with a positive value, extra comes
            // from 2, account from 3 and payload from 4.
            int pos = 1;
            seq = util.parseInt(pTmp[pos++], -1);
            // callExtraFields is a static AppContext setting, so it governs the layout for every
            // CallEvent parsed while it holds its value.
            if (AppContext.callExtraFields > 0) {// an extra numeric field precedes the account
                extra = util.parseInt(pTmp[pos++], -1);
            }
            account = pTmp[pos++];
            rawPayload = pTmp[pos++];

            // Trimming first keeps leading spaces from hiding the _BASE64_ marker.
            payload = rawPayload.trim();
            if (payload.startsWith("_BASE64_")) {
                // Decoding runs before the GROUP: and MULTIPART: checks, so those prefixes are
                // found inside the decoded text. On a decode failure, the text without its marker
                // is kept.
                payload = payload.substring(8);
                try {
                    payload = Base64Encoder.decode(payload);
                } catch (Throwable e) {
                    // keep the undecoded text
                }
            }
            if (payload.startsWith("GROUP:")) {//remove group info
                // 6 is the length of "GROUP:". For example, "GROUP:sales:hi" gives group "sales"
                // and payload "hi".
                payload = payload.substring(6);
                group = util.splitHead(payload, ":", false, -1);
                group = group.trim();
                payload = util.splitTail(payload, ":", false, -1).trim();
            }
            // This is checked after GROUP:, so when both prefixes are present, GROUP: must come
            // first to be taken off.
            if (payload.startsWith("MULTIPART:")) {//process multipart index/count
                // 10 is the length of "MULTIPART:". For example, "MULTIPART:2/5:hello" leaves
                // "2/5" for the counters and "hello" as the payload.
                payload = payload.substring(10);
                String t_tmp = util.splitHead(payload, ":", false, -1);
                t_tmp = t_tmp.trim();
                payload = util.splitTail(payload, ":", false, -1).trim();
                String t_1 = util.splitHead(t_tmp, "/", false, -1);
                t_1 = t_1.trim();
                String t_2 = util.splitTail(t_tmp, "/", false, -1);
                t_2 = t_2.trim();
                // Continuing the example, "2" and "5" give partIndex 2 and partCount 5; unreadable
                // numbers give -1 and 0.
                partIndex = util.parseInt(t_1, -1);
                partCount = util.parseInt(t_2, 0);
            }
        }
    }

    /**
     * Holds seq, a label in field 2 with its value joined from field 3, and the label's numeric
     * form.
     */
    public static class LabelEvent extends SipEvent {
        public int labelIndex = -1;
        public String label = "";
        public String labelValue = "";

        public LabelEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 11;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            label = pTmp[2];
            labelValue = util.joinFrom(pTmp, 3);
            // A label that is not numeric, such as "home", gives labelIndex -1.
            labelIndex = util.parseInt(label, -1);
        }
    }

    /**
     * Holds a status word mapped to a level, plus seq, a source and a message joined from field 4.
     */
    public static class LogEvent extends SipEvent {
        public int level = 0;
        public String status = "";
        public String source = "";
        public String message = "";

        public LogEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 10;
            text = pLine;
            // Here the status comes before seq, which is in field 2 rather than field 1.
            status = pTmp[1];
            seq = util.parseInt(pTmp[2], -1);
            source = pTmp[3];
            message = util.joinFrom(pTmp, 4);
            // Case-insensitive: REC 4, OK 3, WARNING 2, ERROR 1, and anything else 0.
            if (status.equalsIgnoreCase("REC")) {
                level = 4;
            } else if (status.equalsIgnoreCase("OK")) {
                level = 3;
            } else if (status.equalsIgnoreCase("WARNING")) {
                level = 2;
            } else if (status.equalsIgnoreCase("ERROR")) {
                level = 1;
            } else {
                level = 0;
            }
        }
    }

    /**
     * Holds seq and a number string copied from field 2 unchanged.
     */
    public static class NumberEvent extends SipEvent {
        public String number = "";

        public NumberEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 9;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            number = pTmp[2];
        }
    }

    /**
     * Maps a dialog state and role word to codes, and keeps an id, both raw words and one info
     * field.
     */
    public static class DialogEvent extends SipEvent {
        //UNKNOWN   = 5
        //TRYING    = 0
        //PROCEEDING= 1
        //EARLY     = 2
        //CONFIRMED = 3
        //TERMINATED= 4
        public int state = 5;
        /**
         * Any role word other than initiator or receiver ends as 0.
         */
        public int role = 0;     //0 undefined / 1 initiator / 2 receiver
        public String dialogId = "";
        public String rawRole = "";
        public String rawState = "";
        public String dialogInfo = "";

        public DialogEvent() {
            util = AppContext.getInstance();
        }

        /**
         * pTmp must reach index 4; role and state are mapped only after the four fields are
         * copied.
         */
        public void parse(String pLine, String[] pTmp) {
            kind = 8;
            text = pLine;
            dialogId = pTmp[1];
            rawRole = pTmp[2];
            rawState = pTmp[3];
            dialogInfo = pTmp[4];

            // Case-insensitive. "failed" gives 6, beyond the codes listed above, and an unknown
            // word falls back to 5.
            if (rawState.equalsIgnoreCase("trying")) {
                state = 0;
            } else if (rawState.equalsIgnoreCase("proceeding")) {
                state = 1;
            } else if (rawState.equalsIgnoreCase("early")) {
                state = 2;
            } else if (rawState.equalsIgnoreCase("confirmed")) {
                state = 3;
            } else if (rawState.equalsIgnoreCase("terminated")) {
                state = 4;
            } else if (rawState.equalsIgnoreCase("unknown")) {
                state = 5;
            } else if (rawState.equalsIgnoreCase("failed")) {
                state = 6;
            } else {
                state = 5;
            }

            if (rawRole.equalsIgnoreCase("undefined")) {
                role = 0;
            } else if (rawRole.equalsIgnoreCase("initiator")) {
                role = 1;
            } else if (rawRole.equalsIgnoreCase("receiver")) {
                role = 2;
            } else {
                role = 0;
            }


        }
    }

    /**
     * Maps two status strings to one presence code and decodes a _BASE64_ note.
     */
    public static class PresenceEvent extends SipEvent {
        //        UNKNOWN=0
        //OFFLINE=1
        //DND=2
        //AWAY=3
        //BUSY=4
        //PENDING=6
        //ONLINE=5
        public int presence = 0;
        /**
         * Read from field 2; consulted only when rawStatus, from field 3, matches no exact word.
         */
        public String altStatus = "";
        public String rawStatus = "";
        public String contact = "";
        public String note = "";
        public String slot5 = "";

        public PresenceEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 7;
            text = pLine;
            contact = pTmp[1];
            altStatus = pTmp[2];
            rawStatus = pTmp[3];
            note = pTmp[4];
            slot5 = pTmp[5];
            // Four passes, where the first match wins: exact case-insensitive words on rawStatus,
            // the same words on altStatus, substring tests on lowercased altStatus, then substring
            // tests on lowercased rawStatus, and otherwise 0. For example, rawStatus "Busy" gives
            // 4 whatever altStatus holds.
            if (rawStatus.equalsIgnoreCase("CallMe")) {
                presence = 5;
            } else if (rawStatus.equalsIgnoreCase("Available")) {
                presence = 5;
            } else if (rawStatus.equalsIgnoreCase("Open")) {
                presence = 5;
            } else if (rawStatus.equalsIgnoreCase("Pending")) {
                presence = 6;
            } else if (rawStatus.equalsIgnoreCase("Other")) {
                presence = 0;
            } else if (rawStatus.equalsIgnoreCase("CallForward")) {
                presence = 4;
            } else if (rawStatus.equalsIgnoreCase("CallSetup")) {
                presence = 4;
            } else if (rawStatus.equalsIgnoreCase("Speaking")) {
                presence = 4;
            } else if (rawStatus.equalsIgnoreCase("Busy")) {
                presence = 4;
            } else if (rawStatus.equalsIgnoreCase("Idle")) {
                presence = 3;
            } else if (rawStatus.equalsIgnoreCase("DoNotDisturb")) {
                presence = 2;
            } else if (rawStatus.equalsIgnoreCase("DND")) {
                presence = 2;
            } else if (rawStatus.equalsIgnoreCase("Unknown")) {
                presence = 0;
            } else if (rawStatus.equalsIgnoreCase("Away")) {
                presence = 3;
            } else if (rawStatus.equalsIgnoreCase("Offline")) {
                presence = 1;
            } else if (rawStatus.equalsIgnoreCase("Closed")) {
                presence = 1;
            } else if (rawStatus.equalsIgnoreCase("Close")) {
                presence = 1;
            } else if (rawStatus.equalsIgnoreCase("Unreacheable")) {
                presence = 1;
            } else if (rawStatus.equalsIgnoreCase("Unregistered")) {
                presence = 1;
            } else if (rawStatus.equalsIgnoreCase("Invisible")) {
                presence = 1;
            } else if (rawStatus.equalsIgnoreCase("Exists")) {
                presence = 5;
            } else if (rawStatus.equalsIgnoreCase("NotExists")) {
                presence = 0;
            } else if (rawStatus.equalsIgnoreCase("Unknown")) {
                presence = 0;
            } else if (rawStatus.equalsIgnoreCase("Not Set")) {
                presence = 0;



            } else if (altStatus.equalsIgnoreCase("CallMe")) {
                // Reached only when rawStatus matched no exact word; the word list and codes
                // repeat the rawStatus pass.
                presence = 5;
            } else if (altStatus.equalsIgnoreCase("Available")) {
                presence = 5;
            } else if (altStatus.equalsIgnoreCase("Open")) {
                presence = 5;
            } else if (altStatus.equalsIgnoreCase("Pending")) {
                presence = 6;
            } else if (altStatus.equalsIgnoreCase("Other")) {
                presence = 0;
            } else if (altStatus.equalsIgnoreCase("CallForward")) {
                presence = 4;
            } else if (altStatus.equalsIgnoreCase("CallSetup")) {
                presence = 4;
            } else if (altStatus.equalsIgnoreCase("Speaking")) {
                presence = 4;
            } else if (altStatus.equalsIgnoreCase("Busy")) {
                presence = 4;
            } else if (altStatus.equalsIgnoreCase("Idle")) {
                presence = 3;
            } else if (altStatus.equalsIgnoreCase("DoNotDisturb")) {
                presence = 2;
            } else if (altStatus.equalsIgnoreCase("DND")) {
                presence = 2;
            } else if (altStatus.equalsIgnoreCase("Unknown")) {
                presence = 0;
            } else if (altStatus.equalsIgnoreCase("Away")) {
                presence = 3;
            } else if (altStatus.equalsIgnoreCase("Offline")) {
                presence = 1;
            } else if (altStatus.equalsIgnoreCase("Closed")) {
                presence = 1;
            } else if (altStatus.equalsIgnoreCase("Close")) {
                presence = 1;
            } else if (altStatus.equalsIgnoreCase("Unreacheable")) {
                presence = 1;
            } else if (altStatus.equalsIgnoreCase("Unregistered")) {
                presence = 1;
            } else if (altStatus.equalsIgnoreCase("Invisible")) {
                presence = 1;
            } else if (altStatus.equalsIgnoreCase("Exists")) {
                presence = 5;
            } else if (altStatus.equalsIgnoreCase("NotExists")) {
                presence = 0;
            } else if (altStatus.equalsIgnoreCase("Unknown")) {
                presence = 0;
            } else if (altStatus.equalsIgnoreCase("Not Set")) {
                presence = 0;


            } else if (altStatus.toLowerCase().contains("callme")) {
                // Substring pass: for example, altStatus "Away - back soon" matches no exact word
                // but contains "away", so presence is 3.
                presence = 5;
            } else if (altStatus.toLowerCase().contains("available")) {
                presence = 5;
            } else if (altStatus.toLowerCase().contains("open")) {
                presence = 5;
            } else if (altStatus.toLowerCase().contains("pending")) {
                presence = 6;
            } else if (altStatus.toLowerCase().contains("other")) {
                // Test order decides the result. "Busy with other call" contains "other", which is
                // tested before "busy", so it gives 0, not 4.
                presence = 0;
            } else if (altStatus.toLowerCase().contains("callforward")) {
                presence = 4;
            } else if (altStatus.toLowerCase().contains("callsetup")) {
                presence = 4;
            } else if (altStatus.toLowerCase().contains("speaking")) {
                presence = 4;
            } else if (altStatus.toLowerCase().contains("busy")) {
                presence = 4;
            } else if (altStatus.toLowerCase().contains("idle")) {
                presence = 3;
            } else if (altStatus.toLowerCase().contains("donotdisturb")) {
                presence = 2;
            } else if (altStatus.toLowerCase().contains("dnd")) {
                presence = 2;
            } else if (altStatus.toLowerCase().contains("unknown")) {
                presence = 0;
            } else if (altStatus.toLowerCase().contains("away")) {
                presence = 3;
            } else if (altStatus.toLowerCase().contains("offline")) {
                presence = 1;
            } else if (altStatus.toLowerCase().contains("closed")) {
                presence = 1;
            } else if (altStatus.toLowerCase().contains("close")) {
                presence = 1;
            } else if (altStatus.toLowerCase().contains("unreacheable")) {
                presence = 1;
            } else if (altStatus.toLowerCase().contains("unregistered")) {
                presence = 1;
            } else if (altStatus.toLowerCase().contains("invisible")) {
                presence = 1;
            } else if (altStatus.toLowerCase().contains("notexists")) {
                // "notexists" is tested before "exists" and "closed" before "close", so
                // "NotExists" gives 0 rather than matching "exists" for 5.
                presence = 0;
            } else if (altStatus.toLowerCase().contains("exists")) {
                presence = 5;
            } else if (altStatus.toLowerCase().contains("unknown")) {
                presence = 0;
            } else if (altStatus.toLowerCase().contains("not set")) {
                presence = 0;
            } else if (rawStatus.toLowerCase().contains("callme")) {
                presence = 5;
            } else if (rawStatus.toLowerCase().contains("available")) {
                presence = 5;
            } else if (rawStatus.toLowerCase().contains("open")) {
                presence = 5;
            } else if (rawStatus.toLowerCase().contains("pending")) {
                presence = 6;
            } else if (rawStatus.toLowerCase().contains("other")) {
                presence = 0;
            } else if (rawStatus.toLowerCase().contains("callforward")) {
                presence = 4;
            } else if (rawStatus.toLowerCase().contains("callsetup")) {
                presence = 4;
            } else if (rawStatus.toLowerCase().contains("speaking")) {
                presence = 4;
            } else if (rawStatus.toLowerCase().contains("busy")) {
                presence = 4;
            } else if (rawStatus.toLowerCase().contains("idle")) {
                presence = 3;
            } else if (rawStatus.toLowerCase().contains("donotdisturb")) {
                presence = 2;
            } else if (rawStatus.toLowerCase().contains("dnd")) {
                presence = 2;
            } else if (rawStatus.toLowerCase().contains("unknown")) {
                presence = 0;
            } else if (rawStatus.toLowerCase().contains("away")) {
                presence = 3;
            } else if (rawStatus.toLowerCase().contains("offline")) {
                presence = 1;
            } else if (rawStatus.toLowerCase().contains("closed")) {
                presence = 1;
            } else if (rawStatus.toLowerCase().contains("close")) {
                presence = 1;
            } else if (rawStatus.toLowerCase().contains("unreacheable")) {
                presence = 1;
            } else if (rawStatus.toLowerCase().contains("unregistered")) {
                presence = 1;
            } else if (rawStatus.toLowerCase().contains("invisible")) {
                presence = 1;
            } else if (rawStatus.toLowerCase().contains("notexists")) {
                presence = 0;
            } else if (rawStatus.toLowerCase().contains("exists")) {
                presence = 5;
            } else if (rawStatus.toLowerCase().contains("unknown")) {
                presence = 0;
            } else if (rawStatus.toLowerCase().contains("not set")) {
                presence = 0;
            } else {
                presence = 0;
            }
            // Runs after the presence mapping and touches only note. On a decode failure, the text
            // without the marker is kept.
            if (note.startsWith("_BASE64_")) {
                note = note.substring(8);
                try {
                    note = Base64Encoder.decode(note);
                } catch (Throwable e) {
                    // keep the undecoded text
                }
            }
        }
    }

    /**
     * Holds seq, two integers, a flag, two text fields and details joined from field 7.
     */
    public static class RecordingEvent extends SipEvent {
        public int slot2Value = 0;
        public boolean slot4Flag = true;
        public int slot5Value = 0;
        public String slot3 = "";
        public String slot6 = "";
        public String details = "";


        public RecordingEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 6;
            text = pLine;
            // Passes 0 as the seq fallback, where most other events pass -1.
            seq = util.parseInt(pTmp[1], 0);
            slot2Value = util.parseInt(pTmp[2], 0);
            slot3 = pTmp[3];
            // Passes true as the fallback, matching the field default, so an unreadable flag
            // leaves slot4Flag true.
            slot4Flag = util.parseBoolean(pTmp[4], true);
            slot5Value = util.parseInt(pTmp[5], 0);
            slot6 = pTmp[6];
            details = util.joinFrom(pTmp, 7);
        }
    }


    /**
     * Holds the largest record: a state word mapped to stateCode and 21 more positional values,
     * several clamped to small ranges.
     */
    public static class AccountStateEvent extends SipEvent {
        public String stateText = "";
        public int stateCode = 0;
        public String slot3 = "";
        public String slot4 = "";
        public int slot5Value = 0;
        public String slot6 = "";
        public String slot7 = "";
        public int slot8Value = -1;
        public int cappedValue = 0;
        public int slot9Value = 0;
        public int slot10Value = -1;
        public int slot11Value = 1;
        public int slot12Value = 1;
        public int slot13Value = -1;
        public int slot14Value = -1;
        public String slot15 = "";
        public long slot16Millis = -1;
        public long slot17Millis = -1;
        public long slot18Value = -1;
        public int slot19Value = -1;
        public int slot20Value = 1;
        public long slot21Millis = -1;
        public long slot22Millis = -1;
        public String slot23Text = "";

        public AccountStateEvent() {
            util = AppContext.getInstance();
        }


        /**
         * Reads indexes up to 22 directly and joins from 23, so pTmp needs at least 23 entries.
         */
        public void parse(String pLine, String[] pTmp) {
            kind = 0;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
            stateText = pTmp[2];
            // Exact case-insensitive matches are tried first, in order, and the first hit wins.
            // For example, "registered." gives 6 and "Connecting..." gives 2.
            if (stateText.equalsIgnoreCase("Unknown")) {
                stateCode = 0;
            } else if (stateText.equalsIgnoreCase("Init")) {
                stateCode = 2;
            } else if (stateText.equalsIgnoreCase("Ready")) {
                stateCode = 3;
            } else if (stateText.equalsIgnoreCase("Outband")) {
                stateCode = 4;
            } else if (stateText.equalsIgnoreCase("Register")) {
                stateCode = 5;
            } else if (stateText.equalsIgnoreCase("Unregister")) {
                stateCode = 8;
            } else if (stateText.equalsIgnoreCase("UnRegistered")) {
                stateCode = 8;
            } else if (stateText.equalsIgnoreCase("Subscribe")) {
                stateCode = 9;
            } else if (stateText.equalsIgnoreCase("Chat")) {
                stateCode = 10;
            } else if (stateText.equalsIgnoreCase("CallSetup")) {
                stateCode = 11;
            } else if (stateText.equalsIgnoreCase("Setup")) {
                stateCode = 11;
            } else if (stateText.equalsIgnoreCase("Calling")) {
                stateCode = 13;
            } else if (stateText.equalsIgnoreCase("InProgress")) {
                stateCode = 13;
            } else if (stateText.equalsIgnoreCase("Routed")) {
                stateCode = 13;
            } else if (stateText.equalsIgnoreCase("Ringing")) {
                stateCode = 15;
            } else if (stateText.equalsIgnoreCase("CallConnect")) {
                stateCode = 16;
            } else if (stateText.equalsIgnoreCase("InCall")) {
                stateCode = 16;
            } else if (stateText.equalsIgnoreCase("Muted")) {
                stateCode = 19;
            } else if (stateText.equalsIgnoreCase("Hold")) {
                stateCode = 20;
            } else if (stateText.equalsIgnoreCase("Speaking")) {
                stateCode = 17;
            } else if (stateText.equalsIgnoreCase("Midcall")) {
                stateCode = 18;
            } else if (stateText.equalsIgnoreCase("CallDisconnect")) {
                stateCode = 22;
            } else if (stateText.equalsIgnoreCase("Finishing")) {
                stateCode = 21;
            } else if (stateText.equalsIgnoreCase("Finished")) {
                stateCode = 22;
            } else if (stateText.equalsIgnoreCase("Deletable")) {
                stateCode = 23;
            } else if (stateText.equalsIgnoreCase("Error")) {
                stateCode = 24;
            } else if (stateText.equalsIgnoreCase("Starting")) {
                stateCode = 2;
            } else if (stateText.equalsIgnoreCase("Starting...")) {
                stateCode = 2;
            } else if (stateText.equalsIgnoreCase("Idle")) {
                stateCode = 3;
            } else if (stateText.equalsIgnoreCase("Idle.")) {
                stateCode = 3;
            } else if (stateText.equalsIgnoreCase("Ready")) {
                stateCode = 3;
            } else if (stateText.equalsIgnoreCase("Connecting")) {
                stateCode = 2;
            } else if (stateText.equalsIgnoreCase("Connecting...")) {
                stateCode = 2;
            } else if (stateText.equalsIgnoreCase("Securing")) {
                stateCode = 5;
            } else if (stateText.equalsIgnoreCase("Register")) {
                stateCode = 5;
            } else if (stateText.equalsIgnoreCase("Register...")) {
                stateCode = 5;
            } else if (stateText.equalsIgnoreCase("Registering")) {
                stateCode = 5;
            } else if (stateText.equalsIgnoreCase("Registering...")) {
                stateCode = 5;
            } else if (stateText.equalsIgnoreCase("Register Failed")) {
                stateCode = 7;
            } else if (stateText.equalsIgnoreCase("No network")) {
                stateCode = 7;
            } else if (stateText.equalsIgnoreCase("Server address unreachable")) {
                stateCode = 7;
            } else if (stateText.equalsIgnoreCase("Not Registered")) {
                stateCode = 7;
            } else if (stateText.equalsIgnoreCase("Registered")) {
                stateCode = 6;
            } else if (stateText.equalsIgnoreCase("Registered.")) {
                stateCode = 6;
            } else if (stateText.equalsIgnoreCase("Unregistered")) {
                stateCode = 8;
            } else if (stateText.equalsIgnoreCase("Accept")) {
                stateCode = 16;
            } else if (stateText.equalsIgnoreCase("Starting Call")) {
                stateCode = 11;
            } else if (stateText.equalsIgnoreCase("Call")) {
                stateCode = 11;
            } else if (stateText.equalsIgnoreCase("Call Initiated")) {
                stateCode = 11;
            } else if (stateText.equalsIgnoreCase("Calling")) {
                stateCode = 13;
            } else if (stateText.equalsIgnoreCase("Calling...")) {
                stateCode = 13;
            } else if (stateText.equalsIgnoreCase("Ringing")) {
                stateCode = 15;
            } else if (stateText.equalsIgnoreCase("Ringing...")) {
                stateCode = 15;
            } else if (stateText.equalsIgnoreCase("Incoming")) {
                stateCode = 15;
            } else if (stateText.equalsIgnoreCase("Incoming...")) {
                stateCode = 15;
            } else if (stateText.equalsIgnoreCase("In Call")) {
                stateCode = 17;
            } else if (stateText.equalsIgnoreCase("Hangup")) {
                stateCode = 21;
            } else if (stateText.equalsIgnoreCase("Call Finished")) {
                stateCode = 22;
            }else if (stateText.equalsIgnoreCase("Chat")) {
                stateCode = 10;
            }  else if (stateText.equalsIgnoreCase("Messaging")) {
                stateCode = 10;
            } else if (stateText.equalsIgnoreCase("Not started")) {
                stateCode = 1;
            } else if (stateText.equalsIgnoreCase("Connect Failed")) {
                stateCode = 1;
            } else if (stateText.equalsIgnoreCase("Waiting for network...")) {
                stateCode = 2;
            } else if (stateText.equalsIgnoreCase("Verifying...")) {
                stateCode = 2;

            } else if (stateText.startsWith("In Call")) {
                // Prefix matches follow the exact ones and use case-sensitive startsWith. "In Call
                // 00:12" gives 17 and "Hold (remote)" gives 20, but "in call 00:12" falls through
                // to 0.
                stateCode = 17;
            } else if (stateText.startsWith("Speaking")) {
                stateCode = 17;
            } else if (stateText.startsWith("Muted")) {
                stateCode = 19;
            } else if (stateText.startsWith("Hold")) {
                stateCode = 20;
            } else if (stateText.startsWith("Transfer")) {
                stateCode = 18;
            } else {
                stateCode = 0;
            }
            slot3 = pTmp[3];
            slot4 = pTmp[4];
            slot5Value = util.parseInt(pTmp[5], 0);

            // Keeps slot5Value in 0..2; for example, 3 becomes 0.
            if (slot5Value < 0 || slot5Value > 2) {
                slot5Value = 0;
            }
            slot6 = pTmp[6];
            slot7 = pTmp[7];
            // The length test skips a lone "[" field. A value such as "[abc]" is passed to unwrap
            // with the bracket pair.
            if (slot7.length() > 1 && slot7.charAt(0) == '[') {
                slot7 = util.unwrap(slot7, "[", "]");
            }

            slot8Value = util.parseInt(pTmp[8], -1);
            // Each clamp below resets to its own default: slot8Value outside -1..1 becomes -1,
            // slot10Value outside -1..2 becomes -1, and slot11Value and slot12Value outside 0..4
            // become 1.
            if (slot8Value < -1 || slot8Value > 1) {
                slot8Value = -1;
            }
            // slot9Value itself is not clamped; its bounded form is computed further down into
            // cappedValue.
            slot9Value = util.parseInt(pTmp[9], 0);
            slot10Value = util.parseInt(pTmp[10], -1);
            if (slot10Value < -1 || slot10Value > 2) {
                slot10Value = -1;
            }
            slot11Value = util.parseInt(pTmp[11], 1);
            if (slot11Value < 0 || slot11Value > 4) {
                slot11Value = 1;
            }
            slot12Value = util.parseInt(pTmp[12], 1);
            if (slot12Value < 0 || slot12Value > 4) {
                slot12Value = 1;
            }
            slot13Value = util.parseInt(pTmp[13], -1);
            // For example, slot13Value 4 becomes -1, while slot14Value, with range -1..5, keeps 4.
            if (slot13Value < -1 || slot13Value > 3) {
                slot13Value = -1;
            }
            slot14Value = util.parseInt(pTmp[14], -1);
            if (slot14Value < -1 || slot14Value > 5) {
                slot14Value = -1;
            }
            slot15 = pTmp[15];
            slot16Millis = util.parseLong(pTmp[16], -1);
            slot17Millis = util.parseLong(pTmp[17], -1);
            slot18Value = util.parseInt(pTmp[18], -1);
            slot19Value = util.parseInt(pTmp[19], -1);
            slot20Value = util.parseInt(pTmp[20], 1);
            // Uses the same 0..4 range and default 1 as slot11Value and slot12Value.
            if (slot20Value < 0 || slot20Value > 4) {
                slot20Value = 1;
            }
            slot21Millis = util.parseLong(pTmp[21], -1);
            slot22Millis = util.parseLong(pTmp[22], -1);

            // Everything from field 23 onward is joined into one text.
            slot23Text = util.joinFrom(pTmp, 23);

            // Clamps slot9Value into 0..7 without changing it. For example, -3 gives 0, 5 gives 5
            // and 12 gives 7.
            if (slot9Value < 0) {
                cappedValue = 0;
            } else if (slot9Value > 7) {
                cappedValue = 7;
            } else {
                cappedValue = slot9Value;
            }


            // Decoding is done last, after the other fields are read. On a decode failure, slot6
            // keeps the text without its marker.
            if (slot6.startsWith("_BASE64_")) {
                slot6 = slot6.substring(8);
                try {
                    slot6 = Base64Encoder.decode(slot6);
                } catch (Throwable e) {
                    // keep the undecoded text
                }
            }
        }
    }

    /**
     * Carries only seq from field 1 besides the common fields.
     */
    public static class ClearEvent extends SipEvent {
        public ClearEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 5;
            text = pLine;
            seq = util.parseInt(pTmp[1], -1);
        }
    }

    /**
     * Keeps field 1 as value without conversion.
     */
    public static class ValueEvent extends SipEvent {
        public String value = "";

        public ValueEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 4;
            text = pLine;
            value = pTmp[1];
        }
    }

    /**
     * Maps a category word to a level and joins the message from field 2, whatever the category.
     */
    public static class DebugEvent extends SipEvent {
        public int level = 0;
        public String category = "";
        public String message = "";

        public DebugEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 2;
            text = pLine;
            category = pTmp[1];
            // Case-insensitive: EVENT 0, WARNING 1, ERROR 2, CRITICAL 3, RTP 4, and anything else
            // 0. An unlisted category keeps its text in category.
            if (category.equalsIgnoreCase("EVENT")) {
                level = 0;
            } else if (category.equalsIgnoreCase("WARNING")) {
                level = 1;
            } else if (category.equalsIgnoreCase("ERROR")) {
                level = 2;
            } else if (category.equalsIgnoreCase("CRITICAL")) {
                level = 3;
            } else if (category.equalsIgnoreCase("RTP")) {
                level = 4;
            } else {
                level = 0;
            }
            message = util.joinFrom(pTmp, 2);
        }
    }

    /**
     * Like DebugEvent, except that an unlisted category word is treated as part of the message.
     */
    public static class LevelEvent extends SipEvent {
        public int level = 0;
        public String category = "";
        public String message = "";

        public LevelEvent() {
            util = AppContext.getInstance();
        }

        public void parse(String pLine, String[] pTmp) {
            kind = 3;
            text = pLine;
            category = pTmp[1];
            // RTP is not listed here, so "RTP" takes the default branch below.
            if (category.equalsIgnoreCase("EVENT")) {
                level = 0;
                message = util.joinFrom(pTmp, 2);
            } else if (category.equalsIgnoreCase("WARNING")) {
                level = 1;
                message = util.joinFrom(pTmp, 2);
            } else if (category.equalsIgnoreCase("ERROR")) {
                level = 2;
                message = util.joinFrom(pTmp, 2);
            } else if (category.equalsIgnoreCase("CRITICAL")) {
                level = 3;
                message = util.joinFrom(pTmp, 2);
            } else {
                // no category given: the whole tail is the message
                level = 0;
                // The field-1 word is not lost, because it starts the message. For example, fields
                // "hello", "world" give category "EVENT", level 0 and a message built from both.
                category = "EVENT";
                message = util.joinFrom(pTmp, 1);
            }
        }
    }
}
