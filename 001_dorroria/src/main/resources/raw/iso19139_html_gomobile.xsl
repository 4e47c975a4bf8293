<?xml version="1.0" encoding="UTF-8"?>
<!-- ISO 19139 metadata (gmd:MD_Metadata) to a plain HTML page. -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:gmd="http://www.isotc211.org/2005/gmd"
    xmlns:gco="http://www.isotc211.org/2005/gco"
    xmlns:gml="http://www.opengis.net/gml"
    exclude-result-prefixes="gmd gco gml">
  <xsl:output method="html" indent="yes"/>

  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="normalize-space((//gmd:identificationInfo//gmd:citation//gmd:title/*)[1])"/></title></head>
      <body>
        <xsl:apply-templates select="//gmd:MD_Metadata"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="gmd:MD_Metadata">
    <xsl:variable name="id" select="gmd:identificationInfo/*[1]"/>
    <h1><xsl:value-of select="normalize-space($id/gmd:citation/*/gmd:title/*)"/></h1>
    <table>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Abstract</xsl:with-param>
        <xsl:with-param name="value" select="$id/gmd:abstract/*"/>
      </xsl:call-template>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Purpose</xsl:with-param>
        <xsl:with-param name="value" select="$id/gmd:purpose/*"/>
      </xsl:call-template>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Date</xsl:with-param>
        <xsl:with-param name="value" select="$id/gmd:citation/*/gmd:date/*/gmd:date/*"/>
      </xsl:call-template>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Identifier</xsl:with-param>
        <xsl:with-param name="value" select="gmd:fileIdentifier/*"/>
      </xsl:call-template>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Metadata date</xsl:with-param>
        <xsl:with-param name="value" select="gmd:dateStamp/*"/>
      </xsl:call-template>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Language</xsl:with-param>
        <xsl:with-param name="value" select="gmd:language/*"/>
      </xsl:call-template>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Organisation</xsl:with-param>
        <xsl:with-param name="value" select="gmd:contact/*/gmd:organisationName/* | $id/gmd:pointOfContact/*/gmd:organisationName/*"/>
      </xsl:call-template>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Contact</xsl:with-param>
        <xsl:with-param name="value" select="gmd:contact/*/gmd:individualName/* | gmd:contact/*/gmd:contactInfo//gmd:electronicMailAddress/*"/>
      </xsl:call-template>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Keywords</xsl:with-param>
        <xsl:with-param name="value" select="$id/gmd:descriptiveKeywords/*/gmd:keyword/*"/>
      </xsl:call-template>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Topic</xsl:with-param>
        <xsl:with-param name="value" select="$id/gmd:topicCategory/*"/>
      </xsl:call-template>
      <xsl:for-each select="$id/gmd:extent//gmd:EX_GeographicBoundingBox">
        <tr>
          <th>Extent</th>
          <td>
            <xsl:value-of select="concat('W ', gmd:westBoundLongitude/*, ', E ', gmd:eastBoundLongitude/*,
                ', S ', gmd:southBoundLatitude/*, ', N ', gmd:northBoundLatitude/*)"/>
          </td>
        </tr>
      </xsl:for-each>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Constraints</xsl:with-param>
        <xsl:with-param name="value" select="$id/gmd:resourceConstraints//gmd:useLimitation/* | $id/gmd:resourceConstraints//gmd:otherConstraints/* | $id/gmd:resourceConstraints//gmd:classification/*/@codeListValue"/>
      </xsl:call-template>
      <xsl:call-template name="row">
        <xsl:with-param name="label">Lineage</xsl:with-param>
        <xsl:with-param name="value" select="gmd:dataQualityInfo/*/gmd:lineage/*/gmd:statement/*"/>
      </xsl:call-template>
      <xsl:for-each select="gmd:distributionInfo//gmd:onLine/*/gmd:linkage/gmd:URL">
        <tr>
          <th>Link</th>
          <td><a href="{normalize-space(.)}"><xsl:value-of select="normalize-space(.)"/></a></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- One table row; the values are joined by ", ". Nothing is written for no value. -->
  <xsl:template name="row">
    <xsl:param name="label"/>
    <xsl:param name="value"/>
    <xsl:if test="$value">
      <tr>
        <th><xsl:value-of select="$label"/></th>
        <td>
          <xsl:for-each select="$value">
            <xsl:if test="position() &gt; 1">, </xsl:if>
            <xsl:value-of select="normalize-space(.)"/>
          </xsl:for-each>
        </td>
      </tr>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
