/*
 * A program as Gson parses it; only the id and the image URL are read from the JSON.
 */
package jibe.sr.api.json;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;

import java.net.URL;

public class SRProgram {
    private int id;
    /**
     * The JSON key is all lowercase. setProgramImage can replace or clear this value after
     * parsing.
     */
    @SerializedName("programimage")
    private URL programImage;

    public int getId() {
        return id;
    }

    public Optional<URL> getProgramImage() {
        return Optional.fromNullable(programImage);
    }

    public void setProgramImage(Optional<URL> programImage) {
        this.programImage = programImage.orNull();
    }

    @Override
    public String toString() {
        return "SRProgram{id=" + id + ", programImage=" + programImage + '}';
    }
}
