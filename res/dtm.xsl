<?xml version="1.0" encoding="UTF-8"?>
<!--
	XSL-FO stylesheet for the <dtm> XML that the PDF exports write (Splitter.turnXSLtoPDF).
	Header: page size elements, pagenums, prog, msgfontsize, colorsave, isTrial, daterange.
	Body: monthsplit holding message elements (incoming/outgoing bubbles, or dcevent lines).
	Totals: participants, totalmsg, totalimg.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:variable name="fontsize">
		<xsl:choose>
			<xsl:when test="normalize-space(/dtm/msgfontsize)"><xsl:value-of select="normalize-space(/dtm/msgfontsize)"/></xsl:when>
			<xsl:otherwise>9pt</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>
	<xsl:variable name="colorsave" select="boolean(/dtm/colorsave)"/>

	<xsl:template match="/dtm">
		<fo:root font-family="DejaVu Sans, Arial, Helvetica, sans-serif" font-size="{$fontsize}">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" page-width="{pagewidth}" page-height="{pageheight}"
						margin-top="{margintop}" margin-bottom="{marginbottom}" margin-left="{marginleft}" margin-right="{marginright}">
					<fo:region-body margin-bottom="0.35in" column-count="{1 + count(twocolumns)}" column-gap="0.25in"/>
					<fo:region-after extent="0.25in"/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<!-- One page sequence per non-empty monthsplit, so long conversations are laid out in parts -->
			<xsl:variable name="splits" select="monthsplit[message]"/>
			<xsl:choose>
				<xsl:when test="$splits">
					<xsl:for-each select="$splits">
						<xsl:call-template name="sequence">
							<xsl:with-param name="first" select="position() = 1"/>
							<xsl:with-param name="last" select="position() = last()"/>
						</xsl:call-template>
					</xsl:for-each>
				</xsl:when>
				<xsl:otherwise>
					<xsl:call-template name="sequence">
						<xsl:with-param name="first" select="true()"/>
						<xsl:with-param name="last" select="true()"/>
					</xsl:call-template>
				</xsl:otherwise>
			</xsl:choose>
		</fo:root>
	</xsl:template>

	<xsl:template name="sequence">
		<xsl:param name="first"/>
		<xsl:param name="last"/>
		<fo:page-sequence master-reference="page">
			<fo:static-content flow-name="xsl-region-after">
				<fo:block font-size="7pt" color="#777777" text-align-last="justify">
					<xsl:value-of select="/dtm/prog"/>
					<fo:leader leader-pattern="space"/>
					<xsl:if test="/dtm/pagenums">Page <fo:page-number/></xsl:if>
				</fo:block>
			</fo:static-content>
			<fo:flow flow-name="xsl-region-body">
				<xsl:if test="$first">
					<xsl:call-template name="header"/>
				</xsl:if>
				<xsl:apply-templates select="message"/>
				<xsl:if test="$last">
					<xsl:call-template name="totals"/>
				</xsl:if>
			</fo:flow>
		</fo:page-sequence>
	</xsl:template>

	<xsl:template name="header">
		<fo:block font-size="14pt" font-weight="bold" space-after="4pt"><xsl:value-of select="/dtm/prog"/></fo:block>
		<xsl:for-each select="/dtm/participants">
			<xsl:if test="from"><fo:block>From: <xsl:value-of select="from"/></fo:block></xsl:if>
			<xsl:if test="to"><fo:block>To: <xsl:value-of select="to"/></fo:block></xsl:if>
		</xsl:for-each>
		<xsl:if test="/dtm/daterange">
			<fo:block>Date range: <xsl:value-of select="/dtm/daterange/start"/> to <xsl:value-of select="/dtm/daterange/end"/></fo:block>
		</xsl:if>
		<xsl:if test="/dtm/isTrial">
			<fo:block space-before="6pt" padding="4pt" border="1pt solid #CC0000" color="#CC0000" font-weight="bold">
				Trial version: this PDF holds only part of the conversation. Register your license code to export all of the messages.
			</fo:block>
		</xsl:if>
		<fo:block space-after="8pt"/>
	</xsl:template>

	<xsl:template name="totals">
		<fo:block space-before="12pt" border-top="0.5pt solid #999999" padding-top="4pt">
			<fo:block>Messages: <xsl:value-of select="/dtm/totalmsg"/></fo:block>
			<fo:block>Attachments: <xsl:value-of select="/dtm/totalimg"/></fo:block>
		</fo:block>
	</xsl:template>

	<!-- Event lines (calls, trial notices) -->
	<xsl:template match="message[dcevent]">
		<fo:block text-align="center" font-style="italic" color="#555555" space-before="6pt" keep-together.within-page="always">
			<xsl:if test="datetime"><xsl:value-of select="datetime"/>: </xsl:if>
			<xsl:value-of select="dcevent"/>
		</fo:block>
	</xsl:template>

	<xsl:template match="message">
		<fo:block space-before="6pt" padding="4pt" keep-together.within-page="always">
			<xsl:choose>
				<xsl:when test="outgoing">
					<xsl:attribute name="margin-left">1.5in</xsl:attribute>
					<xsl:attribute name="margin-right">4pt</xsl:attribute>
					<xsl:if test="not($colorsave)"><xsl:attribute name="background-color">#D6E9FF</xsl:attribute></xsl:if>
				</xsl:when>
				<xsl:otherwise>
					<xsl:attribute name="margin-left">4pt</xsl:attribute>
					<xsl:attribute name="margin-right">1.5in</xsl:attribute>
					<xsl:if test="not($colorsave)"><xsl:attribute name="background-color">#EBEBED</xsl:attribute></xsl:if>
				</xsl:otherwise>
			</xsl:choose>
			<xsl:if test="$colorsave"><xsl:attribute name="border">0.5pt solid #999999</xsl:attribute></xsl:if>
			<fo:block font-weight="bold" font-size="0.9em">
				<xsl:value-of select="msglabel/senderlabel"/>
				<xsl:if test="datetime">
					<fo:inline font-weight="normal" color="#666666"><xsl:text>  </xsl:text><xsl:value-of select="datetime"/></fo:inline>
				</xsl:if>
			</fo:block>
			<xsl:apply-templates select="contents/*"/>
			<xsl:if test="msglabel/dcdeliverystatus">
				<fo:block font-size="0.85em" font-style="italic" color="#666666" text-align="end"><xsl:value-of select="msglabel/dcdeliverystatus"/></fo:block>
			</xsl:if>
		</fo:block>
	</xsl:template>

	<xsl:template match="msgtxt">
		<fo:block linefeed-treatment="preserve" space-before="2pt"><xsl:value-of select="."/></fo:block>
	</xsl:template>

	<xsl:template match="atchpreview">
		<fo:block space-before="3pt">
			<fo:external-graphic src="{thumbpath}" inline-progression-dimension.maximum="2.5in" block-progression-dimension.maximum="2.5in"
				content-width="scale-down-to-fit" content-height="scale-down-to-fit" scaling="uniform"/>
		</fo:block>
		<xsl:if test="atchtitle">
			<fo:block font-size="0.85em" color="#666666"><xsl:value-of select="atchtitle"/></fo:block>
		</xsl:if>
	</xsl:template>

	<xsl:template match="atchfile">
		<fo:block space-before="3pt">Attachment: <xsl:value-of select="text()"/></fo:block>
		<xsl:if test="atchtitle">
			<fo:block font-size="0.85em" color="#666666"><xsl:value-of select="atchtitle"/></fo:block>
		</xsl:if>
	</xsl:template>

	<xsl:template match="atchlink">
		<fo:block space-before="3pt">
			<xsl:if test="thumbpath">
				<fo:block>
					<fo:external-graphic src="{thumbpath}" inline-progression-dimension.maximum="2in" block-progression-dimension.maximum="1.5in"
						content-width="scale-down-to-fit" content-height="scale-down-to-fit" scaling="uniform"/>
				</fo:block>
			</xsl:if>
			<xsl:if test="atchtitle">
				<fo:block font-weight="bold"><xsl:value-of select="atchtitle"/></fo:block>
			</xsl:if>
			<xsl:if test="desturl">
				<fo:block color="#0645AD">
					<fo:basic-link external-destination="{desturl}"><xsl:value-of select="desturl"/></fo:basic-link>
				</fo:block>
			</xsl:if>
		</fo:block>
	</xsl:template>

	<!-- Elements without output of their own -->
	<xsl:template match="*"/>
</xsl:stylesheet>
