<?xml version="1.0" encoding="utf-8"?>
<!-- Turns help_online_master into the HTML page that OnlineHelp shows. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="utf-8" />
    <xsl:template match="/help">
        <html>
            <head><title><xsl:value-of select="@title" /></title></head>
            <body>
                <h1><xsl:value-of select="@title" /></h1>
                <xsl:for-each select="section">
                    <h2><a name="{@id}"><xsl:value-of select="@title" /></a></h2>
                    <xsl:copy-of select="p" />
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
