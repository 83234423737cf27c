/*
 * Holds the record of one compilation (a hash, predicate IDs, a stamp and a flag) and stores it as
 * pretty-printed JSON or reads it back. fromJSONFile returns null when the file is absent, so
 * callers can tell a file that was never written from a read failure. writeJSONFile creates
 * missing parent directories before writing. Equality and hashing cover only hash, stamp and
 * compileBin, so two records that differ only in predicate IDs compare equal.
 */
package at.evtavel.zok_compiler.zokrates;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public class ZokratesCompilationInfo {

    private String hash;
    private String[] predicateIDs;
    private String stamp;
    private boolean compileBin;

    /**
     * No-argument constructor that Jackson needs to instantiate the class in readValue.
     */
    public ZokratesCompilationInfo() {
    }

    public ZokratesCompilationInfo(String hash, List<String> predicateIDs, String stamp,
                                   boolean compileBin) {
        this.hash = hash;
        // Copies the list into an array; a null list throws NullPointerException.
        this.predicateIDs = predicateIDs.toArray(new String[0]);
        this.stamp = stamp;
        this.compileBin = compileBin;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String[] getPredicateIDs() {
        return predicateIDs;
    }

    public void setPredicateIDs(String[] predicateIDs) {
        this.predicateIDs = predicateIDs;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public boolean isCompileBin() {
        return compileBin;
    }

    public void setCompileBin(boolean compileBin) {
        this.compileBin = compileBin;
    }

    public static ZokratesCompilationInfo fromJSONFile(Path filePath)
            throws IOException {
        // A missing file yields null rather than an exception, while malformed JSON still throws
        // from readValue.
        if (!filePath.toFile().exists()) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(filePath.toFile(), ZokratesCompilationInfo.class);
    }

    public void writeJSONFile(Path filePath)
            throws IOException {
        ObjectWriter writer = new ObjectMapper().writer().withDefaultPrettyPrinter();
        String jsonString = writer.writeValueAsString(this);

        // Creates any missing parent directories so that writing to a fresh path does not fail.
        if (!Files.exists(filePath.getParent())) {
            Files.createDirectories(filePath.getParent());
        }

        // With default options, Files.write creates the file or truncates an existing one before
        // writing.
        Files.write(filePath, jsonString.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ZokratesCompilationInfo that = (ZokratesCompilationInfo) o;
        // predicateIDs is not compared here and is also left out of hashCode, which keeps equals
        // and hashCode consistent.
        return compileBin == that.compileBin &&
                Objects.equals(hash, that.hash) &&
                Objects.equals(stamp, that.stamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hash, stamp, compileBin);
    }
}
