/*
 * Turns a JWS-wrapped response into a STANAGJWTObject: parse keeps the signed header and hands the
 * JSON payload to getPayload, which builds a JWTPayload and walks its "objects" array through
 * getObjects, getObject and getMetadata. Each object's metadata is read from fixed JSON member
 * names. A data description that is not a JSON object is treated as signed, encrypted content: it
 * is decrypted with the caller's RSA private key and checked against a key fetched from the JWK
 * URL in its header. getDecryptedKey separately verifies a key-info JWS and resolves its key
 * through KMSAPI, and most helpers return null for null input instead of throwing.
 */
package net.dorroria.ccps.nato.stanag4778;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.nato.stanag4774.ConfidentialityInformation;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.ogc.dcs.DCSDecrypter;
import net.dorroria.ccps.openapi.ogc.dcs.DCSRequest;
import net.dorroria.ccps.openapi.ogc.dcs.DataDescription;
import net.dorroria.ccps.openapi.ogc.dcs.DataInformation;
import net.dorroria.ccps.openapi.ogc.dcs.DataProducer;
import net.dorroria.ccps.openapi.ogc.dcs.KMSAPI;
import net.dorroria.ccps.openapi.ogc.dcs.Key;
import net.dorroria.ccps.openapi.ogc.dcs.TileInformation;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTMetadata;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTObject;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTPayload;

import org.json.JSONArray;
import org.json.JSONObject;

public class STANAG4778JWSParser {
	private static final Logger LOG = LoggerFactory.getLogger();
	/**
	 * JSON member names that the helpers look up; changing one changes which input members are
	 * read.
	 */
	private static final String METADATA_KEY = "metadata";
	private static final String DATA_KEY = "data";
	private static final String ORIG_CONF_LABEL_KEY = "originator_confidentiality_label";
	private static final String CONF_INFO_KEY = "confidentiality_information";
	private static final String POLICY_IDENT_KEY = "policy_identifier";
	private static final String DATA_PRODUCER_KEY = "data_producer";
	private static final String DATA_DESCRIPTION_KEY = "data_description";
	private static final String DATA_INFORMATION_KEY = "data_information";
	private static final String TILE_INFORMATION_KEY = "tile_information";

	/**
	 * Returns null when the content cannot be parsed as a JWS; getPayload passes no private key,
	 * so objects reached this way go to setDataDescription with a null key.
	 */
	public static STANAGJWTObject parse(String content) {
		try {
			JWSObject jws = JWSObject.parse(content);
			if (jws == null) {
				return null;
			}

			STANAGJWTObject stanagJWT = new STANAGJWTObject();
			stanagJWT.setHeader(jws.getHeader());
			stanagJWT.setPayload(getPayload(jws.getPayload()));

			JWEObject jweObject;
			// Only objects with a non-null data string are visited, and nothing parsed here is
			// stored back, so the returned object keeps each data value as its original string.
			for (JWTObject object : stanagJWT.getPayload().getObjects()) {
				if (object.getData() != null) {

					JWSObject.parse(object.getData());

					// A JOSEException is caught per object, so one failing object does not stop
					// the loop, but a ParseException from either parse call escapes to the outer
					// catch and makes the whole method return null.
					try {
						jweObject = JWEObject.parse(object.getData());
						jweObject.decrypt(null);
					} catch (JOSEException e) {
						e.printStackTrace();
					}
				}
			}

			return stanagJWT;
		} catch (ParseException e) {
			LOG.error(STANAG4778JWSParser.class, "Unable to parse the JWS content.", e);
		}

		return null;
	}

	/**
	 * The payload is turned back into text and read as a JSON object; missing "type" or
	 * "timestamp" give null, missing counts give 0, and missing "links" or "objects" arrays give
	 * null lists.
	 */
	private static JWTPayload getPayload(Payload payload) {

		if (payload != null) {
			// A payload that is not JSON object text throws an unchecked JSONException, which the
			// ParseException catch in parse does not handle.
			JSONObject jsonPayload = new JSONObject(payload.toString());

			if (jsonPayload != null) {
				JWTPayload jwtPayload = new JWTPayload();
				jwtPayload.setType(jsonPayload.optString("type", null));
				jwtPayload.setTimestamp(jsonPayload.optString("timestamp", null));
				jwtPayload.setNumMatched(jsonPayload.optInt("numberMatched", 0));
				jwtPayload.setNumReturned(jsonPayload.optInt("numberReturned", 0));
				jwtPayload.setLinks(getLinks(jsonPayload.optJSONArray("links")));
				jwtPayload.setObjects(getObjects(jsonPayload.optJSONArray("objects"), null));
				return jwtPayload;
			}
		}
		return null;
	}

	/**
	 * Unlike the array overload, this reads a raw response string and uses getJSONArray, which
	 * throws JSONException when "objects" is missing or is not an array.
	 */
	public static List<JWTObject> getObjects(String dcsResponse, RSAPrivateKey key) {
		JSONObject dcsObject = new JSONObject(dcsResponse);
		JSONArray jsonArray = dcsObject.getJSONArray("objects");
		if (jsonArray != null) {
			List<JWTObject> objects = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				// Elements are mapped in order, so list index matches array index; an element that
				// is not a JSON object throws.
				objects.add(getObject(jsonArray.getJSONObject(i), key));
			}
			return objects;
		}

