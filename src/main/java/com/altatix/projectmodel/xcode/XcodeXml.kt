package com.altatix.projectmodel.xcode

import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

/** DOM parsing of Xcode's XML files, with DTDs and external entities off. */
internal object XcodeXml {
    fun parse(text: String): Document? = runCatching {
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        // Malformed XML is reported by the exception alone, not printed.
        builder.setErrorHandler(object : ErrorHandler {
            override fun warning(e: SAXParseException) = Unit
            override fun error(e: SAXParseException) = throw e
            override fun fatalError(e: SAXParseException) = throw e
        })
        builder.parse(InputSource(StringReader(text)))
    }.getOrNull()

    /** The child elements of [parent] named [name], in order. */
    fun children(parent: Element, name: String): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { it.tagName == name }
    }
}
