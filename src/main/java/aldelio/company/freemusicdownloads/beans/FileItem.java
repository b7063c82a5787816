/*
 * Holds the name, path and size of one file; it is Serializable so that a FileItem[] can ride in
 * an Intent extra, as MainActivity.playSongFromList sends it.
 */
package aldelio.company.freemusicdownloads.beans;

import java.io.Serializable;

/**
 * A downloaded file. It travels to MusicService in an Intent extra.
 */
public class FileItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String path;
    private long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
