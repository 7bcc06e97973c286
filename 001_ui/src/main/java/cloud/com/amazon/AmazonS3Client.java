package cloud.com.amazon;

import cloud.AccessToken;
import cloud.CloudStorage;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;

import entity.dao.CloudDAO;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * The project's S3 calls, through the AWS SDK. The endpoint is the setting {@value #ENDPOINT_PROPERTY}
 * (a system property, e.g. http://127.0.0.1:9000 for a local stand-in); without it the SDK's
 * default endpoint for the region {@value #REGION_PROPERTY} (default us-east-1) is used.
 */
public class AmazonS3Client {

	/** The setting that holds the S3 endpoint URL. */
	public static final String ENDPOINT_PROPERTY = "pipeline.s3.endpoint";
	/** The setting that holds the S3 region. */
	public static final String REGION_PROPERTY = "pipeline.s3.region";

	/** Whether an S3 account is linked in this client. */
	public static boolean isLinked = false;

	/** A client for the key pair at the configured endpoint. */
	public static AmazonS3 getClient(String key, String secret) {
		String region = System.getProperty(REGION_PROPERTY, "us-east-1");
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
			.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(key, secret)));
		String endpoint = System.getProperty(ENDPOINT_PROPERTY);
		if (endpoint != null && !endpoint.trim().isEmpty())
			builder.withEndpointConfiguration(new EndpointConfiguration(endpoint.trim(), region)).withPathStyleAccessEnabled(true);
		else
			builder.withRegion(region);
		return builder.build();
	}

	/** Copies the object at key in the bucket into the local file. */
	public static void download(AccessToken token, String bucket, String key, File file) {
		AmazonS3 s3 = getClient(token.accessKey, token.accessSecret);
		try {
			s3.getObject(new GetObjectRequest(bucket, key), file);
		} finally {
			s3.shutdown();
		}
	}

	/** Copies the local file to key in the bucket. */
	public static void upload(AccessToken token, File file, String bucket, String key) {
		AmazonS3 s3 = getClient(token.accessKey, token.accessSecret);
		try {
			s3.putObject(bucket, key, file);
		} finally {
			s3.shutdown();
		}
	}

	/** Whether the key pair is accepted (its buckets can be listed). */
	public static boolean verifyToken(String key, String secret) {
		if (key == null || secret == null || key.isEmpty() || secret.isEmpty())
			return false;
		try {
			getClient(key, secret).listBuckets();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The references ("amazon:bucket:key") that name no object reachable with the stored key pair;
	 * all of them when no pair is stored.
	 */
	public static List<String> getInvalidFiles(List<String> vendorPaths) {
		List<String> invalid = new LinkedList<String>();
		if (vendorPaths.isEmpty())
			return invalid;
		AmazonS3 s3 = null;
		try {
			AccessToken token = CloudDAO.getToken(CloudStorage.Vendor.AMAZON);
			if (token != null)
				s3 = getClient(token.accessKey, token.accessSecret);
		} catch (Exception ex) {
			s3 = null;
		}
		for (String vendorPath : vendorPaths) {
			try {
				String[] parts = vendorPath.split(":", 3);
				String key = parts[2].startsWith("/") ? parts[2].substring(1) : parts[2];
				if (s3 == null || !s3.doesObjectExist(parts[1], key))
					invalid.add(vendorPath);
			} catch (Exception ex) {
				invalid.add(vendorPath);
			}
		}
		return invalid;
	}
}
