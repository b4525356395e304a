// Stand-in for the build server's core (written for this project): an XML file read and written with XStream.
package hudson;

import com.thoughtworks.xstream.XStream;
import hudson.model.Items;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class XmlFile {
    private final XStream xs;
    private final File file;

    public XmlFile(File file) {
        this(Items.XSTREAM, file);
    }

    public XmlFile(XStream xs, File file) {
        this.xs = xs;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.exists();
    }

    public Object read() throws IOException {
        return unmarshal(null);
    }

    /** Fills o from the file (a new object when o is null); XStream calls readResolve. */
    public Object unmarshal(Object o) throws IOException {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return xs.fromXML(r, o);
        } catch (RuntimeException e) {
            throw new IOException("Unable to read " + file, e);
        }
    }

    public void write(Object o) throws IOException {
        File dir = file.getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            w.write("<?xml version='1.0' encoding='UTF-8'?>\n");
            xs.toXML(o, w);
            w.write('\n');
        } catch (RuntimeException e) {
            throw new IOException("Unable to write " + file, e);
        }
    }
}
