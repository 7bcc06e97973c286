/*
 * Worker thread that answers the cloud file browser's Dropbox listing and folder-creation
 * requests. The constructor opens an app-folder session with the application key and, when one is
 * stored, the user's key/secret pair. Then run takes FileActionMessage requests from the shared
 * queue and replies through handleResponse with a list headed by a path, followed by FileCheck
 * entries or one "Error: ..." string. Dropbox paths are used as given, with no bucket or ID
 * handling.
 */
package cloud;

import cloud.com.dropbox.client2.DropboxAPI;
import cloud.com.dropbox.client2.RESTUtility;
import cloud.com.dropbox.client2.exception.DropboxServerException;
import cloud.com.dropbox.client2.session.AccessTokenPair;
import cloud.com.dropbox.client2.session.AppKeyPair;
import cloud.com.dropbox.client2.session.Session;
import cloud.com.dropbox.client2.session.WebAuthSession;

import entity.dao.CloudDAO;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import network.net.FileCheck;

import pipeline.Constants;

import org.apache.http.client.methods.HttpGet;

import ui.gui.dialogs.CloudFileBrowser;

public class DropboxFileUtilThread extends Thread
{
    private CloudFileBrowser cloudFileBrowser;
    private DropboxAPI<?> client;
    private final BlockingQueue<FileActionMessage> queue;

    public DropboxFileUtilThread(CloudFileBrowser cloudFileBrowser, BlockingQueue<FileActionMessage> queue)
    {
        this.cloudFileBrowser = cloudFileBrowser;
        this.queue = queue;

        AppKeyPair appKey;
        appKey = new AppKeyPair(Constants.DROPBOX_APP_KEY, Constants.DROPBOX_APP_SECRET);
        // APP_FOLDER access limits the session to this application's own folder in the user's
        // Dropbox.
        WebAuthSession session = new WebAuthSession(appKey, Session.AccessType.APP_FOLDER);
        try
        {

            AccessToken actoken = CloudDAO.getToken(CloudStorage.Vendor.DROPBOX);
            // With no stored token, the session is built without an access pair, and the thread
            // still starts.
            if (actoken != null)
            {
                AccessTokenPair token = new AccessTokenPair(actoken.accessKey, actoken.accessSecret);
                session.setAccessTokenPair(token);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        session.setRequestTimeout(new HttpGet());
        this.client = new DropboxAPI<>(session);
    }

    @Override
    public void run()
    {
        try
        {
            while (true)
            {
                FileActionMessage fileAction = this.queue.take();
                // For LIST the path is the folder to list, and for MAKEDIR it is the full path of
                // the folder to create.
                String path = fileAction.path;

                if (fileAction.action.equals(FileActionMessage.FileAction.LIST))
                {
                    List<Object> response = new LinkedList<Object>();
                    response.add(path);
                    try
                    {
                        List<FileCheck> files = listFiles(path);
                        response.addAll(files);
                    }
                    catch (DropboxServerException dse)
                    {
                        // A server error reports the error text from the Dropbox response body
                        // instead of the exception string.
                        response.add("Error: " + dse.body.error);
                    }
                    catch (Exception e)
                    {
                        response.add("Error: " + e.toString());
                    }
                    this.cloudFileBrowser.handleResponse(response);
                }
                else if (fileAction.action.equals(FileActionMessage.FileAction.MAKEDIR))
                {
                    List<Object> response = new LinkedList<Object>();
                    response.add(path);
                    try
                    {
                        DropboxAPI.Entry entry = client.createFolder(path);
                        // The head is replaced with the new folder's parent, because that parent
                        // is the folder listed next.
                        response.set(0, entry.parentPath());
                        List<FileCheck> files = listFiles(entry.parentPath());
                        response.addAll(files);
                    }
                    catch (DropboxServerException dse)
                    {
                        response.add("Error: " + dse.body.error);
                    }
                    catch (Exception e)
                    {
                        response.add("Error: " + e.toString());
                    }
                    this.cloudFileBrowser.handleResponse(response);
                }
            }
        }
        catch (InterruptedException ex)
        {
        }
    }

    private List<FileCheck> listFiles(String path) throws Exception
    {
        List<FileCheck> files = new LinkedList<FileCheck>();
        // Fetches the folder's metadata together with its children, and each child becomes a
        // FileCheck holding its path, name, parent, directory flag, time and size.
        DropboxAPI.Entry existingEntry = client.metadata(path, 0, null, true, null);
        for (DropboxAPI.Entry entry : existingEntry.contents)
        {
            // Dropbox gives modification times as text, which is parsed into a Date to get the
            // millisecond timestamp.
            Date modified = RESTUtility.parseDate(entry.modified);

            FileCheck fc = new FileCheck(true, true, true, entry.path, entry.fileName(), entry.parentPath(), entry.path, true, entry.isDir, false, !entry.isDir, false, modified.getTime(), entry.bytes,null,0);
            files.add(fc);
        }

        return files;
    }
}
