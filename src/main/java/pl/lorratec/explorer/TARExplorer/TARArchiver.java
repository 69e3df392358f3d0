/*
 * Hands out TARArchive instances and fixes output file names for the compression chosen through
 * setCompression, which stays NONE if never called. Passwords are ignored, and no path is reported
 * as protected.
 */
package pl.lorratec.explorer.TARExplorer;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.archives.Archive;
import pl.lorratec.explorer.archives.Archiver;

public class TARArchiver extends Archiver {
    public static final int NONE = 0;
    public static final int GZIP = 1;
    public static final int BZIP2 = 2;

    private int compression;

    @Override
    public boolean isPasswordProtected(String path) {
        return false;
    }

    @Override
    public void setCompression(int compr) {
        this.compression = compr;
    }

    @Override
    public Archive getArchive(CBFile file, String password) throws Archive.ArchiveException {
        return new TARArchive(file, compression);
    }

    /**
     * Adds only the missing part of the suffix: with GZIP, docs becomes docs.tar.gz and docs.tar
     * becomes docs.tar.gz. An unknown code returns the name unchanged.
     */
    @Override
    public String trimName(String name) {
        switch (compression) {
            case NONE:
                if(!name.endsWith(".tar"))
                    name+=".tar";

                break;
            case GZIP:
                if(name.endsWith(".tar"))
                    name+=".gz";
                else if(!name.endsWith(".tar.gz"))
                    name+=".tar.gz";

                break;
            case BZIP2:
                if(name.endsWith(".tar"))
                    name+=".bz2";
                else if(!name.endsWith(".tar.bz2"))
                    name+=".tar.bz2";

                break;
        }

        return name;
    }


}
