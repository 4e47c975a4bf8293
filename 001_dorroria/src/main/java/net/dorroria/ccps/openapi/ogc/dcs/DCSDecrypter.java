/*
 * Decrypts protected content: GeoJSON features sent as JWE wrapping a signed JWS, and encrypted
 * raster tiles. The feature paths look up the content key by key ID, fetch it once from a key
 * service or a JWK set, cache it in a static map and pick a decrypter by key type. The tile path
 * first obtains the client's own RSA key pair, then verifies the tile's signed metadata, gets the
 * AES key, splits the IV from the data and decrypts with AES-CBC. The key pair comes from a static
 * field, then a stored copy, or else is generated and registered. All state is static and shared
 * by every caller.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.dorroria.ccps.geopackage.dcs.GeoPackageTileData;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileFeature;
import net.dorroria.ccps.geopackage.vectortiles.GeoJSONObject;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.nato.stanag4778.STANAG4778JWSParser;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.openapi.OpenAPIException;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.EncryptedImage;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTMetadata;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTObject;
import net.dorroria.ccps.openapi.openid.AuthenticationManager;
import net.dorroria.ccps.openapi.v3.ServerObject;

import org.json.JSONObject;

public class DCSDecrypter {
    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Keys by key ID, shared by both getKey overloads. Entries are only added, never removed, and
     * failed lookups are not stored, so they are tried again on the next call.
     */
    private static final Map<String, com.nimbusds.jose.jwk.JWK> cachedKeys = new HashMap<>();
    /**
     * The client's RSA key pair once getEncryptedKey has loaded or created it. Later calls return
     * this field without consulting the stored copy again.
     */
    private static EncryptedKey encryptedKey;
    /**
     * Key service base, used when a JWE header has no "kurl" and when registering a newly
     * generated public key.
     */
    private static final String DEFAULT_SERVER = "https://ogc.secure-dimensions.com/kms";

    /**
     * Decrypts each JWT object into one feature. Objects that fail to parse or decrypt are logged
     * and skipped, so the result can be shorter than the input; a null list gives an empty result.
     */
    public static List<GeoPackageVectorTileFeature> getFeatures(String layerName, List<JWTObject> objects, SRS srs) {
        List<GeoPackageVectorTileFeature> features = new ArrayList<>();
        if(objects != null) {
            for (JWTObject object : objects) {
                try {
                    JWEObject jwe = JWEObject.parse(object.getData());
                    JWSObject content = decryptJWE(jwe);
                    if(content != null) {
                        // The inner JWS payload text becomes a single feature of layerName in the
                        // given SRS.
                        features.add(GeoJSONObject.getFeature(true, layerName, content.getPayload().toString(), srs));
                    }
                } catch (ParseException | JOSEException e) {
                    LOG.error(DCSDecrypter.class, "Unable to determine encrypted key.");
                }
            }
        }
        return features;
    }

    /**
     * Resolves the key URL, fetches the key through the cache with the current access token, then
     * decrypts and parses the plaintext as a compact JWS. For example, key ID "k1" with no "kurl"
     * gives DEFAULT_SERVER followed by "/keys/k1".
     */
    private static JWSObject decryptJWE(JWEObject jwe) throws ParseException, JOSEException {
        Object kurl = jwe.getHeader().toJSONObject().get("kurl");
        String keyId = jwe.getHeader().getKeyID();
        String keyUrl = DEFAULT_SERVER + "/keys/" + keyId;

        //Use the key URL defined in the JWE if one is added.
        if(kurl != null)
            keyUrl = kurl.toString();

        // A new DCSRequest holding only the bearer token from AuthenticationManager is built on
        // every call, even when the key is already cached.
        com.nimbusds.jose.jwk.JWK key = getKey(keyId, keyUrl, new DCSRequest(AuthenticationManager.getInstance().getToken().getAccessToken()));
        JWEDecrypter decrypter = getDecrypter(key);
        // decrypt works on jwe in place; afterwards its payload holds the inner compact JWS text.
        jwe.decrypt(decrypter);
        return JWSObject.parse(jwe.getPayload().toString());
    }

    /**
     * With no private key, the metadata is taken as a plain compact JWS. Otherwise it is first
     * decrypted as a JWE with RSA, and its payload is parsed as a JWS.
     */
    public static JWSObject getDataDescription(String encryptedMetadata, RSAPrivateKey key) throws ParseException, JOSEException {
        if(key == null){
            return JWSObject.parse(encryptedMetadata);
        }
        JWEObject jwe = JWEObject.parse(encryptedMetadata);
        JWEDecrypter decrypter = new RSADecrypter(key);
        jwe.decrypt(decrypter);
        return JWSObject.parse(jwe.getPayload().toString());
    }


    /**
     * Symmetric (oct) keys get a direct decrypter and RSA keys get an RSA decrypter; any other key
     * type yields null.
     */
    private static JWEDecrypter getDecrypter(com.nimbusds.jose.jwk.JWK key) throws JOSEException {
        KeyType keyType = key.getKeyType();
        if(KeyType.OCT.equals(keyType)) {
            OctetSequenceKey sequenceKey = key.toOctetSequenceKey();
            return new DirectDecrypter(sequenceKey);
        } else if(KeyType.RSA.equals(keyType)) {
            return new RSADecrypter(key.toRSAKey());
        } else {
            return null;
        }
    }

    /**
     * Checks the cache first. On a miss it asks KMSAPI for the key at keyUrl and caches a non-null
     * answer. The cache is keyed by keyId alone, so a later request for the same ID with another
     * URL gets the first cached key.
     */
    private static com.nimbusds.jose.jwk.JWK getKey(String keyId, String keyUrl, DCSRequest dcsRequest) {
        if(!cachedKeys.containsKey(keyId)) {
            com.nimbusds.jose.jwk.JWK key = KMSAPI.getKey(keyUrl, dcsRequest);
            if(key != null){
                cachedKeys.put(keyId, key);
            }
        }
        return cachedKeys.get(keyId);
    }


    /**
     * Uses the same cache as the private overload, but a miss loads the whole JWK set from url and
     * keeps only the entry with a matching ID. A set without that ID returns null and caches
     * nothing, and errors while loading propagate to the caller.
     */
    public static com.nimbusds.jose.jwk.JWK getKey(String keyId, URL url) throws IOException, ParseException {
        if(!cachedKeys.containsKey(keyId)) {
            JWKSet keySet = JWKSet.load(url);
            com.nimbusds.jose.jwk.JWK key = keySet.getKeyByKeyId(keyId);
            if(key != null){
                cachedKeys.put(keyId, key);
            }
        }
        return cachedKeys.get(keyId);
    }

    /**
     * Sources are tried in order: the static field, EncryptedKeyDAO, then a newly generated key.
     * Whichever succeeds is kept in the static field.
     */
    public static EncryptedKey getEncryptedKey(DCSRequest request) throws OpenAPIException, JOSEException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
        if(encryptedKey != null)
            return encryptedKey;

        //EncryptedKey is not cached so we check the EncryptedKeyDAO
        encryptedKey = EncryptedKeyDAO.getEncryptedKey();
        // With no stored key, a new 2048-bit RSA pair is generated for encryption, identified by a
        // random UUID.
        if(encryptedKey == null) {
            //No key present so we will create it and store it
            RSAKey jwk = new RSAKeyGenerator(2048)
                    .keyUse(KeyUse.ENCRYPTION)
                    .keyID(UUID.randomUUID().toString()).generate();
            KMSAPI api = new KMSAPI();
            api.setSelectedServer(new ServerObject(DEFAULT_SERVER));
            // The public half is registered with the key service before anything is stored
            // locally. If registration throws, the static field stays null and nothing is
            // inserted, so the next call tries again.
            api.registerPublicKey(jwk.toPublicJWK().toJSONString(), jwk.toPublicJWK().getKeyID(), request);
            // Java encodes RSA public keys as X.509 and private keys as PKCS#8, which is exactly
            // what the else branch decodes when the key is read back.
            encryptedKey = new EncryptedKey(null, jwk.toPublicJWK().getKeyID(), jwk.toRSAPublicKey().getEncoded(), jwk.toRSAPrivateKey().getEncoded());
            encryptedKey.setRsaPublicKey(jwk.toRSAPublicKey());
            encryptedKey.setRsaPrivateKey(jwk.toRSAPrivateKey());
            EncryptedKeyDAO.insertKey(encryptedKey);
        } else {
            // A stored key holds only encoded bytes, so both halves are rebuilt here before use.
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(encryptedKey.getPrivateKey());
            encryptedKey.setRsaPrivateKey((RSAPrivateKey) factory.generatePrivate(privKeySpec));
            encryptedKey.setRsaPublicKey((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encryptedKey.getPublicKey())));
        }
        return encryptedKey;
    }

    /**
     * Decrypts one encrypted tile into a bitmap. Any exception along the way is logged and turns
     * into null.
     */
    public static Bitmap getImage(GeoPackageTileData tileData, DCSRequest request, Key cachedKey) {
        try{
            EncryptedKey encryptedKey = getEncryptedKey(request);
            // The client key ID is set on the request before the request is used below to obtain
            // the content key.
            request.setKeyId(encryptedKey.getKeyId());
            RSAPrivateKey privateKey = encryptedKey.getRsaPrivateKey();
            JWTMetadata metadata;
            // When the tile carries DCS info, its signature is checked against the JWK set named
            // in its header. Only then is the metadata read, using the client's private key.
            if(tileData.getDcsInfo() != null) {
                JWSObject dcsInfo = JWSObject.parse(tileData.getDcsInfo());
                if(!verifyJWSWithKurl(dcsInfo)) {
                    throw new JOSEException("DCS info signature could not be verified.");
                }
                metadata  = STANAG4778JWSParser.getMetadata(new JSONObject(dcsInfo.getPayload().toString()), privateKey);
            } else {
                //If there is no DCS info then there is no key info yet
                metadata = new JWTMetadata();
            }
            // A key passed in by the caller skips the request; otherwise STANAG4778JWSParser
            // decrypts the tile's key info with the request.
            Key decryptionKey = cachedKey;
            if(decryptionKey == null) {
                decryptionKey = STANAG4778JWSParser.getDecryptedKey(tileData.getKeyInfo(),request);
            }
            metadata.setKeyInfo(decryptionKey);

            // A tile is a 16-byte IV followed by ciphertext; for example, a 1040-byte tile splits
            // into 16 IV bytes and 1024 data bytes.
            EncryptedImage encryptedImage = getEncryptedImage(new ByteArrayInputStream(tileData.getTileBytes()), 16);
            DCSImage decryptedImage = decryptImage(metadata, encryptedImage);
            return GraphicsFactory.decodeBytes(decryptedImage.getDecryptedImage());
        } catch(Exception e){
            LOG.error(DCSDecrypter.class,"Unable to decrypt image.", e);
            return null;
        }
    }

    /**
     * Loads the JWK set from the header's JWK URL on every call, with no caching. It selects the
     * key by the header's key ID and checks an RSA signature, so the header must carry both values
     * and the key must be RSA.
     */
    public static boolean verifyJWSWithKurl(JWSObject jws) throws JOSEException, MalformedURLException, IOException, ParseException {
        JWKSet keySet = JWKSet.load(jws.getHeader().getJWKURL().toURL());
        com.nimbusds.jose.jwk.JWK key = keySet.getKeyByKeyId(jws.getHeader().getKeyID());
        RSASSAVerifier verifier = new RSASSAVerifier(key.toRSAKey().toRSAPublicKey());
        return jws.verify(verifier);
    }

    /**
     * Splits the stream into a leading IV of ivBytes and treats the rest as ciphertext, sizing
     * both from available(), the unread byte count of a ByteArrayInputStream. For example, 48
     * bytes with ivBytes 16 give a 16-byte IV and 32 data bytes. Fewer bytes than ivBytes give a
     * negative array size and throw NegativeArraySizeException.
     */
    public static EncryptedImage getEncryptedImage(ByteArrayInputStream byteStream, int ivBytes) throws IOException {
        int total = byteStream.available();
        int dataBytes = total - ivBytes;
        byte[] image = new byte[dataBytes];
        byte[] iv = new byte[ivBytes];
        byteStream.read(iv);
        byteStream.read(image);
        return new EncryptedImage(iv, image);
    }

    /**
     * Decrypts with AES in CBC mode using PKCS#5 padding, keyed from the metadata's key info. With
     * no key info the result is null.
     */
    public static DCSImage decryptImage(JWTMetadata metadata, EncryptedImage encryptedImage) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, ParseException, NoSuchAlgorithmException, NoSuchPaddingException {
        if(metadata.getKeyInfo() != null && metadata.getKeyInfo() != null) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] result = null;
            // When getK is non-null, the AES key is parsed from the getJWK text; otherwise it
            // comes from getJwkKey. Both branches use the same IV and ciphertext.
            if(metadata.getKeyInfo().getK() != null) {
                SecretKey key = com.nimbusds.jose.jwk.JWK.parse(metadata.getKeyInfo().getJWK()).toOctetSequenceKey().toSecretKey("AES");
                IvParameterSpec ivParam = new IvParameterSpec(encryptedImage.getIv());
                cipher.init(Cipher.DECRYPT_MODE, key, ivParam);
                // doFinal removes the padding. A wrong key or IV usually shows up as
                // BadPaddingException, which propagates to the caller.
                result = cipher.doFinal(encryptedImage.getEncryptedData());
            } else {
                SecretKey key = metadata.getKeyInfo().getJwkKey().toOctetSequenceKey().toSecretKey("AES");
                IvParameterSpec ivParam = new IvParameterSpec(encryptedImage.getIv());
                cipher.init(Cipher.DECRYPT_MODE, key, ivParam);
                result = cipher.doFinal(encryptedImage.getEncryptedData());
            }
            return new DCSImage(metadata,result);
        } else {
            return null;
        }
    }

    /**
     * Decrypts one stored feature the same way as the list overload, through decryptJWE and the
     * cached key lookup. Parse or decryption failures print a stack trace and give an empty list.
     */
    public static List<DisplayableFeature> getFeatures(String layerName, SRS srs, GeoPackageDCSFeature feature, DCSRequest request, RSAPrivateKey key, Map<Integer, CacheableKey> keyMap) {
        List<DisplayableFeature> features = new ArrayList<>();
        long start = System.currentTimeMillis();
        try {
            JWEObject jweFeature = JWEObject.parse(new String(feature.getData()));
            JWSObject decryptedFeatures = decryptJWE(jweFeature);
            if (decryptedFeatures != null) {
                features.add(GeoJSONObject.getFeature(true, layerName, decryptedFeatures.getPayload().toString(), srs));
            }
        } catch (ParseException | JOSEException e) {
            e.printStackTrace();
        }
        return features;
    }
}
