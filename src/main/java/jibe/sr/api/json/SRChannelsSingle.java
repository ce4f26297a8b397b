/*
 * Gson target for a single-channel response, which wraps the channel under one key.
 */
package jibe.sr.api.json;

/**
 * {"channel": ...}
 */
public class SRChannelsSingle {
    private SRChannel channel;

    public SRChannel getChannel() {
        return channel;
    }
}
