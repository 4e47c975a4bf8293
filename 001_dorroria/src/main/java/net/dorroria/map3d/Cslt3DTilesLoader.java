/*
 * Mirrors a 3D Tiles tileset to local disk: fetches the tileset JSON over HTTP, or rereads a saved
 * copy, gathers every tile's content url from the root's tree and queues one download task per url
 * on a shared three-thread pool. Content urls ending in .json are treated as nested tilesets and
 * handled by the same routine, so tasks fan out as deeper tilesets are found. Local paths mirror
 * remote ones relative to the tileset's directory, and existing files are not fetched again, so a
 * rerun resumes. Each request carries a fixed referer header, and a query string on the tileset
 * url is copied onto derived urls.
 */
package net.dorroria.map3d;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClients;

public class Cslt3DTilesLoader {
	/**
	 * Shared by every populateTileset call, including those running inside pool tasks, so at most
	 * three downloads run at once.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(3);

	public static void main(String[] args) throws Exception {
		File outputDir = new File("/opt/3dtiles/marseille");
		outputDir.mkdirs();

		String tilesetUrl = "https://tiles-cdn.example/Marseille_Cesium/root.json";

		populateTileset(tilesetUrl, new File(outputDir, "tileset.json"));
	}

	private static void populateTileset(String url, File file) throws Exception {
		JsonValue tilesetJson;

		// An existing local copy is parsed instead of fetched.
		if(!file.exists()) {
			file.getParentFile().mkdirs();
			tilesetJson = getTileset(url);

			//Save file
			FileOutputStream out = new FileOutputStream(file);
			out.write(tilesetJson.toJson(JsonWriter.OutputType.json).getBytes("UTF-8"));
			out.flush();
			out.close();
		} else
			tilesetJson = new JsonReader().parse(new FileHandle(file));

		JsonValue root = tilesetJson.get("root");

		// Drops duplicate urls while keeping the order first seen.
		Set<String> uniqueUrls = new LinkedHashSet<String>();
		populateUrls(root, uniqueUrls);

		List<String> tileUrls = new LinkedList<String>(uniqueUrls);
		// Tasks are queued in random order rather than tree order.
		Collections.shuffle(tileUrls);

		String trimmedUrl = url;

		if(trimmedUrl.contains("?"))
			trimmedUrl = trimmedUrl.substring(0, trimmedUrl.indexOf('?'));

		// Example: "a/b/root.json?k=v" becomes "a/b", the prefix removed from download urls to get
		// local paths.
		trimmedUrl = trimmedUrl.substring(0, trimmedUrl.lastIndexOf('/'));

		final String base = trimmedUrl;

		for(final String tileUrl : tileUrls) {
			threadPool.submit(new Runnable() {

				@Override
				public void run() {
					try {
						String downloadUrl = generateUrl(tileUrl, url);
						// Example: base + "/t/1.b3dm?k=v" becomes "/t/1.b3dm?k=v", and the query
						// is stripped next to leave "/t/1.b3dm" under the tileset's folder.
						String f = downloadUrl.replace(base, "");

						if(f.contains("?"))
							f = f.substring(0, f.indexOf('?'));

						File newFile = new File(file.getParentFile(), f);

						// Nested tilesets recurse from within this pool thread, submitting their
						// own tasks to the same pool.
						if(tileUrl.endsWith(".json"))
							populateTileset(downloadUrl, newFile);
						else {
							if(!newFile.exists())
								downloadTile(downloadUrl, newFile);
						}
					} catch(Exception e) {
						// A failure ends only this task; other queued downloads go on.
						e.printStackTrace();
					}
				}
				
			});
		}
	}

	private static JsonValue getTileset(String url) throws Exception {
		// A new client per call, closed after the response body is parsed.
		CloseableHttpClient client = HttpClients.custom().setRedirectStrategy(new DefaultRedirectStrategy()).build();
		HttpGet get = new HttpGet(url);

		get.addHeader("referer", "https://tiles-cdn.example/Marseille_Cesium/App/index.html");

		CloseableHttpResponse resp = client.execute(get);

		// The body is parsed before the response is closed, since closing ends the content stream.
		JsonValue json = new JsonReader().parse(resp.getEntity().getContent());

		resp.close();
		client.close();

		return json;
	}

	/**
	 * Preorder walk; every node needs a content object with a url, and children are followed only
	 * when present as an array.
	 */
	private static void populateUrls(JsonValue node, Set<String> tileUrls) throws Exception {
		JsonValue content = node.get("content");
		String url = content.getString("url");
		tileUrls.add(url);

		JsonValue children = node.get("children");

		if(children != null && children.isArray()) {
			for(JsonValue child : children) {
				populateUrls(child, tileUrls);
			}
		}
	}

	/**
	 * Example: tileset "a/b/root.json?k=v" and content "t/1.b3dm" give "a/b/t/1.b3dm?k=v". An
	 * absolute content url gets the query only when it starts with the same base.
	 */
	private static String generateUrl(String contentUrl, String tilesetUrl) {
		String queryString = null;

		if(tilesetUrl.contains("?")) {
			queryString = tilesetUrl.substring(tilesetUrl.indexOf('?'));
			tilesetUrl = tilesetUrl.substring(0, tilesetUrl.indexOf('?'));
		}

		String base = tilesetUrl.substring(0, tilesetUrl.lastIndexOf('/'));

		if(contentUrl.matches("https?://.*")) {
			String newUrl = contentUrl;

			if(queryString != null && newUrl.startsWith(base))
				newUrl += queryString;

			return newUrl;
		} else {
			String newUrl = base + "/" + contentUrl;

			if(queryString != null)
				newUrl += queryString;

			return newUrl;
		}
	}

	/**
	 * Creates parent folders, then streams the response body to the file in 102400-byte chunks.
	 */
	private static void downloadTile(String url, File file) throws Exception {
		file.getParentFile().mkdirs();

		CloseableHttpClient client = HttpClients.custom().setRedirectStrategy(new DefaultRedirectStrategy()).build();
		HttpGet get = new HttpGet(url);

		get.addHeader("referer", "https://tiles-cdn.example/Marseille_Cesium/App/index.html");

		CloseableHttpResponse resp = client.execute(get);

		InputStream in = resp.getEntity().getContent();
		FileOutputStream out = new FileOutputStream(file);

		byte[] buf = new byte[1024 * 100];
		int read;

		while((read = in.read(buf)) != -1)
			out.write(buf, 0, read);

		out.flush();
		out.close();
		in.close();
		resp.close();
		client.close();
	}
}
