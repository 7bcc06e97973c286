/*
 * Worker thread that answers the cloud file browser's Box requests, addressing folders by numeric
 * ID while keeping a slash path for display. The constructor reads the stored Box token. Then run
 * takes FileActionMessage requests from the shared queue and replies through handleResponse with a
 * list headed by a path, followed by FileCheck entries or one "Error: ..." string. LISTUP moves to
 * the parent folder and stores it in Userdata as the last accessed Box folder.
 */
package cloud;

import cloud.com.box.BoxClient;

import entity.dao.CloudDAO;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import network.net.FileCheck;

import pipeline.Userdata;

import ui.gui.dialogs.CloudFileBrowser;

public class BoxFileUtilThread extends Thread
    {
    private CloudFileBrowser cloudFileBrowser;
    private String token;
    private final BlockingQueue<FileActionMessage> queue;

    public BoxFileUtilThread(CloudFileBrowser cloudFileBrowser, BlockingQueue<FileActionMessage> queue)
    {
        this.cloudFileBrowser = cloudFileBrowser;
        this.queue = queue;
        // With no stored token, or on a lookup failure, token stays null and is passed to
        // BoxClient as null.
        try
        {
            AccessToken actoken = CloudDAO.getToken(CloudStorage.Vendor.BOX);
            if (actoken != null)
            {
                this.token = actoken.accessToken;
                }
            }
        catch (Exception ex)
            {
            }
        }

    @Override
    public void run()
    {
        try
        {
            while (true)
            {
                FileActionMessage fileAction = this.queue.take();
                // The path is only used for display, while fileid carries the Box folder ID that
                // the request acts on.
                String path = fileAction.path.trim();

                if (fileAction.action.equals(FileActionMessage.FileAction.LIST))
                {
                    List<Object> response = new LinkedList<Object>();
                    response.add(path);
                    try
                    {
                        List<FileCheck> files = BoxClient.listFiles(fileAction.fileid, path, token);
                        response.addAll(files);
                        }
                    catch (Exception e)
                    {
                        response.add("Error: " + e.toString());
                        }
                    this.cloudFileBrowser.handleResponse(response);
                    }
                else if (fileAction.action.equals(FileActionMessage.FileAction.LISTUP))
                {
                    List<Object> response = new LinkedList<Object>();
                    // "/" heads the response until the parent path is known, so a failure in
                    // getParentFileID is reported against the root.
                    response.add("/");
                    try
                    {
                        long parentid = BoxClient.getParentFileID(fileAction.fileid, token);
                        // Builds the parent display path while keeping its trailing slash. "/a/b/"
                        // becomes "/a/b" and then "/a/", and "/a/" becomes "/".
                        if (path.endsWith("/"))
                            path = path.substring(0, path.length() - 1);
                        if (path.contains("/"))
                            path = path.substring(0, path.lastIndexOf("/") + 1);
                        response.clear();
                        response.add(path);
                        // The parent's path and ID are saved as the last accessed Box folder
                        // before its contents are fetched.
                        Userdata.getUserdata().setLastAccessedBoxFile(new FileCheck(path, parentid));
                        List<FileCheck> files = BoxClient.listFiles(parentid, path, token);
                        response.addAll(files);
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
                        // For MAKEDIR, fileid is the folder the new one goes into, and that same
                        // folder is listed again afterwards.
                        BoxClient.createFolder(fileAction.fileid, fileAction.newFolderName, token);
                        List<FileCheck> files = BoxClient.listFiles(fileAction.fileid, path, token);
                        response.addAll(files);
                        }
                    catch (Exception e)
                    {
                        e.printStackTrace();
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
    }
