/*
 * Moves files between local disk and the linked cloud accounts. A cloud reference is a
 * "vendor:..." string whose first part names the vendor. download and upload split the reference,
 * look up the account's token through getLinkedToken, and hand off to the Amazon, Box or Dropbox
 * client. The nested Vendor enum gives each service a display name and a simple name, and
 * getInvalidFiles sorts a batch of references by vendor so that each client checks its own.
 */
package cloud;

import cloud.com.amazon.AmazonS3Client;
import cloud.com.box.BoxClient;
import cloud.com.dropbox.DropboxClient;

import entity.dao.CloudDAO;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import pipeline.Constants;

public class CloudStorage
    {

    /**
     * Each constant overrides both toString, the display name, and toSimpleString, the upper-case
     * name that fromSimipleString matches.
     */
    public enum Vendor
        {
            AMAZON
                {
                @Override
                public String toString()
                {
                    return "Amazon S3";
                }

                @Override
                public String toSimpleString()
                {
                    return "AMAZON";
                }
            },
            BOX
                {
                @Override
                public String toString()
                {
                    return "Box";
                }

                @Override
                public String toSimpleString()
                {
                    return "BOX";
                }
            },
            DROPBOX
                {
                @Override
                public String toString()
                {
                    return "Dropbox";
                }

                @Override
                public String toSimpleString()
                {
                    return "DROPBOX";
                }
            },
            NDAR
                {
                @Override
                public String toString()
                {
                    return "NDAR";
                }

                @Override
                public String toSimpleString()
                {
                    return "NDAR";
                }
            };

        /**
         * NDAR is not included in this list.
         */
        public static List<Vendor> getCloudVendors()
        {
            List<Vendor> vendors = new LinkedList<Vendor>();
            vendors.add(AMAZON);
            vendors.add(BOX);
            vendors.add(DROPBOX);
            return vendors;
            }

        @Override
        public String toString()
        {
            return "";
            }

        public String toSimpleString()
        {
            return "";
            }

        /**
         * The match ignores case, and any other string, such as "dropbox", "ndar" or an unknown
         * name, gives DROPBOX. A null argument throws.
         */
        public static Vendor fromSimipleString(String s)
        {
            Vendor v = DROPBOX;
            if (s.equalsIgnoreCase(AMAZON.toSimpleString()))
                v = AMAZON;
            else if (s.equalsIgnoreCase(BOX.toSimpleString()))
                v = BOX;
            return v;
            }
    }

    /**
     * Copies the cloud file of a reference ("dropbox:path", "amazon:bucket:key", "box:path:id")
     * into the local file, through the user's linked account.
     */
    public static void download(String username, String vendorPath, File file) throws Exception
    {
        // The limit of 3 keeps colons inside the last part. "amazon:bucket:dir/a:b" gives bucket
        // "bucket" and key "dir/a:b", and leading slashes are removed from the key.
        String[] parts = vendorPath.split(":", 3);
        AccessToken token = getLinkedToken(username, parts[0]);
        if (token.vendor == Vendor.AMAZON)
            AmazonS3Client.download(token, parts[1], parts[2].replaceAll("^/+", ""), file);
        else if (token.vendor == Vendor.BOX)
            BoxClient.download(token, Long.parseLong(parts[2]), file);
        else
            DropboxClient.download(token, parts[1], file);
        }

    /**
     * Copies the local file, under its name, into the cloud folder of a reference, through the
     * user's linked account.
     */
    public static void upload(String username, File file, String vendorPath) throws Exception
    {
        String[] parts = vendorPath.split(":", 3);
        AccessToken token = getLinkedToken(username, parts[0]);
        if (token.vendor == Vendor.AMAZON)
            AmazonS3Client.upload(token, file, parts[1], (parts[2] + "/" + file.getName()).replaceAll("/+", "/").replaceAll("^/", ""));
        else if (token.vendor == Vendor.BOX)
            BoxClient.upload(token, file, Long.parseLong(parts[2]));
        else
            DropboxClient.upload(token, file, parts[1] + "/" + file.getName());
        }

    /**
     * Throws instead of returning null, so both callers can use the token without a check.
     */
    private static AccessToken getLinkedToken(String username, String vendorString) throws Exception
    {
        Vendor vendor = Vendor.fromSimipleString(vendorString);
        // a server keeps each user's accounts; a client, the accounts linked in it
        AccessToken token = Constants.isServer() ? CloudDAO.getToken(username, vendor) : CloudDAO.getToken(vendor);
        if (token == null)
            throw new Exception(vendor + " is not linked for user " + username + ".");
        return token;
        }

    public static List<String> getInvalidFiles(List<String> vendorPathList)
    {
        List<String> results = new LinkedList<String>();
        List<String> dropboxlist = new LinkedList<String>();
        List<String> s3list = new LinkedList<String>();
        List<String> boxlist = new LinkedList<String>();

        for (String vendorPath : vendorPathList)
        {
            // A reference without a colon cannot name a vendor, so it is marked invalid at once.
            if (!vendorPath.contains(":"))
            {
                results.add(vendorPath);
                continue;
            }
            try
            {
                // the parts are read only to check the path format; a malformed path throws
                String[] parts = vendorPath.split(":");
                String vendorString = parts[0].toLowerCase();
                if (vendorString.equals("dropbox"))
                {
                    String path = parts[1];
                    dropboxlist.add(vendorPath);
                    }
                else if (vendorString.equals("amazon"))
                {
                    // An Amazon reference needs both a bucket and a key part, and a missing part
                    // throws.
                    String bucket = parts[1];
                    String path = parts[2];
                    s3list.add(vendorPath);
                    }
                else if (vendorString.equals("box"))
                {
                    // A Box reference needs a numeric ID as its third part, and a missing part or
                    // a non-number throws.
                    long fileID = Long.parseLong(parts[2]);
                    boxlist.add(vendorPath);
                    }
                else
                    results.add(vendorPath);
                }
            catch (Exception e)
            {
                // References that fail the format check are marked invalid and are never passed to
                // a client.
                results.add(vendorPath);
                }
            }

        // The result lists format failures first, followed by the invalid entries that each
        // vendor's client returns for its own batch.
        results.addAll(DropboxClient.getInvalidFiles(dropboxlist));
        results.addAll(AmazonS3Client.getInvalidFiles(s3list));
        results.addAll(BoxClient.getInvalidFiles(boxlist));

        return results;
        }

}
