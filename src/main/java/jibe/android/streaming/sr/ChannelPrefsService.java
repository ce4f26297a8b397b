/*
 * Background service that caches per-channel data in shared preferences and in files in the cache
 * directory. A sticky Init event sets the preferences, cache directory and channel id. It then
 * posts sticky channel image and color events built from what was stored earlier. Each ChannelInfo
 * event writes the channel's id, color and image URL to the preferences. If any of them changed,
 * it posts the image and color again, and it always downloads the current program image and posts
 * it. Every helper throws IllegalStateException if it runs before Init, and both handlers run on
 * the bus's background thread.
 */
package jibe.android.streaming.sr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import jibe.android.service.JibeService;
import jibe.sr.api.json.SRChannel;
import jibe.sr.api.json.SRProgram;
import jibe.sr.api.json.SRSchedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelPrefsService extends JibeService {
    private static final String PREF_COLOR = "color";
    private static final String PREF_ID = "id";
    private static final String PREF_IMAGE = "image";
    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelPrefsService.class);

    /**
     * Absent until Init arrives; assertPreferences guards every use.
     */
    private Optional<SharedPreferences> preferences = Optional.absent();
    private Optional<File> cacheDir;
    private Optional<Integer> channelId = Optional.absent();

    public class ChannelColor {
        private final Optional<Integer> channelColor;

        public ChannelColor(Optional<Integer> channelColor) {
            this.channelColor = channelColor;
        }

        public Optional<Integer> getChannelColor() {
            return channelColor;
        }
    }

    public class ChannelImage {
        private final Optional<Uri> channelImage;

        public ChannelImage(Optional<Uri> image) {
            this.channelImage = image;
        }

        public Optional<Uri> getImage() {
            return channelImage;
        }
    }

    public class ProgramImage {
        private final Optional<Uri> image;

        public ProgramImage(Optional<Uri> image) {
            this.image = image;
        }

        public Optional<Uri> getImage() {
            return image;
        }
    }

    /**
     * One preference file per channel, so channel 3 reads and writes "ChannelInfo-3".
     */
    public static SharedPreferences getChannelPreferences(Context ctx, int channelId) {
        return ctx.getSharedPreferences("ChannelInfo-" + channelId, Context.MODE_PRIVATE);
    }

    public static class Init {
        private final SharedPreferences preferences;
        private final File cacheDir;
        private final int channelId;

        public Init(SharedPreferences preferences, File cacheDir, int channelId) {
            this.preferences = preferences;
            this.cacheDir = cacheDir;
            this.channelId = channelId;
        }

        public File getCacheDir() {
            return cacheDir;
        }

        public int getChannelId() {
            return channelId;
        }

        public SharedPreferences getPreferences() {
            return preferences;
        }
    }

    public void onEventAsync(SRInfoService.ChannelInfo channelInfo) {
        LOGGER.debug("onEventAsync: " + channelInfo);

        SRChannel channel = channelInfo.getChannel();

        // The list is built before contains is checked, so all three keys are always written,
        // unlike a short-circuiting or that would stop after the first change.
        boolean updated = Lists.newArrayList(
                commitPref(PREF_ID, channelId),
                commitPref(PREF_COLOR, channel.getColor()),
                commitPref(PREF_IMAGE, channel.getImage())
        ).contains(true);

        if (updated) {
            // Built again from the stored values, so the image is downloaded only if no file for
            // this channel exists yet.
            eventBus.postSticky(new ChannelImage(getChannelImage()));
            eventBus.postSticky(new ChannelColor(getChannelColor()));
        }

        // Not sticky and sent on every refresh; absent when the channel has no program image or
        // the download failed.
        eventBus.post(new ProgramImage(saveProgramImage(channel)));
    }

    public void onEventAsync(Init init) {
        preferences = Optional.fromNullable(init.getPreferences());
        cacheDir = Optional.fromNullable(init.getCacheDir());
        // The int is boxed, so this Optional is always present after Init.
        channelId = Optional.fromNullable(init.getChannelId());

        // Lets subscribers show cached color and image before the first network refresh arrives.
        eventBus.postSticky(new ChannelImage(getChannelImage()));
        eventBus.postSticky(new ChannelColor(getChannelColor()));
    }

    private File assertCacheDir() {
        if (!cacheDir.isPresent()) {
            throw new IllegalStateException("not updated");
        }
        return cacheDir.get();
    }

    private Integer assertChannelId() {
        if (!channelId.isPresent()) {
            throw new IllegalStateException("not updated");
        }
        return channelId.get();
    }

    private SharedPreferences assertPreferences() {
        if (!preferences.isPresent()) {
            throw new IllegalStateException("not updated");
        }
        return preferences.get();
    }

    /**
     * Writes the value and returns true when the key is missing, the stored value is null or it
     * differs; for example, stored "ff0000" against new "ff0000" returns false. An absent input
     * stores null, and a stored null counts as changed every time.
     */
    private boolean commitPref(String key, Optional<?> optionalValue) {
        SharedPreferences prefs = assertPreferences();

        final String value;

        if (optionalValue.isPresent()) {
            value = optionalValue.get().toString();
        } else {
            value = null;
        }

        final boolean changed;
        final String gotValue = prefs.getString(key, null);
        if (!prefs.contains(key) || gotValue == null || !gotValue.equals(value)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit writes synchronously, so later reads in this handler see the new value.
            editor.commit();
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    private Optional<Integer> getChannelColor() {
        Optional<String> color = getPreference(PREF_COLOR);

        if (color.isPresent()) {
            // The stored value has no leading '#', so "ff0000" becomes "#ff0000" before parsing.
            return Optional.of(Color.parseColor("#" + color.get()));
        } else {
            return Optional.absent();
        }
    }

    private Optional<Uri> getChannelImage() {
        File file = getChannelImageFile();

        final Optional<Uri> optionalFile;
        // An existing cached file is used whatever the stored image URL now holds; only a missing
        // file leads to a download.
        if (!file.exists()) {
            Optional<String> prefImage = getPreference(PREF_IMAGE);
            if (!prefImage.isPresent()) {
                optionalFile = Optional.absent();
            } else {
                optionalFile = saveChannelImage(prefImage.get());
            }
        } else {
            optionalFile = Optional.of(Uri.fromFile(file));
        }

        return optionalFile;
    }

    private File getChannelImageFile() {
        // One file per channel, so channel 3 uses channelImage-3.img in the cache directory.
        return new File(assertCacheDir(), "channelImage-" + assertChannelId() + ".img");
    }

    private Optional<String> getPreference(String key) {
        SharedPreferences prefs = assertPreferences();
        if (prefs.contains(key)) {
            String value = prefs.getString(key, null);
            return Optional.fromNullable(value);
        } else {
            return Optional.absent();
        }
    }

    private File getProgramImageFile(int programId) {
        // Named by program id, so each refresh overwrites the file for the same program.
        return new File(assertCacheDir(), "programImage-" + programId + ".img");
    }

    private Optional<Uri> saveChannelImage(String channelImageURL) {
        Optional<Uri> file;
        try {
            File channelImage = getChannelImageFile();
            // Copies the URL's bytes into the cache file; a read or write failure is logged and
            // gives absent.
            Resources.asByteSource(new URL(channelImageURL)).copyTo(Files.asByteSink(channelImage));
            file = Optional.of(Uri.fromFile(channelImage));
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            file = Optional.absent();
        }

        return file;
    }

    /**
     * Walks from the current scheduled episode to its program and then to its image URL; if any
     * step is missing the result is absent and nothing is downloaded.
     */
    private Optional<Uri> saveProgramImage(SRChannel channel) {
        Optional<Uri> file;

        try {
            Optional<SRSchedule> currentScheduledEpisode = channel.getCurrentScheduledEpisode();

            if (!currentScheduledEpisode.isPresent()) {
                file = Optional.absent();
            } else {
                SRSchedule srSchedule = currentScheduledEpisode.get();
                Optional<SRProgram> program = srSchedule.getProgram();

                if (!program.isPresent()) {
                    file = Optional.absent();
                } else {
                    SRProgram srProgram = program.get();
                    Optional<URL> programImageURL = srProgram.getProgramImage();

                    if (!programImageURL.isPresent()) {
                        file = Optional.absent();
                    } else {
                        URL url = programImageURL.get();
                        File programImage = getProgramImageFile(srProgram.getId());
                        Resources.asByteSource(url).copyTo(Files.asByteSink(programImage));
                        file = Optional.of(Uri.fromFile(programImage));
                    }
                }
            }

        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            file = Optional.absent();
        }

        return file;
    }
}
