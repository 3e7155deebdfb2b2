/*
 * Carries out the app's network and file work behind ConfigAccess: HTTPS posts of multipart forms,
 * HTTPS gets read as text or saved to disk, a network check, and zipping of a folder. Every post
 * goes through postMultipart and every get goes through httpGet. Each call builds its own client
 * with an https scheme on port 443, so no connection state is shared between calls. The public
 * methods catch checked failures and return a value instead of throwing: mostly the default
 * response string, the exception message for logonUser, and null or a server message for
 * downloads. zipFolder walks the folder with addDirectoryToZip and addToZip, which call each other
 * recursively.
 */
package com.Quasalix.Indooroopilly;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;

import quasalix.common.io.Closeables;

public final class NaoCloudClient implements ConfigAccess {
	
	/**
	 * Posts the optional multipart body to postUrl and returns the response body as text, or the
	 * default response string when the response has no entity. Any exception from the request
	 * reaches the caller only after the connection manager has been shut down.
	 */
	private static String postMultipart(String postUrl, MultipartEntity multipartContent) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
		String data = "Nao Cloud Default Response";
        HttpPost post = new HttpPost(postUrl);
        // A null body sends a post with no entity, as generatePdb does.
        if (multipartContent != null)
        	post.setEntity(multipartContent);
        HttpResponse response;
        String responseBody;
        
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
       
        // Only an https scheme on port 443 is registered with this connection manager.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", sf, 443));
        // The post's own params also serve as the client params. The single connection manager is
        // shut down in the finally block, so each call releases its connection.
        SingleClientConnManager mgr = new SingleClientConnManager(post.getParams(), schemeRegistry);
     
        HttpClient client = new DefaultHttpClient(mgr, post.getParams());
        try {
            response = client.execute(post);
            HttpEntity entity = response.getEntity();

            if (entity != null)
                responseBody = EntityUtils.toString(entity);
            else
                responseBody = data;
            data = responseBody;
        } finally {
            client.getConnectionManager().shutdown();
        }

		return data;
	}
	
	/**
	 * Runs a GET on urlS with the same https-only setup as postMultipart and returns the raw
	 * response. It does not shut the connection manager down, because the caller still reads the
	 * entity from the open connection.
	 */
	private static HttpResponse httpGet(String urlS) throws URISyntaxException, ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException {
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", sf, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(null, schemeRegistry);
     
        HttpClient client = new DefaultHttpClient(mgr, null);
        HttpGet get = new HttpGet();
        // A malformed urlS fails here with URISyntaxException before any request is sent.
        get.setURI(new URI(urlS));
		return client.execute(get);
	}
	
	/**
	 * Adds srcFile as the entry named path, or goes through addDirectoryToZip when srcFile is a
	 * directory.
	 */
	private void addToZip(String path, String srcFile, ZipOutputStream zip) throws Exception   
	{
		File folder = new File(srcFile);
		if (folder.isDirectory())
        {
			addDirectoryToZip(path, srcFile, zip);
        }
        else
        {
        	String filePathname = folder.getName();
        	int lastDotPosition = filePathname.lastIndexOf('.');
        	int lastSlashPosition = filePathname.lastIndexOf('/');
        	int lastBackSlashPosition = filePathname.lastIndexOf('\\');
        	String fileType = "";
    		// For "map.ZIP" the dot sits at 3, past both separator positions of -1, so fileType
    		// becomes "ZIP" and the case-insensitive check below drops the file.
    		if (lastDotPosition > Math.max(lastSlashPosition, lastBackSlashPosition))
    			fileType = filePathname.substring(lastDotPosition + 1);	        		
    		// skip zip files, including the archive being written
    		if (fileType.equalsIgnoreCase("zip"))
    			return;
            // Copies in 1024-byte chunks. The entry must be opened with putNextEntry before the
            // first write, and an exception from read or write propagates up to zipFolder.
            byte[] buf = new byte[1024];
            int len;
            FileInputStream in = new FileInputStream(srcFile);
            zip.putNextEntry(new ZipEntry(path));
            while ((len = in.read(buf)) > 0)
            {
            	zip.write(buf, 0, len);
            }
            in.close();
        }
	}

	/**
	 * Visits each name in srcFolder and builds the entry name from path. At the top level path is
	 * empty, so a file x becomes entry "x"; a file y inside folder d becomes "d/y".
	 */
	private void addDirectoryToZip(String path, String srcFolder, ZipOutputStream zip) throws Exception
    {
        File folder = new File(srcFolder);
        // list() gives null when srcFolder is not a readable directory, and the resulting
        // NullPointerException is caught by zipFolder, which returns false.
        for (String fileName : folder.list()){
        	if (path.equals("")) 
        		addToZip(fileName, srcFolder + "/" + fileName, zip);
        	else
        		addToZip(path + "/" + fileName, srcFolder + "/" + fileName, zip);
        }
    }
	
