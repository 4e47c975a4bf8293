/*
 * Runs a tile through the whole decryption path against a local JWKS endpoint that publishes one
 * RSA public key. A data key is wrapped in a JWS payload signed with the matching private key. The
 * STANAG 4778 parser turns that payload into key info for the metadata, and DCSDecrypter then
 * splits and decrypts a tile built by encryptTile. A second JWS with the same header and payload,
 * signed by a key the server does not publish, must make the parser throw JOSEException. The
 * server is stopped in a finally block, so its port is freed even when an assertion fails.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.OctetSequenceKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.sun.net.httpserver.HttpServer;

import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.nato.stanag4778.STANAG4778JWSParser;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTMetadata;

class DCSDecrypterTest {

    @BeforeAll
    static void setUpLogger() {
        LoggerFactory.IMPL = new Log4JLogger();
    }

    /**
     * A tile as a DCS serves it: 16 IV bytes, then the AES-CBC cipher text of the image.
     */
    private static byte[] encryptTile(OctetSequenceKey key, byte[] image) throws Exception {
        // AES-CBC needs a 16-byte IV; a fresh random one is drawn for each tile and written ahead
        // of the cipher text, so a reader must split those bytes off first.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key.toSecretKey("AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        tile.write(iv);
        tile.write(cipher.doFinal(image));
        return tile.toByteArray();
    }

    @Test
    void signedKeyInfoVerifiedAgainstPublishedKeysDecryptsTile() throws Exception {
        RSAKey signingKey = new RSAKeyGenerator(2048).keyID("signer").generate();
        // Port 0 lets the system pick a free port, and only the public half of the signing key is
        // served, so the parser can verify but never sign.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jwks", exchange -> {
            byte[] bytes = new JWKSet(signingKey.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            // The jku is built from the port actually bound, because that port is only known after
            // create.
            URI jku = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/jwks");
            OctetSequenceKey dataKey = new OctetSequenceKeyGenerator(256).keyID("dek-1").generate();
            // The header carries the signer's key id and the jku so the parser can fetch the key
            // set and pick the key; the payload carries the data key's id and its value as a
            // Base64URL string.
            JWSObject keyInfo = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("signer").jwkURL(jku).build(),
                    new Payload(new JSONObject().put("kid", "dek-1").put("k", dataKey.getKeyValue().toString()).toString()));
            keyInfo.sign(new RSASSASigner(signingKey));

            byte[] image = "PNG image bytes".getBytes(StandardCharsets.UTF_8);
            JWTMetadata metadata = new JWTMetadata();
            metadata.setKeyInfo(STANAG4778JWSParser.getDecryptedKey(keyInfo.serialize(), new DCSRequest("token")));
            DCSImage decrypted = DCSDecrypter.decryptImage(metadata,
                    DCSDecrypter.getEncryptedImage(new ByteArrayInputStream(encryptTile(dataKey, image)), 16));
            assertArrayEquals(image, decrypted.getDecryptedImage());

            // Key info signed by a key the server does not publish is rejected.
            JWSObject forged = new JWSObject(keyInfo.getHeader(), keyInfo.getPayload());
            forged.sign(new RSASSASigner(new RSAKeyGenerator(2048).generate()));
            assertThrows(JOSEException.class,
                    () -> STANAG4778JWSParser.getDecryptedKey(forged.serialize(), new DCSRequest("token")));
        } finally {
            server.stop(0);
        }
    }
}