		return null;
	}

	private static List<JWTObject> getObjects(JSONArray jsonArray, RSAPrivateKey key) {
		if (jsonArray != null) {
			List<JWTObject> objects = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				objects.add(getObject(jsonArray.getJSONObject(i), key));
			}
			return objects;
		}

		return null;
	}

	/**
	 * The data member is kept as a raw string; metadata is null when the object has no "metadata"
	 * member.
	 */
	private static JWTObject getObject(JSONObject jsonObject, RSAPrivateKey key) {
		if (jsonObject != null) {
			JWTObject object = new JWTObject();
			object.setMetadata(getMetadata(jsonObject.optJSONObject(METADATA_KEY), key));
			object.setData(jsonObject.optString(DATA_KEY, null));
			return object;
		}
		return null;
	}

	/**
	 * Verifies the JWS first and reads its payload only after the check passes, throwing
	 * JOSEException otherwise; the key is fetched from the KMS only when the payload names a kurl,
	 * else the Key is returned as parsed.
	 */
	public static Key getDecryptedKey(String jwsJSON, DCSRequest dcsRequest)
		throws MalformedURLException, IOException, ParseException, JOSEException {

		JWSObject jws = JWSObject.parse(jwsJSON);
		if (!DCSDecrypter.verifyJWSWithKurl(jws)) {
			throw new JOSEException("Key info signature could not be verified.");
		}

		Key decryptKey = new Key(jws.getPayload().toString());
		if (decryptKey.getKurl() != null) {
			JWK key = KMSAPI.getKey(decryptKey.getKurl(), dcsRequest);
			decryptKey.setJwkKey(key);
		}
		return decryptKey;
	}

	/**
	 * Each section is optional, but has() followed by getJSONObject throws if a member exists and
	 * is not a JSON object.
	 */
	public static JWTMetadata getMetadata(JSONObject metaObject, RSAPrivateKey key) {

		if (metaObject != null) {
			JWTMetadata metadata = new JWTMetadata();
			JSONObject originatorLabel = metaObject.optJSONObject(ORIG_CONF_LABEL_KEY);
			if (originatorLabel != null) {
				// If the label has no confidentiality_information member, this sets null.
				metadata.setConfidentialityInformation(getConfidentianlityInfo(originatorLabel.optJSONObject(CONF_INFO_KEY)));
			}

			if (metaObject.has(DATA_PRODUCER_KEY)) {
				metadata.setProducer(new DataProducer(metaObject.getJSONObject(DATA_PRODUCER_KEY)));
			}

			if (metaObject.has(DATA_INFORMATION_KEY)) {
				metadata.setDataInformation(new DataInformation(metaObject.getJSONObject(DATA_INFORMATION_KEY)));
			}

			if (metaObject.has(TILE_INFORMATION_KEY)) {
				metadata.setTileInformation(new TileInformation(metaObject.getJSONObject(TILE_INFORMATION_KEY)));
			}

			//Decrypts the data description when it is not plain JSON.
			//It stays unset if that fails.
			setDataDescription(metaObject, metadata, key);

			// Read with literal names; an absent member yields null.
			metadata.setCreationDate(metaObject.optString("CreationDateTime", null));
			metadata.setEncryptedKeyInfo(getKeyInfo(metaObject.optJSONObject("encKeyInfo")));
			metadata.setKeyInfo(getKeyInfo(metaObject.optJSONObject("keyInfo")));
			return metadata;
		}
		return null;
	}

	/**
	 * A JSON object description is used as is; any other value is decrypted, then accepted only if
	 * its header carries a JWK URL and its signature checks out against the RSA key named by the
	 * header's key ID at that URL.
	 */
	public static void setDataDescription(JSONObject metaObject, JWTMetadata metadata, RSAPrivateKey key) {
		if (metaObject.has(DATA_DESCRIPTION_KEY)) {
			Object description = metaObject.get(DATA_DESCRIPTION_KEY);
			if (description instanceof JSONObject) {
				metadata.setDataDescription(
						new DataDescription(metaObject
								.getJSONObject(DATA_DESCRIPTION_KEY)
						));
			} else {
				// Covers strings and any other non-object value, which toString turns into the
				// text handed to the decrypter.
				String encryptedMetadata = description.toString();
				try {
					JWSObject jws = DCSDecrypter.getDataDescription(encryptedMetadata, key);
					if (jws.getHeader().getJWKURL() == null) {
						LOG.error(STANAG4778JWSParser.class, "Unable to verify data description: no JWK URL.");
						return;
					}
					// A fetched key that is not RSA makes this step throw, which the catch below
					// turns into a logged failure.
					JWK jwsKey = DCSDecrypter.getKey(jws.getHeader().getKeyID(), jws.getHeader().getJWKURL().toURL());
					RSASSAVerifier verifier = new RSASSAVerifier(jwsKey.toRSAKey().toRSAPublicKey());
					if (!jws.verify(verifier)) {
						LOG.error(STANAG4778JWSParser.class, "Data description signature verification failed.");
						return;
					}
					metadata.setDataDescription(
							new DataDescription(jws.getPayload().toString()
							)
					);
				} catch (Exception e) {
					LOG.error(STANAG4778JWSParser.class, "Unable to decrypt data description.");
				}
			}
		}
	}

	private static Key getKeyInfo(JSONObject keyInfo) {
		if (keyInfo != null) {
			return new Key(keyInfo);
		}
		return null;
	}

	public static ConfidentialityInformation getConfidentianlityInfo(JSONObject infoObject) {
		if (infoObject != null) {
			ConfidentialityInformation info = new ConfidentialityInformation();
			// Missing classification or policy_identifier members become null.
			info.setClassification(infoObject.optString("classification", null));
			info.setPolicyIdentifier(infoObject.optString(POLICY_IDENT_KEY, null));
			return info;
		}
		return null;
	}

	private static List<Link> getLinks(JSONArray jsonArray) {
		if (jsonArray != null) {
			List<Link> links = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject linkObj = jsonArray.getJSONObject(i);
				// Each array element must be a JSON object or getJSONObject throws.
				links.add(new Link(linkObj));
			}
			return links;
		}
		return null;
	}
}
