/*
 * Parses one fixed XML file with DOM and prints each "staff" element's id attribute, along with
 * the text of its first firstname, lastname, nickname and salary children. External general and
 * parameter entities are switched off, and entity references are not expanded. Any failure, such
 * as a missing file, bad XML or a staff element without one of those children, is caught and its
 * stack trace is printed.
 */
package edu.evvonia.test;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadXMLFile {
	public static void main(String argv[]) {

	  try {

		File fXmlFile = new File("/home/example-user/Desktop/staff.xml");
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(fXmlFile);
			
		// Merges adjacent text nodes so each child's getTextContent returns its text as one
		// string.
		doc.getDocumentElement().normalize();

		System.out.println("Root element :" + doc.getDocumentElement().getNodeName());
			
		NodeList nList = doc.getElementsByTagName("staff");
			
		System.out.println("----------------------------");

		for (int temp = 0; temp < nList.getLength(); temp++) {

			Node nNode = nList.item(temp);
				
			System.out.println("\nCurrent Element :" + nNode.getNodeName());
				
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {

				Element eElement = (Element) nNode;
				
				System.out.println("Staff id : " + eElement.getAttribute("id"));
				// item(0) is null when the child tag is absent, so getTextContent then throws and
				// the catch below ends the whole loop.
				System.out.println("First Name : " + eElement.getElementsByTagName("firstname").item(0).getTextContent());
				System.out.println("Last Name : " + eElement.getElementsByTagName("lastname").item(0).getTextContent());
				System.out.println("Nick Name : " + eElement.getElementsByTagName("nickname").item(0).getTextContent());
				System.out.println("Salary : " + eElement.getElementsByTagName("salary").item(0).getTextContent());

			}
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
}
