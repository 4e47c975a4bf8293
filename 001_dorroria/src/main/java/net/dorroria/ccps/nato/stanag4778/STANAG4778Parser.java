/*
 * Maps a signed XML binding document into BindingInformation. parse builds a namespace-aware DOM
 * with external entities and external DTD loading turned off, then reads the first
 * MetadataBindingContainer and the first Signature child of the root. The container path leads
 * through MetadataBinding to lists of Metadata and Data, each wrapping an EncryptedData, while the
 * signature path reads SignedInfo, KeyInfo and SignatureValue. Values are copied as text or
 * attribute strings; no decryption or signature check happens in this class. Each helper returns
 * null when its element is absent, and list helpers return null rather than an empty list, so any
 * field of the result may be null.
 */
package net.dorroria.ccps.nato.stanag4778;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.wc3.dsig.CanonicalizationMethod;
import net.dorroria.ccps.wc3.dsig.DigestMethod;
import net.dorroria.ccps.wc3.dsig.DigestValue;
import net.dorroria.ccps.wc3.dsig.KeyInfo;
import net.dorroria.ccps.wc3.dsig.Reference;
import net.dorroria.ccps.wc3.dsig.Signature;
import net.dorroria.ccps.wc3.dsig.SignatureMethod;
import net.dorroria.ccps.wc3.dsig.SignatureValue;
import net.dorroria.ccps.wc3.dsig.SignedInfo;
import net.dorroria.ccps.wc3.dsig.Transform;
import net.dorroria.ccps.wc3.dsig.Transforms;
import net.dorroria.ccps.wc3.dsig.X509Data;
import net.dorroria.ccps.wc3.xmlenc.CipherData;
import net.dorroria.ccps.wc3.xmlenc.EncryptedData;
import net.dorroria.ccps.wc3.xmlenc.EncryptedDataWithSymmetricKey;
import net.dorroria.ccps.wc3.xmlenc.EncryptionMethod;
import net.dorroria.ccps.xml.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class STANAG4778Parser {
 private static final Logger LOG = LoggerFactory.getLogger();

 /**
  * Reads a fixed local file and parses it; the result is only used for a getSignature call whose
  * value is discarded.
  */
 public static void main(String[] args) throws IOException {
   File xml = new File("/users/jdoe/Downloads/stanag_gml.xml");
   BindingInformation response = parse(new String(Files.readAllBytes(xml.toPath())));
   response.getSignature();
 }

 /**
  * Never returns null: on any failure the error is logged and the partly filled result is
  * returned, and because the container is set before the signature, a failure while reading the
  * signature still leaves the container in place.
  */
 public static BindingInformation parse(String content) {
   BindingInformation info = new BindingInformation();

   DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
   docFactory.setNamespaceAware(true);
   try {
     // Block external entities and external DTDs
     docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
     docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
     // setFeature throws ParserConfigurationException on a parser that lacks a feature, which the
     // catch below turns into an empty result.
     docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
     // The builder takes the factory's settings at creation, so every feature must be set before
     // this call.
     DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      InputSource is = new InputSource(new StringReader(content));
      Document styleDoc = docBuilder.parse(is);
      Element root = styleDoc.getDocumentElement();
      // Only the first matching child of the root is read; any further containers are ignored.
      Element container = XMLUtil.getFirstChild(root, "MetadataBindingContainer");
      if (container != null) {
        info.setContainer(getContainer(container));
      }
      Element signature = XMLUtil.getFirstChild(root, "Signature");
      if (signature != null) {
        info.setSignature(getSignature(signature));
      }
   } catch (Exception e) {
     LOG.error(STANAG4778Parser.class, e.getMessage(), e);
   }
   return info;
 }

  /**
   * Despite its name, it parses the content as XML with the same steps as parse and gives the same
   * result for the same input.
   */
  public static BindingInformation parseMultipartJSON(String content) {
    BindingInformation info = new BindingInformation();

    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    docFactory.setNamespaceAware(true);
    try {
      // Block external entities and external DTDs
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      InputSource is = new InputSource(new StringReader(content));
      Document styleDoc = docBuilder.parse(is);
      Element root = styleDoc.getDocumentElement();
      Element container = XMLUtil.getFirstChild(root, "MetadataBindingContainer");
      if (container != null) {
        info.setContainer(getContainer(container));
      }
      Element signature = XMLUtil.getFirstChild(root, "Signature");
      if (signature != null) {
        info.setSignature(getSignature(signature));
      }
    } catch (Exception e) {
      LOG.error(STANAG4778Parser.class, e.getMessage(), e);
    }
    return info;
  }

  /**
   * DOM getAttribute returns an empty string, not null, when the attribute is absent; the id is
   * read under the lowercase name "id".
   */
  private static Signature getSignature(Element signature) {
    if (signature != null) {
      Signature digitialSignature = new Signature();
      digitialSignature.setId(signature.getAttribute("id"));
      // Only the first SignedInfo, KeyInfo and SignatureValue children are read.
      digitialSignature.setSignedInfo(getSignedInfo(XMLUtil.getFirstChild(signature, "SignedInfo")));
      digitialSignature.setKeyInfo(getKeyInfo(XMLUtil.getFirstChild(signature, "KeyInfo")));
      digitialSignature.setValue(getSignatureValue(XMLUtil.getFirstChild(signature, "SignatureValue")));
      return digitialSignature;
    }
    return null;
  }

  /**
   * The text is kept exactly as found, including any whitespace or line breaks inside the element.
   */
  private static SignatureValue getSignatureValue(Element valueElement) {
    if (valueElement != null) {
      SignatureValue value = new SignatureValue();
      value.setValue(valueElement.getTextContent());
      return value;
    }

    return null;
  }

  /**
   * Shared by Signature and EncryptedData, so a change here affects both paths.
   */
  private static KeyInfo getKeyInfo(Element infoElement) {
    if (infoElement != null) {
      KeyInfo keyInfo = new KeyInfo();
      keyInfo.setKeyName(XMLUtil.getFirstNodeValue(infoElement, "KeyName"));
      keyInfo.setX509Data(getX509Data(XMLUtil.getFirstChild(infoElement, "X509Data")));
      return keyInfo;
    }
    return null;
  }

  /**
   * Only the first X509Certificate and X509SubjectName values are taken; other X509 children are
   * not read.
   */
  private static X509Data getX509Data(Element dataElement) {
    if (dataElement != null) {
      X509Data data = new X509Data();
      data.setCertificate(XMLUtil.getFirstNodeValue(dataElement, "X509Certificate"));
      data.setSubjectName(XMLUtil.getFirstNodeValue(dataElement, "X509SubjectName"));
      return data;
    }
    return null;
  }

  private static SignedInfo getSignedInfo(Element infoElement) {
    if (infoElement != null) {
      SignedInfo signedInfo = new SignedInfo();
      signedInfo.setCanonicalizationmethod(getCanonicalMethod(XMLUtil.getFirstChild(infoElement, "CanonicalizationMethod")));
      signedInfo.setSignatureMethod(getSignatureMethod(XMLUtil.getFirstChild(infoElement, "SignatureMethod")));
      // Only the first Reference is read, so a SignedInfo with several references keeps just one.
      signedInfo.setReference(getReference(XMLUtil.getFirstChild(infoElement, "Reference")));
      return signedInfo;
    }
    return null;
  }

  /**
   * Attributes are read by exact name, "Id" and "URI"; a missing one gives an empty string.
   */
  private static Reference getReference(Element refElement) {
    if (refElement != null) {
      Reference reference = new Reference();
      reference.setId(refElement.getAttribute("Id"));
      reference.setUri(refElement.getAttribute("URI"));
      reference.setDigestMethod(getDigestMethod(XMLUtil.getFirstChild(refElement, "DigestMethod")));
      reference.setDigestValue(getDigestvalue(XMLUtil.getFirstChild(refElement, "DigestValue")));
      reference.setTransforms(getTransforms(XMLUtil.getFirstChild(refElement, "Transforms")));
      return reference;
    }
    return null;
  }

  /**
   * The Transforms object is still created when it has no Transform children, but its list is then
   * null.
   */
  private static Transforms getTransforms(Element transformElement) {
    if (transformElement != null) {
      Transforms transforms = new Transforms();
     transforms.setTransforms(getTransformList(XMLUtil.getChildElements(transformElement, "Transform")));
      return transforms;
    }
    return null;
  }

  /**
   * Returns transforms in document order, each holding only its Algorithm attribute; null for a
   * null or empty list.
   */
  private static List<Transform> getTransformList(List<Element> transformElements) {
    if (transformElements != null && !transformElements.isEmpty()) {
      List<Transform> transforms = new ArrayList<>();
      for (Element transformElement: transformElements) {
        transforms.add(new Transform(transformElement.getAttribute("Algorithm")));
      }
      return transforms;
    }

    return null;
  }

  /**
   * The digest text is stored as found, with no decoding.
   */
  private static DigestValue getDigestvalue(Element valueElement) {
    if (valueElement != null) {
      DigestValue value = new DigestValue();
      value.setValue(valueElement.getTextContent());
      return value;
    }
    return null;
  }

  /**
   * Like the other method readers, this keeps only the Algorithm attribute, giving an empty string
   * when it is absent.
   */
  private static DigestMethod getDigestMethod(Element methodElement) {
    if (methodElement != null) {
      DigestMethod digestMethod = new DigestMethod();
      digestMethod.setAlgorithm(methodElement.getAttribute("Algorithm"));
      return digestMethod;
    }
    return null;
  }

  private static SignatureMethod getSignatureMethod(Element methodElement) {
    if (methodElement != null) {
      SignatureMethod signatureMethod = new SignatureMethod();
      signatureMethod.setAlgorithm(methodElement.getAttribute("Algorithm"));
      return signatureMethod;
    }
    return null;
  }

  private static CanonicalizationMethod getCanonicalMethod(Element methodElement) {
    if (methodElement != null) {
      CanonicalizationMethod canonicalMethod = new CanonicalizationMethod();
      canonicalMethod.setAlgorithm(methodElement.getAttribute("Algorithm"));
      return canonicalMethod;
    }
    return null;
  }

  /**
   * The id is read under the qualified name "xml:id"; an absent attribute gives an empty string.
   */
  private static MetadataBindingContainer getContainer(Element container) {
    if (container != null) {
      MetadataBindingContainer bindingContainer = new MetadataBindingContainer();
      bindingContainer.setId(container.getAttribute("xml:id"));
      bindingContainer.setBinding(getMetadataBinding(XMLUtil.getFirstChild(container, "MetadataBinding")));
      return bindingContainer;
    }

    return null;
  }

  /**
   * Metadata and Data children are gathered into two separate lists, each in document order, so
   * how they interleave in the document is not kept.
   */
  private static MetadataBinding getMetadataBinding(Element binding) {
    if (binding != null) {
      MetadataBinding metadataBinding = new MetadataBinding();
      metadataBinding.setMetadata(getMetadata(XMLUtil.getChildElements(binding, "Metadata")));
      metadataBinding.setData(getData(XMLUtil.getChildElements(binding, "Data")));
      return metadataBinding;
    }

    return null;
  }

  /**
   * Returns null, not an empty list, when there are no Data children; each element is mapped
   * through the single-element overload.
   */
  private static List<Data> getData(List<Element> elementList) {
    if (elementList != null && !elementList.isEmpty()) {
      List<Data> dataList = new ArrayList<>();
      for (Element dataElement : elementList) {
        dataList.add(getData(dataElement));
      }
      return dataList;
    }
    return null;
  }

  private static Data getData(Element dataElement) {
    if (dataElement != null) {
      Data data = new Data();
      data.setEncryptedData(getEncryptedData(XMLUtil.getFirstChild(dataElement, "EncryptedData")));
      return data;
    }
    return null;
  }

  /**
   * Same rule as for Data: null for no Metadata children, otherwise one entry per element in
   * order.
   */
  private static List<Metadata> getMetadata(List<Element> elementList) {
    if (elementList != null && !elementList.isEmpty()) {
      List<Metadata> metadataList = new ArrayList<>();
      for (Element metadataElement : elementList) {
        metadataList.add(getMetadata(metadataElement));
      }
      return metadataList;
    }
    return null;
  }

  private static Metadata getMetadata(Element metadataElement) {
    if (metadataElement != null) {
      Metadata metadata = new Metadata();
      metadata.setEncryptedData(getEncryptedData(XMLUtil.getFirstChild(metadataElement, "EncryptedData")));
      return metadata;
    }
    return null;
  }

  /**
   * Always builds EncryptedDataWithSymmetricKey whatever the Type attribute says; Type is stored
   * as a plain string.
   */
  private static EncryptedData getEncryptedData(Element dataElement) {
    if (dataElement != null) {
      EncryptedDataWithSymmetricKey data = new EncryptedDataWithSymmetricKey();
      data.setType(dataElement.getAttribute("Type"));
      data.setMethod(getEncryptionMethod(XMLUtil.getFirstChild(dataElement, "EncryptionMethod")));
      data.setKeyInfo(getKeyInfo(XMLUtil.getFirstChild(dataElement, "KeyInfo")));
      data.setCipherData(getCipherData(XMLUtil.getFirstChild(dataElement, "CipherData")));
      return data;
    }
    return null;
  }

  /**
   * Only the first CipherValue text is read; other CipherData children are not read.
   */
  private static CipherData getCipherData(Element cipherElement) {
    if (cipherElement != null) {
      CipherData data = new CipherData();
      data.setValue(XMLUtil.getFirstNodeValue(cipherElement, "CipherValue"));
      return data;
    }
    return null;
  }

  /**
   * Keeps only the Algorithm attribute of EncryptionMethod, an empty string when absent.
   */
  private static EncryptionMethod getEncryptionMethod(Element methodElement) {
    if (methodElement != null) {
      EncryptionMethod encryption = new EncryptionMethod();
      encryption.setAlgorithm(methodElement.getAttribute("Algorithm"));
      return encryption;
    }
    return null;
  }
}
