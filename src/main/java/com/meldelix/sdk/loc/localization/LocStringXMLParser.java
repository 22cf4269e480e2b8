/*
 * Loads a localization XML stream into the caller's map, keyed "pkg.key". parse walks every pkg
 * element and passes each direct string child to processString. processString builds a
 * LocalizedStringMock from that element's original and variation children. parse drops elements
 * whose original stays empty and copies a non-empty gender attribute onto the result. Any
 * exception stops the walk and prints one line, and entries already stored stay in the map.
 */
package com.meldelix.sdk.loc.localization;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocStringXMLParser {
    public static void parse(InputStream file, Map<String, LocalizedStringMock> map){
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {}
        DocumentBuilder dBuilder;
        Document doc;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(file);
            // Merges adjacent text nodes and removes empty ones before any text is read.
            doc.getDocumentElement().normalize();

            // Finds pkg elements at any depth, in document order.
            NodeList pkgNodeList = doc.getElementsByTagName("pkg");

            for (int i=0; i<pkgNodeList.getLength(); i++) {
                Node pkgNode = pkgNodeList.item(i);
                String pkgName = ((Element)pkgNode).getAttribute("name");
                // Only direct children are scanned, so more deeply nested string elements are
                // ignored; whitespace text nodes fail the name check below.
                NodeList stringNodeList = pkgNode.getChildNodes();
                for(int j=0; j<stringNodeList.getLength(); j++){
                    Node stringNode = stringNodeList.item(j);
                    if(stringNode.getNodeName().equals("string")){
                        LocalizedString localizedString = processString(stringNode);
                        if(localizedString != null){
                            Element elem = (Element) stringNode;
                            String key = elem.getAttribute("key");
                            // DOM returns "" rather than null for an absent attribute, so the
                            // emptiness test is what skips it.
                            String gender = elem.getAttribute("gender");
                            if(gender != null && !gender.equals(""))
                                localizedString.setGender(gender);
                            // For example, pkg "Main" and key "OK" give "Main.OK". A later element
                            // with the same pair replaces the earlier entry.
                            map.put(pkgName +"."+key,(LocalizedStringMock) localizedString);
                        }
                    }
                }

            }

        } catch (Exception e) {
            // Packages after the failing point are not read.
            System.out.println("Error: caught exception parsing xml file");
        }

    }

    private static LocalizedString processString(Node stringNode){
        NodeList children =  stringNode.getChildNodes();

        // Starts with an empty string so that a string element with no original child ends up
        // returning null.
        LocalizedStringMock localizedString = new LocalizedStringMock("");
        if(children.getLength() > 0){
            for(int i=0; i< children.getLength(); i++){
                Node childNode = children.item(i);
                if(childNode.getNodeType() == Node.ELEMENT_NODE){
                    // A variation with no index attribute throws out of this method, which ends
                    // the whole parse in parse's catch.
                    if(childNode.getNodeName().equals("original"))
                        localizedString.setOriginal(childNode.getTextContent());
                    else if(childNode.getNodeName().equals("variation")){
                        // check for index
                        String indexStr = childNode.getAttributes().getNamedItem("index").getTextContent();

                        // only a non-numeric index is passed on; a numeric one is passed as null
                        boolean invalidIndex = true;

                        try {
                            // For example, index "3" parses and the variation is added with null,
                            // while "one" throws and is passed through unchanged.
                            Integer.parseInt(indexStr);
                            invalidIndex = false;
                        } catch (Exception ex) {}

                        if (invalidIndex) {
                            localizedString.addVariation(childNode.getTextContent(), indexStr);
                        } else {
                            localizedString.addVariation(childNode.getTextContent(), null);
                        }
                    }
                }
            }
        }

        // parse treats null as "skip this element".
        return localizedString.getOriginal().equals("") ? null : localizedString;
    }
}
