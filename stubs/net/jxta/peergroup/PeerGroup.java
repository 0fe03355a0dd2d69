// Stand-in for JXTA (its network cannot start on this Java): a group of the peers on this machine, whose advertisements are files in one shared folder.
package net.jxta.peergroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class PeerGroup {
    private final File folder;

    public PeerGroup(File folder) {
        this.folder = folder;
    }

    /**
     * Publishes the text as the advertisement kind/name, readable by the group's peers until it
     * is removed or this JVM ends.
     */
    public File publish(String kind, String name, String text) throws IOException {
        File dir = new File(folder, kind);
        dir.mkdirs();
        File file = new File(dir, name);
        File tmp = File.createTempFile(name, ".tmp", dir);
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        file.deleteOnExit();
        return file;
    }

    /** The advertisement kind/name, null if none is published. */
    public String find(String kind, String name) {
        try {
            return new String(Files.readAllBytes(new File(new File(folder, kind), name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** All advertisements of the kind. */
    public List<String> findAll(String kind) {
        List<String> found = new ArrayList<String>();
        String[] names = new File(folder, kind).list();
        if (names != null) {
            for (String name : names) {
                String text = name.endsWith(".tmp") ? null : find(kind, name);
                if (text != null) found.add(text);
            }
        }
        return found;
    }
}