/**
 * Streams the GET response into destinationPath plus ".part" and renames it to destinationPath
 * once every chunk is written, returning "success". An empty body returns null, and any checked
 * failure is printed and returns null.
 */
private String downloadFile(String url, String destinationPath) {
		// The .part name keeps a half-written download from appearing under the final name until
		// the copy ends.
		final File destinationFile = new File(destinationPath+".part");
		String result;
		OutputStream os = null;
		
		try {
			HttpResponse response = httpGet(url);
			InputStream is = response.getEntity().getContent();
			   byte[] buffer = new byte[1024];
			   int len1 = 0;
		   		long size = 0;
			   	while ( (len1 = is.read(buffer)) > 0 ) {
			    	// Only the first chunk is tested. If its text contains one of these phrases,
			    	// the trimmed text becomes the result and nothing is written.
			    	final String fileString = new String(buffer, "UTF-8");
			    	// a status or error message from the server instead of file content
			    	if (size == 0 && (fileString.toLowerCase().contains("html")||fileString.toLowerCase().contains("no pdb")||fileString.toLowerCase().contains("in queue")||fileString.toLowerCase().contains("in progress")||fileString.toLowerCase().contains("failure"))) {
			    		return fileString.trim();
			    	}
			    	// The output file is opened on the first chunk that passes the test, so a
			    	// rejected or empty response never creates the .part file.
			    	if (os == null) {
			    		os = new FileOutputStream(destinationFile);
			    		Log.w(this.getClass().getName(), "writing file " + destinationFile.getAbsolutePath());
			    	} 
			    	
			    	os.write(buffer, 0, len1);
			    	// size counts chunks, not bytes, and only gates the first-chunk test.
			    	size++;
			    }
			    if (os != null) {
			    	os.close();
			    	destinationFile.renameTo(new File(destinationPath));
			    	result = "success";
			   	} else {
			   		result = null;
			   	}
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			result = null;
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			result = null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			result = null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			result = null;
		} catch (CertificateException e) {
			e.printStackTrace();
			result = null;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			result = null;
		} finally {
			// Runs on every path, so a stream left open by a failed read or write gets closed.
			Closeables.closeQuietly(os);
		}
		return result;
	}

	/**
	 * Posts a request with no body to url and returns the server's text, or the default response
	 * string if anything throws.
	 */
	@Override
	public String generatePdb(String url) {
		String data;
		try {
			data = postMultipart(url,null);
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "generatePdb exception: "+ex.getMessage());
			data = "Nao Cloud Default Response";
		}
		return data;
	}

	/**
	 * Saves under the .Quasalix/pdbs folder of AssetCopier.SDCARD_PATH. That folder must already
	 * exist, because downloadFile does not create it; otherwise opening the file fails and null is
	 * returned.
	 */
	@Override
	public String downloadPdb(String name, String url) {
		final String destinationPath = AssetCopier.SDCARD_PATH+".Quasalix/pdbs";
		return downloadFile(url, destinationPath+"/"+name);
	}

	/**
	 * Sends email and password as UTF-8 text parts and returns the server's reply. On failure it
	 * returns the exception message, which may be null, rather than the default string.
	 */
	@Override
	public String logonUser(String url, String email, String password) {
		String data;
		try {
			final StringBody emailPart  = new StringBody(email, "text/plain", Charset.forName( "UTF-8" ));
			final StringBody passwordPart  = new StringBody(password, "text/plain", Charset.forName( "UTF-8" ));

			MultipartEntity multipartContent = new MultipartEntity();
			multipartContent.addPart("email", emailPart);
			multipartContent.addPart("password", passwordPart);
			data = postMultipart(url,multipartContent);
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "Logon User exception: "+ex.getMessage());
			data = ex.getMessage();
		}
		return data;
	}

	/**
	 * Posts five UTF-8 text fields followed by the file part, which is added last. Failures yield
	 * the default response string.
	 */
	@Override
	public String uploadFile(String url, String key, String acl, String policy, String signature, String awsAccessKeyId, String filePath) {
		String data;
		// The contents of filePath are uploaded as the "file" part.
		final File file = new File(filePath);
		try {
			final StringBody keyPart  = new StringBody(key, "text/plain", Charset.forName( "UTF-8" ));
			final StringBody aclPart  = new StringBody(acl, "text/plain", Charset.forName( "UTF-8" ));
			final StringBody policyPart  = new StringBody(policy, "text/plain", Charset.forName( "UTF-8" ));
			final StringBody signaturePart  = new StringBody(signature, "text/plain", Charset.forName( "UTF-8" ));
			final StringBody awsAccessKeyIdPart  = new StringBody(awsAccessKeyId, "text/plain", Charset.forName( "UTF-8" ));

			MultipartEntity multipartContent = new MultipartEntity();
			final FileBody fb = new FileBody(file);
			multipartContent.addPart("key", keyPart);
			multipartContent.addPart("acl", aclPart);
			multipartContent.addPart("policy", policyPart);
			multipartContent.addPart("signature", signaturePart);
			multipartContent.addPart("AWSAccessKeyId", awsAccessKeyIdPart);
			multipartContent.addPart("file", fb);
			data = postMultipart(url,multipartContent);
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "uploadFile exception: "+ex.getMessage());
			data = "Nao Cloud Default Response";
		}
		return data;
	}

	/**
	 * Returns true only when an active network exists, is connected and is not roaming, so a
	 * roaming connection counts as unavailable.
	 */
	@Override
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		boolean result = net != null && net.isConnected();
		if (result)
			result = !net.isRoaming();
		return result;
	}

	/**
	 * Writes srcFolder/pdbName.zip holding everything under srcFolder, with entry names relative
	 * to it. Returns false, after logging, if any step throws.
	 */
	@Override
	public boolean zipFolder(String srcFolder, String pdbName) {
		boolean status = true;
		String zipPath = srcFolder+"/"+pdbName+".zip";
		// The archive is created inside the folder being zipped, so it appears in the listing that
		// addDirectoryToZip walks.
		try (FileOutputStream dest = new FileOutputStream(zipPath);  
            ZipOutputStream out = new ZipOutputStream(dest))
        {  
            addDirectoryToZip("", srcFolder, out);                
            //Complete the ZIP file  
            out.flush();  
            // Calling close here and again through try-with-resources does no harm, because a
            // closed ZipOutputStream ignores a second close.
            out.close();
        }  
        catch(Exception e)  
        {  
        	status = false;
        	e.printStackTrace();  
        	Log.w(this.getClass().getName(), "Zipping Exception :"+e.toString());
        }
		return status;
	}

	/**
	 * Returns the whole GET response body decoded as text, or the default response string on any
	 * checked failure. Unlike downloadFile, it does not test for server status messages.
	 */
	@Override
	public String getText(String url) {
		String data;
		try {
			HttpResponse response = httpGet(url);
			data = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			e.printStackTrace();
			data = "Nao Cloud Default Response";
		} catch (KeyManagementException e) {
			e.printStackTrace();
			data = "Nao Cloud Default Response";
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			data = "Nao Cloud Default Response";
		} catch (KeyStoreException e) {
			e.printStackTrace();
			data = "Nao Cloud Default Response";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			data = "Nao Cloud Default Response";
		} catch (CertificateException e) {
			e.printStackTrace();
			data = "Nao Cloud Default Response";
		} catch (URISyntaxException e) {
			e.printStackTrace();
			data = "Nao Cloud Default Response";
		}
		return data;
	}

	/**
	 * Sends message as a text part named "file" and returns the server's reply, or the default
	 * response string on failure.
	 */
	@Override
	public String notifyUploadFile(String postUrl, String message) {
		String data;
		try {
			final StringBody messagePart  = new StringBody(message, "text/plain", Charset.forName( "UTF-8" ));

			MultipartEntity multipartContent = new MultipartEntity();
			multipartContent.addPart("file", messagePart);
			data = postMultipart(postUrl,multipartContent);
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "notifyUploadFile exception: "+ex.getMessage());
			data = "Nao Cloud Default Response";
		}
		return data;
	}

	/**
	 * Saves into the maps folder under .Quasalix/dbName of AssetCopier.SDCARD_PATH. Like
	 * downloadPdb, it returns "success", a server message, or null.
	 */
	@Override
	public String downloadMap(String dbName, String fileName, String url) {
		final String destinationPath = AssetCopier.SDCARD_PATH+".Quasalix/"+dbName+"/maps";
		return downloadFile(url, destinationPath+"/"+fileName);
	}

	/**
	 * Posts notes and comment under nested deployment_session form names and returns the server's
	 * reply, or the default response string on failure.
	 */
	@Override
	public String uploadFeedback(String postUrl, String notes, String comment) {
		String data;
		try {
			final StringBody notesPart  = new StringBody(notes, "text/plain", Charset.forName( "UTF-8" ));
			final StringBody commentPart  = new StringBody(comment, "text/plain", Charset.forName( "UTF-8" ));

			MultipartEntity multipartContent = new MultipartEntity();
			multipartContent.addPart("deployment_session[feedbacks_note]", notesPart);
			multipartContent.addPart("deployment_session[feedbacks_comment]", commentPart);

			data = postMultipart(postUrl,multipartContent);
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "uploadFeedback exception: "+ex.getMessage());
			data = "Nao Cloud Default Response";
		}
		return data;
	}

}
