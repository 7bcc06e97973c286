/*
 * Worker thread that answers a cloud file browser dialog's Amazon S3 requests. The constructor
 * builds an S3 client from the stored Amazon key and secret. Then run takes FileActionMessage
 * requests from the shared blocking queue one at a time and replies through the browser's
 * handleResponse or updateBuckets. A response list starts with the path it describes, followed by
 * FileCheck entries or by one "Error: ..." string. Paths may carry a bucket as "bucket:path", and
 * the static helpers turn such paths into S3 keys that have no leading slash and use "/" as the
 * folder delimiter.
 */
package cloud;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import entity.dao.CloudDAO;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import network.net.FileCheck;

import ui.gui.dialogs.CloudFileBrowser;

public class AmazonFileUtilThread extends Thread
    {
    private CloudFileBrowser cloudFileBrowser;
    private AmazonS3 s3;
    private final BlockingQueue<FileActionMessage> queue;

    public AmazonFileUtilThread(CloudFileBrowser cloudFileBrowser, BlockingQueue<FileActionMessage> queue)
    {
        this.cloudFileBrowser = cloudFileBrowser;
        this.queue = queue;

        // If no Amazon token is stored, reading actoken.accessKey throws and the exception is
        // swallowed here, leaving s3 null. Later S3 calls on it then throw inside run and are
        // reported per request.
        try
        {
            AccessToken actoken = CloudDAO.getToken(CloudStorage.Vendor.AMAZON);
            // The endpoint comes from the setting that cloud.com.amazon.AmazonS3Client reads.
            s3 = cloud.com.amazon.AmazonS3Client.getClient(actoken.accessKey, actoken.accessSecret);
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
            // Requests are handled strictly one after another, and the loop ends only when take is
            // interrupted.
            while (true)
            {
                FileActionMessage fileAction = this.queue.take();
                String path = fileAction.path;

                if (fileAction.action.equals(FileActionMessage.FileAction.LIST))
                {
                    String bucketName = "";
                    // "data:/a/b" gives bucket "data" and path "/a/b". The -1 limit keeps a
                    // trailing empty part, so "data:" gives an empty path, which is the bucket
                    // root.
                    if (path.contains(":"))
                    {
                        String[] parts = path.split(":", -1);
                        bucketName = parts[0];
                        path = parts[1];
                        }

                    List<Object> response = new LinkedList<Object>();
                    // The first element is the bucket-free path that the listing belongs to.
                    response.add(path);
                    List<String> buckets;
                    try
                    {
                        buckets = getBuckets(this.s3);
                        }
                    catch (Exception e)
                    {
                        response.add("Error: " + e.toString());
                        this.cloudFileBrowser.handleResponse(response);
                        continue;
                        }

                    if (buckets.isEmpty())
                    {
                        response.add("Error: no bucket defined");
                        }
                    else
                    {
                        try
                        {
                            // If the path names no bucket, the first bucket S3 returns is listed.
                            if (bucketName.isEmpty())
                                bucketName = buckets.get(0);
                            List<FileCheck> files = listFiles(this.s3, bucketName, path);
                            response.addAll(files);
                            }
                        catch (Exception e)
                        {
                            response.add("Error: " + e.toString());
                            }
                        }
                    this.cloudFileBrowser.handleResponse(response);
                    }
                else if (fileAction.action.equals(FileActionMessage.FileAction.LISTBUCKETS))
                {
                    List<String> buckets;
                    try
                    {
                        buckets = getBuckets(this.s3);
                        }
                    catch (Exception e)
                    {
                        // A failure here is reported to the browser as an empty bucket list, not
                        // as an error string.
                        buckets = new LinkedList<String>();
                        }
                    this.cloudFileBrowser.updateBuckets(buckets);
                    }
                else if (fileAction.action.equals(FileActionMessage.FileAction.MAKEDIR))
                {
                    List<Object> response = new LinkedList<Object>();
                    response.add(path);
                    // Creating a folder needs an explicit bucket, because no default bucket is
                    // chosen here.
                    if (!path.contains(":"))
                    {
                        response.add("Error: missing bucket");
                    }
                    else
                    {
                        try
                        {
                            // Without a limit, split drops a trailing empty part, so a bare
                            // "data:" has no parts[1] and ends as an error response.
                            String[] parts = path.split(":");
                            String bucketName = parts[0];
                            path = parts[1];
                            // The bucket-qualified path at the head is replaced by the bucket-free
                            // one, so the head names the folder that is listed after the creation.
                            response.remove(0);
                            response.add(path);
                            createFolder(this.s3, bucketName, path, fileAction.newFolderName);
                            List<FileCheck> files = listFiles(this.s3, bucketName, path);
                            response.addAll(files);
                            }
                        catch (Exception e)
                        {
                            response.add("Error: " + e.toString());
                            }
                        }
                    this.cloudFileBrowser.handleResponse(response);
                    }
                }
            }
        catch (InterruptedException ex)
        {
            }
        }

    public static List<String> getBuckets(AmazonS3 s3)
    {
        List<String> list = new LinkedList<String>();
        for (Bucket bucket : s3.listBuckets())
        {
            list.add(bucket.getName());
            }
        return list;
        }

    /**
     * Lists one folder level. With "/" as the delimiter, S3 returns objects directly under the
     * prefix as summaries, and deeper keys grouped as common prefixes, which become folder
     * entries.
     */
    public static List<FileCheck> listFiles(AmazonS3 s3, String bucketName, String path) throws Exception
    {
        List<FileCheck> files = new LinkedList<FileCheck>();

        ObjectListing objectListing;
        // The root is listed with no prefix. Otherwise "/a/b" becomes the key prefix "a/b/".
        if (path.isEmpty() || path.equals("/"))
        {
            objectListing = s3.listObjects(new ListObjectsRequest().withBucketName(bucketName).withDelimiter("/"));
            }
        else
        {
            if (!path.endsWith("/"))
                path += "/";
            if (path.startsWith("/"))
                path = path.substring(1);
            objectListing = s3.listObjects(new ListObjectsRequest().withBucketName(bucketName).withPrefix(path).withDelimiter("/"));
            }

        // S3 echoes the request prefix, which is null for the root listing. It is cut from each
        // key to leave the bare name.
        String prefix = objectListing.getPrefix();
        // The display path gets its leading slash back, so an entry's path becomes, for example,
        // "/a/b/" + "file.txt".
        if (!path.startsWith("/"))
            path = "/" + path;

        // A non-root prefix that matches nothing is reported as a missing folder, while an empty
        // root just yields an empty list.
        if (prefix != null && objectListing.getObjectSummaries().isEmpty() && objectListing.getCommonPrefixes().isEmpty())
        {
            throw new Exception(" No such folder");
            }

        for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries())
        {
            String key = objectSummary.getKey();
            if (prefix != null)
                key = key.substring(prefix.length());
            // The folder's own marker object, whose key equals the prefix, leaves an empty name
            // and is skipped.
            if (key.trim().isEmpty())
                continue;
            String filepath = path + key;
            boolean isdir = false;
            FileCheck fc = new FileCheck(true, true, true, filepath, key, path, filepath, true, isdir, false, !isdir, false, objectSummary.getLastModified().getTime(), objectSummary.getSize(),null,0);

            files.add(fc);
            }
        for (String key : objectListing.getCommonPrefixes())
        {
            if (prefix != null)
                key = key.substring(prefix.length());
            // Common prefixes keep the delimiter, so "a/b/sub/" with prefix "a/b/" becomes "sub".
            if (key.endsWith("/"))
                key = key.substring(0, key.length() - 1);
            String filepath = path + key;
            boolean isdir = true;
            // S3 gives folders no date or size, so both are 0.
            FileCheck fc = new FileCheck(true, true, true, filepath, key, path, filepath, true, isdir, false, !isdir, false, 0, 0,null,0);

            files.add(fc);
        }

        return files;
    }

    /**
     * Puts the path and name into the key form that listFiles reads. Path "/a" with name "new"
     * gives key "a/new/", which then shows up as a common prefix when "a/" is listed.
     */
    public static void createFolder(AmazonS3 s3, String bucketName, String path, String folderName) throws Exception
    {
        if (!path.endsWith("/"))
            path = path + "/";
        if (path.startsWith("/"))
            path = path.substring(1);
        if (!folderName.endsWith("/"))
            folderName = folderName + "/";

        // S3 has no real folders; an empty object whose key ends in "/" stands in for one
        s3.putObject(new PutObjectRequest(bucketName, path + folderName, new ByteArrayInputStream(new byte[0]), null));
    }
}
