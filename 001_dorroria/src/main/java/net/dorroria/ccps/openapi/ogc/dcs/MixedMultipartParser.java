/*
 * Fetches a multipart HTTP response from a DCS, parses it with mime4j and turns it into a
 * MultipartResponse holding metadata and a decrypted image. The constructors do all the parsing:
 * decodeBinaryContent takes the first part as JSON metadata, read through STANAG4778JWSParser
 * along with the wrapped data key, and the second part as an encrypted image with a 16-byte IV.
 * When both parts are present, DCSDecrypter produces the image. The static script entry points
 * fetch a URL and may load the RSA private key that createAndPublishPublicKey stored as
 * "privateKey" in external storage. On failure they log or print the error and return null.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.nato.stanag4778.STANAG4778JWSParser;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.EncryptedImage;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTMetadata;
import net.dorroria.ccps.openapi.openid.AuthenticationManager;
import net.dorroria.ccps.openapi.v3.ServerObject;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EnvironmentFactory;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.MessageBuilder;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.json.JSONObject;

/**
 * The constructor fills response and image. Both stay null if the body is not multipart, if
 * parsing throws, or if either expected part is missing.
 */
public class MixedMultipartParser implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();
    private InputStream stream;
    private DCSImage image;
    /**
     * Default JSON key for the wrapped data-encryption key. getJWTMetadata uses "DEKInfo" instead
     * when that key is present.
     */
    private static final String DEK_INFO_KEY = "dek_info";
    private MultipartResponse response;
    /**
     * Chooses the result form: true wraps the raw bytes in an Image and also writes them to a
     * file, false decodes them into a Bitmap.
     */
    private boolean saveAsImage = true;

    /**
     * Round-trips a JWE: it makes a 2048-bit RSA pair and an AES content key sized by
     * cekBitLength() (256 bits for A128CBC_HS256, whose key holds a MAC half and an encryption
     * half). It encrypts with RSA-OAEP-256 using that key, then decrypts once with the RSA private
     * key and once directly with the content key.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException, JOSEException, ParseException {

        JWEAlgorithm alg = JWEAlgorithm.RSA_OAEP_256;
        EncryptionMethod enc = EncryptionMethod.A128CBC_HS256;

        KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
        rsaGen.initialize(2048);
        KeyPair rsaKeyPair = rsaGen.generateKeyPair();
        RSAPublicKey rsaPublicKey = (RSAPublicKey)rsaKeyPair.getPublic();
        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)rsaKeyPair.getPrivate();

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(enc.cekBitLength());
        SecretKey cek = keyGenerator.generateKey();

        JWEObject jwe = new JWEObject(new JWEHeader(alg, enc), new Payload("Hello, world!"));
        jwe.encrypt(new RSAEncrypter(rsaPublicKey, cek));
        String jweString = jwe.serialize();
        jwe = JWEObject.parse(jweString);

        String serialized = "eyJjdHkiOiJKV1QiLCJlbmMiOiJBMjU2R0NNIiwiYWxnIjoiUlNBLU9BRVAtMjU2In0.Psx0lztJ-Ma2XTnPCugvx3hPLQgultqhmzrQZBvZ2ijs0lb9FxlHM7V3La1H_-6ath88LQte28mcI-UyO1ZsKTGxCnxQLlV_BM2wZk2_cuzh8zEX7YiRHGEg1ola_Oh_tfqgy2tkdfwkwo-OYRybDVOj0FZjhnv__oD0I8pr2W5klg55rkXdDl4qks3NU8MO20ryZ9zHvMac6OIdTUuLa4pfbro-AE95QZU-gEG9Yv3jDjdwru0I5AQ3RLyzpSSpJcjThFx1LyqY8dZQOmN9w4lgD3lXn-vWAugjBkqM0KoB5EWlMAnwhfdBT5SpezplennPaRP4aX-o0vVmsFgLmw.Hz4X6QVl3Yg-aqVF.KYlMja67Q7ViU9wZWQWim4HSvK2GNtwIgPCsdJbxDdBM1IWTkbgpVXzBqT90VQCtN1_YaLyKHMnUyqGxMij2-Lf8saOAg2EM4WNa8kKb_zKsXWiVp8uCBEeWM_0KLa92GZ7p0BU7g-cBTyfEfPszFNfvyW_k2boKOq657I-fh3qblKgLdzyWKka16_Mn2hMcPrHWY3RqJ91mApi8xaMm1Eqnw-_9JzYEwEDeiFRYn6ijPGR5gt0o7MvE6J6Y_zcKjgFEstkTRls7jAmb1F_1RnM8GwkFsLWC8mZ_y8UDycCr8eKpWOBC-xo2X6QQdMWVINFazt_V_IAknX6F3qRlPKO1iXhKoGFq3jrCLxqusDQ_h0keK5HbB4boVqDxKnaq5GmAoK9SBYwyN6nQ02PPm08-MR8t2kvGS_aAxPLvOImmhjg-VZdIOnxjMq5NXzUC0FD0Fg9srC8SEtGjvPCvb4blby7muYwjJ5pYkvIR8oo2E8GNckZXhkL1YdRvZcVDU4FzCGcNp_KqbNo2L3lMyB6e9VH-Jy_HxROy2_toYFIOjueIQTcxZWS0IF1B2fdXD7rrL3tLycx7F9MdJbJJXvxYwuDIdmjLmujYxuLnMpZqs7oZq8jXJanYHoAwrIiXtvJaerWXSM35TdrP3ccNqeFn-C-paQ4ERp-foPn3ADDOytTvZ4-9U89Xqp_NEwy3X4jkJbNAHLSnLMc1cN2Pk9Ft8yWR_5xS40J9yLu4DBJfdgqk47YwT5rOfakae-QfpDZ7NBmCPg5qceYDDZywUul0VaqFW8VPdiSXycy1Z7B0duPkrhaeKnRcvxocivjqrDiok03AldQKU96SUHQQLS867JYWdJfdo5w_iPKRR9dz_wXPyO2pErBrFFDP6vre30UzyQnSvM0_pa-rpLTfTdInnVWIfnmcSKRmhfBuoOJlkoNeg50joy5mxHvzosToWxI0OJfq9ZLszihwU8SYzouN5zB66-bbW9qQt95PvqZQhquji7TLf2RBEw7bO6xO7kefPGmoXuMxVkXBD4BcvYATvB8SSQ_Kqho5aWq-la3E3PLojRldSZ9r89y4tRWl_rh_LUgjGkBXAP53SA7Tk4hbntGUs2gT_DLh6S4Ievp_u3Xlv_Yze2-4fzh-mAOKoEPpy6Qrq2A5zugWrrvvQnCqTA6WqVIk_mwefm49LoVtlaFnflcZjFOUEEEqR3t9j8W4xD_Hb3JXKDi2dvxo_d8U9GM7942ejDRUlZf-hbsAO1kNCCYREMnCXZ2ASoMVSYrrkeLJ6rpkN3ZMBVAfXHJFjlqoqvf3KAruCNYbMc46NBDvMvFTQZ2MK6KNwfBIQDin0M8b7NBaNfhKop1VsrgL-Y9LLIRcJgA_fWjC9ebto8goVwbJ1v8c7HZMZTG32E1njQ1dCLqle0cOJdQHZA9nrCE_M6_mZPIj8je1D7KDpf8It4WjxuXV4FwXiGFWgb81gkq783oC4PCK1Fmmx3x_MsoWzEbU5Xl10L0h5e_i61nKQqHyoinj9O2RHwqmm_PNwkNgDuj-36vBQjYrJVZDINj0g9NwAq5ytlYeGnvnMDXQ3GGfUcUPp7xoL8ebV47-itc1pT_Wir37PSyKOuwyFw6doTbsNvRElK8W5mIMUsLMy0GXTlb9XKWF1CEZINwsTUV84JrswqfH1QWVXznxVdbXWSTwEOujSh3PdXXqvSkbdy-y3X1pUjtMkBL4IvbNQKbPA41fnW-cwMlEQAnQgpcEir9-tPK2Vt-MTUJnu5Iuq4ddY3Q7YAjmtd4rwUQ_FKLwb1gFo826Fz4fEkQyFsOIyKa39-ABJhFAT5dgQhxjDOyqCwPJD39_a-JjXeEHepw6TRbeIgUDJI45syqKrWM7rTbPglBl0BvVrxTBumtZdLkikx3qLmYqDzEI7HnErAKcghZrMgE5vzuxVMq9ymKTiIuG3BOCxnnJBdk9EIKymD9FYwVCeqdaWoo4Zuw-G5ak3L_wNt43VJD0nA7je6adHObLOWM9eJGq_DkPXQLCittVdsbbmhzGdaxsbRP0QtEIU8iiHTEb-wgydx1lBM9uqEs1UZNYWzewBQAamb4.uE0jGUxpfgEwjzvjRXi62Q";
        // The parse result is discarded, so this line only throws ParseException if the fixed
        // string is not a valid compact JWE.
        JWEObject.parse(serialized);

        jwe.decrypt(new RSADecrypter(rsaPrivateKey));

        // The object must be parsed again because a JWEObject that is already decrypted cannot be
        // decrypted a second time.
        jwe = JWEObject.parse(jweString);
        jwe.decrypt(new DirectDecrypter(cek, true));
    }

    /**
     * Fetches from a fixed endpoint, reads a PKCS#8 private key from a fixed path and builds a
     * parser whose result is discarded. Every exception is caught and printed.
     */
    public static void test() throws IOException {
        try {
            EnvironmentFactory.getExternalStorageDirectory();
            HttpContent encryptedResponse = HttpClient.doGet("https://dcs.example/MultipartEncrypt/metaEncrypt?kek_kid=KEK_KEY_ID&kek_uri=", true);

            // Read decrypted private key.
            File keyFile = new File("/users/sample-user/Downloads/privateKey");

            KeyFactory factory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(FileManager.readFile(keyFile));
            RSAPrivateKey privateKey = (RSAPrivateKey) factory.generatePrivate(privKeySpec);

            if (encryptedResponse != null && encryptedResponse.getContent() != null) {
                new MixedMultipartParser((InputStream) encryptedResponse.getContent(), privateKey);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Parse a signed multipart response body from the specified DCS.
     * Return an image and STANAG 4778 metadata.
     */
    @ScriptCallable
    public static MultipartResponse getSignedMixedMultipart(String url) {
        // Passes null as the RSA key, so STANAG4778JWSParser gets no private key for the metadata.
        // Returns null when the fetch fails, when there is no content, or when parsing leaves no
        // response. Runtime exceptions are not caught here.
        try {
            HttpContent encryptedResponse = HttpClient.doGet(url, true);
            if (encryptedResponse != null && encryptedResponse.getContent() != null) {
                MixedMultipartParser parser = new MixedMultipartParser((InputStream) encryptedResponse.getContent(), null);
                return parser.getResponse();
            }
        } catch (HttpClientException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @ScriptCallable
    public static String createAndPublishPublicKey(String url) {
        try {
            File fileDir = EnvironmentFactory.getExternalStorageDirectory();
            File keyFile = new File(fileDir, "privateKey");

            // Create a JSON web key.
            RSAKey jwk = new RSAKeyGenerator(2048)
                    .keyUse(KeyUse.ENCRYPTION)
                    .keyID(UUID.randomUUID().toString())
                    .generate();

            KMSAPI api = new KMSAPI();
            api.setSelectedServer(new ServerObject(url));

            RSAPrivateKey privateKey = jwk.toRSAPrivateKey();

            DCSRequest dcsRequest = new DCSRequest(AuthenticationManager.getInstance().getToken().getAccessToken());
            // toPublicJWK drops the private parameters, so only the public modulus and exponent
            // are sent. The key ID sent is the one returned to the caller.
            api.registerPublicKey(jwk.toPublicJWK().toJSONString(), jwk.toPublicJWK().getKeyID(), dcsRequest);
            // getEncoded on an RSA private key yields PKCS#8 DER, which is the format
            // getEncryptedMixedMultipart reads back with PKCS8EncodedKeySpec.
            FileManager.writeFile(keyFile, privateKey.getEncoded(), true);

            return jwk.getKeyID();
        } catch (Exception ex) {
            LOG.error(MixedMultipartParser.class, "Unable to register public key.", ex);
            return null;
        }
    }


    /**
     * Parse an encrypted multipart response body from the specified DCS, using the
     * locally stored private key.
     * Return an image and STANAG 4778 metadata.
     */
    @ScriptCallable
    public static MultipartResponse getEncryptedMixedMultipart(String url) {
        try {
            HttpContent encryptedResponse = HttpClient.doGet(url, true);
            // The key file is read only after a response with content arrives. A missing or
            // malformed key file throws, is logged, and leads to null.
            if (encryptedResponse != null && encryptedResponse.getContent() != null) {

                File fileDir = EnvironmentFactory.getExternalStorageDirectory();
                File keyFile = new File(fileDir, "privateKey");

                KeyFactory factory = KeyFactory.getInstance("RSA");
                PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(FileManager.readFile(keyFile));
                RSAPrivateKey privateKey = (RSAPrivateKey) factory.generatePrivate(privKeySpec);

                MixedMultipartParser parser = new MixedMultipartParser((InputStream) encryptedResponse.getContent(), privateKey);
                return parser.getResponse();
            }
        }
        catch (Exception ex) {
            LOG.error(MixedMultipartParser.class, "Unable to parse mixed/multipart response.", ex);
        }
        return null;
    }

    /**
     * Defaults to saving the result as an Image, with no DCSRequest for unwrapping the data key.
     */
    public MixedMultipartParser(InputStream stream, RSAPrivateKey rsaKey) throws IOException {
        this(stream, rsaKey, true, null);
    }


    /**
     * All parsing happens here, and parseMessage reads the whole stream, so getStream later
     * returns an already-read stream. MIME and IO errors are logged rather than thrown, and
     * getResponse then returns null.
     */
    public MixedMultipartParser(InputStream stream, RSAPrivateKey rsaKey, boolean saveAsImage, DCSRequest request) throws IOException {
        this.stream = stream;
        this.saveAsImage = saveAsImage;
        MessageBuilder builder = new DefaultMessageBuilder();
        try {
            Message message = builder.parseMessage(stream);
            Body body = message.getBody();
            if (body instanceof Multipart) {
                handleMultiPart((Multipart) body, rsaKey, request);
            }
        }
        catch (MimeException | IOException ex) {
            LOG.error(MixedMultipartParser.class, "Unable to parse mixed/multipart response.", ex);
        }
    }

    private void handleMultiPart(Multipart body, RSAPrivateKey rsaKey, DCSRequest request) throws IOException {
        response = decodeBinaryContent(body, rsaKey, request);
    }

    private MultipartResponse decodeBinaryContent(Multipart body, RSAPrivateKey rsaKey, DCSRequest request) {
        try {

            // The first part holds the JSON metadata, the second the encrypted image.
            int index = 0;
            JWTMetadata metadata = null;
            EncryptedImage encryptedImage = null;
            for (Entity part : body.getBodyParts()) {
                if (part.getMimeType().equals(MimeType.json.getContentType())) {
                    if (index == 0) {
                        metadata = getJWTMetadata(part, rsaKey, request);
                    }
                }
                else if (part.getMimeType().equals(MimeType.bin.getContentType())) {
                    if (index == 1) {
                        // 16 is the number of bytes getEncryptedImage takes as the IV.
                        encryptedImage = getBinaryContent(part, 16);
                    }
                }
                index++;
            }

            // Both parts are required; if either is missing, or decryption yields null, the method
            // falls through and returns null.
            if (metadata != null && encryptedImage != null) {
                image = DCSDecrypter.decryptImage(metadata, encryptedImage);
                if (image != null) {
                    byte[] result = image.getDecryptedImage();
                    if (this.saveAsImage) {
                        File fileDir = EnvironmentFactory.getExternalStorageDirectory();
                        // Writes the decrypted bytes to a fixed file name in external storage
                        // before wrapping them, so each call reuses the same file.
                        FileManager.writeFile(new File(fileDir, "test.png"), result, true);
                        return new MultipartResponse(metadata, new Image(result));
                    }
                    else {
                        // GraphicsFactory.decodeBytes selects the Bitmap constructor of
                        // MultipartResponse, so its image field stays null.
                        return new MultipartResponse(metadata, GraphicsFactory.decodeBytes(result));
                    }
                }
            }
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException |
                IllegalBlockSizeException | BadPaddingException | IOException | ParseException ex) {
            // Every listed crypto, IO and parse failure ends here and yields null. Other
            // exceptions propagate to the constructor.
            LOG.error(MixedMultipartParser.class, "Unable to decode DCS image response.", ex);
        }
        return null;
    }

    /**
     * Handles only a BinaryBody backed by a ByteArrayInputStream. Any other body gives null, which
     * makes decodeBinaryContent skip decryption.
     */
    private EncryptedImage getBinaryContent(Entity part, int ivBytes) throws IOException {
        Body content = part.getBody();
        if (content instanceof BinaryBody) {
            BinaryBody binary = (BinaryBody)content;
            InputStream stream = binary.getInputStream();
            if (stream instanceof ByteArrayInputStream) {
                ByteArrayInputStream byteStream = (ByteArrayInputStream)stream;
                return DCSDecrypter.getEncryptedImage(byteStream, ivBytes);
            }
        }
        return null;
    }

    /**
     * Builds metadata from the JSON part. "Metadata" takes precedence over "metadata" and
     * "DEKInfo" over "dek_info". A data key that cannot be decrypted is logged, and the metadata
     * is still returned without key info. The full JSON object is kept as the source. Returns null
     * if the part's bytes cannot be read.
     */
    private JWTMetadata getJWTMetadata(Entity part, RSAPrivateKey rsaKey, DCSRequest dcsRequest) throws IOException {
        String json = multiPartToString(part);
        if (json != null) {
            JSONObject jsonObject = new JSONObject(json);

            String metaKey = "metadata";
            if (jsonObject.has("Metadata")) {
                metaKey = "Metadata";
            }
            // optJSONObject returns null when the key is absent or its value is not an object.
            // That null is then passed to the parser.
            JSONObject metadataObject = jsonObject.optJSONObject(metaKey);
            JWTMetadata metadata = STANAG4778JWSParser.getMetadata(metadataObject, rsaKey);


            // Parse the JWS protecting the key used to encrypt the binary image sent in the second part.
            String dekKey = DEK_INFO_KEY;
            if (jsonObject.has("DEKInfo")) {
                dekKey = "DEKInfo";
            }
            if (jsonObject.has(dekKey)) {
                // getString throws a JSONException if the value is not a string, and that
                // exception is not caught here.
                String jwsJSON = jsonObject.getString(dekKey);
                try {
                    Key decryptKey = STANAG4778JWSParser.getDecryptedKey(jwsJSON, dcsRequest);
                    metadata.setKeyInfo(decryptKey);
                }
                catch (ParseException | JOSEException ex) {
                    LOG.error(MixedMultipartParser.class, "Unable to determine encrypted key.");
                }
            }
            // This runs after the key info is set and uses the same metadata object and RSA key as
            // the earlier getMetadata call.
            STANAG4778JWSParser.setDataDescription(metadataObject, metadata, rsaKey);
            metadata.setSource(jsonObject);
            return metadata;
        }
        return null;
    }

    private String multiPartToString(Entity part) throws IOException {
        byte[] bytes = getBytes(part.getBody());
        if (bytes != null) {
            // Decodes the part bytes as UTF-8 before JSON parsing.
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * For a ByteArrayInputStream, available() is the count of unread bytes, so a single read
     * copies the rest of the buffer. Non-binary bodies or other stream types give null.
     */
    private byte[] getBytes(Body content) throws IOException {
        if (content instanceof BinaryBody) {
            BinaryBody binary = (BinaryBody)content;
            InputStream stream = binary.getInputStream();
            if (stream instanceof ByteArrayInputStream) {
                ByteArrayInputStream byteStream = (ByteArrayInputStream)stream;
                int n = byteStream.available();
                byte[] bytes = new byte[n];
                byteStream.read(bytes, 0, n);
                return bytes;
            }
        }
        return null;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    /**
     * The DCSDecrypter result, set only once decryption has been reached; otherwise null.
     */
    public DCSImage getImage() {
        return image;
    }

    public MultipartResponse getResponse() {
        return response;
    }

    /**
     * Lets a caller replace the result the constructor built.
     */
    public void setResponse(MultipartResponse response) {
        this.response = response;
    }
}
