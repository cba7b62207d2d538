/*
 * Command-line driver: builds an IP-limited search access policy for a fixed region, client id and
 * domain, then validates it against those same three values and prints it. It then opens the batch
 * file and posts it with retries to the document path under the given base URL, printing the
 * reply. With four arguments the uploader is built from the nested Credentials class holding the
 * two keys; with two it is built with no credentials.
 */
import com.a9.cloudsearch.access.util.Effect;
import com.a9.cloudsearch.service.util.CSDataUploader;
import com.a9.cloudsearchv2.service.util.AccessPolicyHelper;
import com.a9.cloudsearchv2.service.util.ArnHelper;
import com.a9.cloudsearchv2.service.util.CSDocServiceConstants;
import com.amazonaws.auth.AWSCredentials;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The library's caller: builds and validates a 2013 access policy for a domain, then uploads a
 * batch of documents to the document service at the given base URL, signed when keys are given.
 */
public class UploadExample {

  public static void main(String[] args) throws Exception {
    // Only two forms are accepted: base URL and batch file, or those plus the access and secret
    // keys. Anything else exits with status 2 before logging is set up.
    if (args.length != 2 && args.length != 4) {
      System.err.println("usage: UploadExample <base-url> <batch.json|batch.xml> [<access-key> <secret-key>]");
      System.exit(2);
    }
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.INFO);

    String region = "us-east-1";
    String clientId = "123456789012";
    String domain = "movies";
    String policy = AccessPolicyHelper.buildAccessPolicy(AccessPolicyHelper.Service.search,
        ArnHelper.getArn(region, clientId, domain), Arrays.asList("192.0.2.0/24", "198.51.100.7"), Effect.Allow);
    // A document that does not fit these values throws out of main before anything is uploaded.
    AccessPolicyHelper.validate(policy, region, clientId, domain);
    System.out.println("Access policy: " + policy);

    CSDataUploader uploader = args.length == 4
        ? new CSDataUploader(new Credentials(args[2], args[3])) : new CSDataUploader();
    // The format comes from the file name alone and the check is case-sensitive: "batch.xml" is
    // sent as xml, while "batch.XML" or a name with no extension is sent as json.
    String format = args[1].endsWith(".xml") ? "xml" : "json";
    // try-with-resources closes the file stream whether the send returns or throws.
    try (InputStream batch = new FileInputStream(args[1])) {
      String reply = uploader.sendWithRetry(args[0] + CSDocServiceConstants.URL_PATH, batch, format, 3, 10,
          "UploadExample");
      System.out.println("Service reply: " + reply);
    }
  }

  /**
   * Hands the two command-line keys to the uploader through the AWSCredentials interface.
   */
  static class Credentials implements AWSCredentials {
    private final String accessKey;
    private final String secretKey;

    Credentials(String accessKey, String secretKey) {
      this.accessKey = accessKey;
      this.secretKey = secretKey;
    }

    public String getAWSAccessKeyId() {
      return accessKey;
    }

    public String getAWSSecretKey() {
      return secretKey;
    }
  }
}
