package channel;

import app.config.ChannelConfig;

import com.lu.smartHD.sdk.service.LiveUSdkService;
import com.lu.smartHD.sdk.service.SmartManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The unit's channels as the engine lists them, and the selected one. A list update is made with
 * clear, add ... and then commit, or restore to go back to the list before the update.
 */
public class ChannelManager {

    /** Stands for "no channel": its name is empty. */
    private static final ChannelConfig NONE = new ChannelConfig("", 0, "[]", "", "");

    private final SmartManager owner;
    private Set<ChannelConfig> channels = new LinkedHashSet<>();
    private Set<ChannelConfig> previous = channels;
    private ChannelConfig selected = NONE;
    private ChannelConfig previousSelected = NONE;

    public ChannelManager(LiveUSdkService service, SmartManager owner) {
        this.owner = owner;
    }

    private ChannelConfig find(String name) {
        for (ChannelConfig channel : channels) {
            if (channel.getName().equals(name)) {
                return channel;
            }
        }
        return null;
    }

    /** Selects the channel of that name; an unknown name selects no channel. */
    public synchronized void select(String name) {
        ChannelConfig channel = find(name);
        selected = channel != null ? channel : NONE;
    }

    public synchronized ChannelConfig getSelected() {
        return selected;
    }

    /** Marks a channel ready or not, and shows it. */
    public synchronized void setActive(String name, boolean active) {
        ChannelConfig channel = find(name);
        if (channel != null) {
            channel.setState(active ? ChannelConfig.State.READY : ChannelConfig.State.OFFLINE);
            owner.getHandler().onChannelStatusUpdated(channel);
        }
    }

    public synchronized void clear() {
        previous = channels;
        channels = new LinkedHashSet<>();
        previousSelected = selected;
        selected = NONE;
    }

    public synchronized void add(ChannelConfig channel) {
        channels.add(channel);
    }

    public synchronized void commit() {
        previous = channels;
        previousSelected = NONE;
    }

    public synchronized void restore() {
        channels = previous;
        select(selected != NONE ? selected.getName() : previousSelected.getName());
    }

    public synchronized Set getChannels() {
        return new LinkedHashSet<>(channels);
    }

    /** What is stored in the channel database. */
    public synchronized Set getChannelData() {
        return getChannels();
    }

    public synchronized int getCount() {
        return channels.size();
    }

    public synchronized boolean isVirtual() {
        return selected.getVirtualType() == ChannelConfig.VirtualType.VIRTUAL;
    }

    public synchronized void setChannel(ChannelConfig channel) {
        select(channel.getName());
    }

    /** Puts the given channel in place of the listed one of the same name. */
    public synchronized void setOverride(ChannelConfig channel) {
        ChannelConfig listed = find(channel.getName());
        if (listed != null && listed != channel) {
            channels.remove(listed);
            channels.add(channel);
            if (selected == listed) {
                selected = channel;
            }
        }
    }

    public synchronized void release() {
        clear();
        previous = channels;
    }
}
