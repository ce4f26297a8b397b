/*
 * Gson target for a single-program response; a missing program key comes back as absent rather
 * than null.
 */
package jibe.sr.api.json;

import com.google.common.base.Optional;

/**
 * {"program": ...}
 */
public class SRProgramsSingle {
    private SRProgram program;

    public Optional<SRProgram> getProgram() {
        return Optional.fromNullable(program);
    }
}
