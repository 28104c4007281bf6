/*
 * Builds an archive entry from a parsed tar header, passing its name, modification time, block
 * count and real size up and keeping the mode and owner fields.
 */
package unnamed;

import java.util.Date;

/**
 * <p>Extracted entry details.</p>
 */

public final class FileInfo extends ArchiveEntry {

    public final long mode, userId, groupId;
    public final String userName, groupName;

    protected FileInfo(TarHeader header) {
        super(header.name, null, new Date(header.modTime), 0, (int) header.blocks, (int) header.realSize);
        mode = header.mode;
        userId = header.userId;
        groupId = header.groupId;
        userName = header.userName;
        groupName = header.groupName;
    }

}
