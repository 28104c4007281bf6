/*
 * Uploads a selection of files and folders through a Session on a background thread, descending
 * into folders recursively. startSend must run first: it stores the inputs, resets the session and
 * starts the worker and alert threads. run walks the items through sendItem, which dispatches to
 * sendFile or sendFolder, while currentPath tracks the folder shown in the info line. At the end,
 * run reports a result code to onResult and disconnects the sink.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public class FileSendJob extends TransferProgress implements Runnable
{
    /**
     * The Session also handed to the superclass constructor; uploads and the final disconnect go
     * through it.
     */
    private final Session sink;
    private FolderPath                 sourceFolder;
    private Object[]                    items;
    private FolderPath                 currentPath;
    
    public FileSendJob(BaseCanvas host, String title, int widthPercent, int heightPercent, Session sink)
    {
        super(host, title, widthPercent, heightPercent, sink);
        this.sink = sink;
    }
    
    public final boolean startSend(FolderPath sourceFolder, Object[] items)
    {
        // Refuses before any thread starts; the inherited session is checked too because it is
        // reset below.
        if (sink == null || session == null || sourceFolder == null || items == null)
            return false;
        
        currentPath = new FolderPath();
        this.sourceFolder = sourceFolder;
        this.items = items;
        
        session.reset();
        new Thread(this).start();
        startAlertThread();
        
        return true;
    }
    
    public void run()
    {
        // A value of -1 means no outcome yet. A loop that finishes without a break, including an
        // empty items array, turns it into 2 below. A stop (isRunning() true or sendItem false)
        // gives 1, and a caught error gives 0.
        int result = -1;
        appendInfo(currentPath.toString());
        getHost().refreshAll(true);
        for (int i = 0; i < items.length; i++)
        {
            if(isRunning())
            {
                result = 1;
                break;
            }
            
            try
            {
                
                if (!this.sendItem(sourceFolder, (FilePath)items[i]))
                {
                    result = 1;
                    break;
                }
            }
            catch (SecurityException e)
            {
                MainMenuScreen.showSecurityError(e);
                result = 0;
                break;
            }
            catch (OutOfMemoryError e)
            {
                MainMenuScreen.showOutOfMemoryError(e, items[i].toString());
                result = 0;
                break;
            }
            catch (Exception e)
            {
                // Other failures, including the wrapped open errors from sendFile, are shown in a
                // text panel with the exception's message after the localized send-error prefix.
                showPanel(new TextPanel(getHost(), MiscUtils.describeException(e),
                        "" + Resources.getInstance().getString("gdbkpts", "send_error") + e.getMessage(), 90, 70, 1,
                        4));
                result = 0;
                break;
            }
        }
        
        if (result == -1)
            result = 2;
        onResult(result);
        
        // The connection is fetched before disconnecting so it is still closed in the finally
        // block if disconnect throws; disconnect failures are swallowed.
        StreamConnector connector = sink.getConnection();
        try
        {
            try
            {
                sink.disconnect();
            }
            catch (Exception e)
            {
            }
            
        }
        finally
        {
            MiscUtils.closeConnection(connector);
        }
    }
    
    private final boolean sendItem(FolderPath parentPath, FilePath item) throws Exception
    {
        if (item.isDirectory())
            return sendFolder(FilePath.resolveFolder(item, parentPath), item);
        else
            return sendFile(parentPath, item);
    }
    
    private final boolean sendFile(FolderPath parentPath, FilePath file) throws Exception
    {
        if (isRunning())
            return false;
        
        final String name = file.toString();
        this.appendStatus(name);
        
        FileConnection con = null;
        InputStream is = null;
        try
        {
            long len = 0L;
            
            try
            {
                con = FileUtil.openChildConnection(FilePath.resolveFolder(file, parentPath), name, true,
                        false);
                len = con.fileSize();
                is = con.openInputStream();
            }
            catch (SecurityException e)
            {
                // Rethrown unchanged so run shows its own security message instead of the generic
                // open error.
                throw e;
            }
            catch (Exception e)
            {
                throw new Exception(Resources.getInstance().getString("gdbkpts", "file_open_error")
                        + e.getMessage());
            }
            
            try
            {
                return sink.upload(is, name, (int) len);
            }
            catch (Exception e)
            {
                // Exceptions and Errors both close the session before propagating, so an
                // OutOfMemoryError reaches run's handler with the session already closed.
                closeSession();
                throw e;
            }
            catch (Error e)
            {
                closeSession();
                throw e;
            }
        }
        finally
        {
            MiscUtils.closeInputStream(is);
            MiscUtils.closeConnection(con);
        }
    }
    
    private final boolean sendFolder(FolderPath parentPath, FilePath folder) throws Exception
    {
        if (isRunning())
            return false;
        // Builds a new FolderPath so the appended folder name goes to that object, not to the
        // caller's parentPath, which sibling items still use.
        parentPath = new FolderPath(parentPath);
        final String name = folder.toString();
        parentPath.appendPath(name);
        
        ItemList list = FileUtil.listFolder(parentPath);
        currentPath.appendPath(name);
        appendInfo(currentPath.toString());
        
        Vector all = list.getAll();
        if (all != null)
        {
            for (int i = 0; i < all.size(); i++)
            {
                if (isRunning())
                    return false;
                if (!sendItem(parentPath, (FilePath)all.elementAt(i)))
                    return false;
            }
        }
        // Reached only when every child was sent. An early false return leaves the name on
        // currentPath, but that false then ends the whole run loop.
        currentPath.removeLast();
        appendInfo(currentPath.toString());
        return true;
    }
}
