package app.config;

/**
 * A channel of the unit, as the engine lists it: its name, whether it is virtual, its ids (the
 * JSON array text handed to the engine), the destination details and the IFB SIP account.
 */
public class ChannelConfig {

    public enum State {
        UNKNOWN,
        OFFLINE,
        BUSY,
        READY
    }

    public enum VirtualType {
        REGULAR(0),
        VIRTUAL(1);

        public final int value;

        VirtualType(int value) {
            this.value = value;
        }
    }

    private final String name;
    private final VirtualType virtualType;
    private final String ids;
    private final String destinationDetails;
    private final String sipAccount;
    private State state = State.UNKNOWN;
    private boolean selected;

    /** From the engine's channel list; type "virtual" marks a virtual channel. */
    public ChannelConfig(String name, String type, String ids, String destinationDetails, String sipAccount) {
        this(name, "virtual".equalsIgnoreCase(type) ? 1 : 0, ids, destinationDetails, sipAccount);
    }

    /** From a stored row, whose virtual column holds VirtualType.value. */
    public ChannelConfig(String name, int virtual, String ids, String destinationDetails, String sipAccount) {
        this.name = name;
        this.virtualType = virtual == VirtualType.VIRTUAL.value ? VirtualType.VIRTUAL : VirtualType.REGULAR;
        this.ids = ids;
        this.destinationDetails = destinationDetails;
        this.sipAccount = sipAccount;
    }

    public String getName() {
        return name;
    }

    public VirtualType getVirtualType() {
        return virtualType;
    }

    public String getIds() {
        return ids;
    }

    /** The channel's ids as the engine takes them (setChannelIds). */
    public String getChannelId() {
        return ids;
    }

    public String getDestinationDetails() {
        return destinationDetails;
    }

    public String getSipAccount() {
        return sipAccount;
    }

    /** The IFB account that is called when a live session starts on this channel. */
    public String getIfbUrl() {
        return sipAccount;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return name;
    }
}
