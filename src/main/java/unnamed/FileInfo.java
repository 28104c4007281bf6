package unnamed;

import java.util.Date;

/**
 * <p>Extracted entry details.</p>
 */

public final class FileInfo extends ArchiveEntry {

    public final long size, packedSize, checksum;
    public final String userName, extension;

    protected FileInfo(TarHeader header) {
        super(header.name, null, new Date(header.modTime), 0, (int) header.blocks, (int) header.realSize);
        size = header.mode;
        packedSize = header.userId;
        checksum = header.groupId;
        userName = header.userName;
        extension = header.groupName;
    }

}
