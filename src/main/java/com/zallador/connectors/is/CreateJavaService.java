/*
 * Generates node.ndf XML descriptors from marked Java sources: processJavaFile scans each file for
 * IS-START marker lines, builds one DOM tree of Values, value and record elements per marked
 * service, and passes it to writeToFile, which places it under a parallel ns folder. The signature
 * comes from the comment lines after the marker. createInputOutput reads them recursively and
 * nests records by their dash level, using two Element stacks whose top is the record currently
 * taking fields. The stacks and tempLine are instance state shared across calls, so calls on one
 * instance must run one after another, as they do in the caller's sequential forEach.
 */
package com.zallador.connectors.is;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Stack;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateJavaService{
	/**
	 * line holds the line after the marker and then the first signature line; tempLine is set by
	 * createInputOutput to the line that ended a field run, which processJavaFile then checks for
	 * an output run.
	 */
	String line,tempLine;
	public String getTempLine() {
		return tempLine;
	}

	public void setTempLine(String tempLine) {
		this.tempLine = tempLine;
	}

	/**
	 * The top of each stack is the record receiving fields; processJavaFile pushes sig_in or
	 * sig_out, and createInputOutput pushes records whose fields follow on deeper lines and pops
	 * them into their parents, so a complete run leaves only the sig record.
	 */
	Stack<Element> inputElementStack = new Stack<Element>();
	Stack<Element> outputElementStack = new Stack<Element>();
	
	/**
	 * Each marker line starts a fresh Document, so a file with two markers can write two node.ndf
	 * files; lines consumed while reading a signature are not checked for a marker.
	 */
	public void processJavaFile(Path source) {
		try (FileInputStream fstream = new FileInputStream(String.valueOf(source));
	    	BufferedReader br= new BufferedReader(new InputStreamReader(fstream))) {
	    	String strLine;
	    	while((strLine = br.readLine()) != null) {
	    		if(strLine.contains("// --- <<IS-START(")) {
			    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			    	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			    	Document doc = dBuilder.newDocument();
			    	
					// Takes the text between the first "(" and the last ")", e.g. "// ---
					// <<IS-START(getOrder)>>" gives "getOrder".
					String jServiceName = strLine.substring(strLine.indexOf("(")+1, strLine.lastIndexOf(")"));
					Element rootElement = doc.createElement("Values");
					rootElement.setAttribute("version", "2.0");
					Element childElement = doc.createElement("value");
					childElement.setAttribute("name", "svc_type");
					childElement.setTextContent("java");
					rootElement.appendChild(childElement);
					
					childElement = doc.createElement("value");
					childElement.setAttribute("name", "svc_subtype");
					childElement.setTextContent("unknown");
					rootElement.appendChild(childElement);
					
					childElement = doc.createElement("value");
					childElement.setAttribute("name", "svc_sigtype");
					childElement.setTextContent("java 3.5");
					rootElement.appendChild(childElement);
					
					// The line after the marker picks the shape: a specification line yields only
					// svc_spec, while any other line is passed over and the next line starts the
					// signature. A marker on the last line makes readLine return null, and
					// contains then throws.
					line = br.readLine();
					if(line.contains("// @specification")) {
						Pattern linePattern = Pattern.compile(" +");
						// E.g. "// @specification pkg.docs:OrderSpec" splits into "//",
						// "@specification" and "pkg.docs:OrderSpec", and the third token is
						// stored.
						String[] lineArray = linePattern.split(line.trim());
						
						childElement = doc.createElement("value");
						childElement.setAttribute("name", "svc_spec");
						childElement.setTextContent(lineArray[2]);
						rootElement.appendChild(childElement);
					}else {
						Element svcSigElement = doc.createElement("record");
						svcSigElement.setAttribute("name", "svc_sig");
						svcSigElement.setAttribute("javaclass", "com.wm.util.Values");
						
						Element sigInElement = doc.createElement("record");
						Element sigOutElement = doc.createElement("record");
						
						sigInElement.setAttribute("name", "sig_in");
						sigOutElement.setAttribute("name", "sig_out");
						sigOutElement.setAttribute("javaclass", "com.wm.util.Values");
						
						// Only this line decides which sig record gets a field_name built from the
						// service name; with neither [i] nor [o], both records stay empty and
						// unnamed.
						line = br.readLine();
						
						String inputFieldName = null;
						String outputFieldName = null;
						
						if(line.contains("// [i]")) {
							// Created Input field name for record with "i"
							inputFieldName = jServiceName+"Input";
						}else if(line.contains("// [o]")) {
							// Created Output field name for record with "o"
							outputFieldName = jServiceName+"Output";
						}
						// Each sig record gets record values ending in an empty rec_fields array,
						// into which createInputOutput appends fields via getLastChild.
						sigInElement =  createRecord(doc,sigInElement,"record","unknown","false",inputFieldName,"record","0",null,"true","false","false",null,null);
						sigOutElement = createRecord(doc,sigOutElement,"record","unknown","false",outputFieldName,"record","0",null,"true","false","false",null,null);
						inputElementStack.push(sigInElement);
						outputElementStack.push(sigOutElement);
						
						if(line.contains("// [i]")) {
							String testString = "// [i]";
							inputElementStack = createInputOutput(br,doc,inputElementStack,line,testString);
							
							// output fields may follow directly after the input fields
							String tempLine = getTempLine();
							// tempLine is the first line after the input run. When it opens an
							// output run, sig_out has no field_name yet, so one is inserted before
							// child 3, the spot createRecord gives field_name after node_type,
							// node_subtype and is_public.
							if(tempLine.contains("// [o]")) {
								// the output record gets its field name as when it has no input fields before it
								sigOutElement.insertBefore(createRec(doc,"value",jServiceName+"Output","name","field_name"), sigOutElement.getChildNodes().item(3));
								testString = "// [o]";
								outputElementStack = createInputOutput(br,doc,outputElementStack,tempLine,testString);
							}
						}else if(line.contains("// [o]")) {
							String testString = "// [o]";
							outputElementStack = createInputOutput(br,doc,outputElementStack,line,testString);
						}
						// A run that closes all its levels leaves just the pushed sig record on
						// each stack, so these pops return sig_in and sig_out holding their
						// fields.
						sigInElement = inputElementStack.pop();
						sigOutElement = outputElementStack.pop();
						
						svcSigElement.appendChild(sigInElement);
						svcSigElement.appendChild(sigOutElement);
						
						rootElement.appendChild(svcSigElement);
					}
					// Root children appear in append order: the service type values, then svc_spec
					// or svc_sig, the static defaults with auditsettings, allowedHTTPMethods, and
					// finally the trailing values.
					rootElement = addStaticValuesAtEnd(doc,rootElement);
					rootElement.appendChild(getHttpSettings(doc));
					rootElement = appendTrailingElements(doc,rootElement);
					doc.appendChild(rootElement);
					
					writeToFile(jServiceName,source,doc);
			    }
	    	}
		}catch (Exception e) {
			// The exception is unchecked so the method fits the Consumer in the caller's forEach;
			// the path prefix names the failing file, and the first failure stops the walk.
			throw new RuntimeException(source + ": " + e, e);
		}
	}

	/**
	 * Handles one field line, then recurses on the next line while it still has testString, so
	 * recursion depth equals the run length. Trimmed and split on spaces, a line gives "//", the
	 * marker, an optional dash token for its level, "type:dim:opt", the field name and, for
	 * recref, a reference as the last token.
	 */
	private Stack<Element> createInputOutput(BufferedReader br, Document doc, Stack<Element> elementStack, String line, String testString) throws IOException {
		Pattern linePattern = Pattern.compile(" +");
		// leading dashes mark the nesting level of a field
		Pattern childRecordPattern = Pattern.compile("^-+");
		 // Reads one line ahead for the next field's level; a line without testString counts as
		 // level 0, which closes every open record when the run ends. A null here, at end of file,
		 // makes contains throw.
		 String nextLine = br.readLine();
		 int nextLevel = 0;
		 
		 if(nextLine.contains(testString)) {
			 String[] nextLineArray = linePattern.split(nextLine.trim());
			 if(childRecordPattern.matcher(nextLineArray[2]).matches()) {
				 nextLevel = nextLineArray[2].length();
			 }
		 }
		
		 String[] lineArray = linePattern.split(line.trim());
		 String[] lineDataArray = null;
		 int lineLevel = 0;
		 
		 int baseIndex = 2;
		 
		 // E.g. "// [i] - field:1:optional id" gives lineLevel 1 and baseIndex 3, so the data
		 // token is "field:1:optional" and the name is "id"; without dashes, baseIndex stays 2 and
		 // the level stays 0.
		 if(childRecordPattern.matcher(lineArray[2]).matches()) {
			 baseIndex++;
			 lineLevel = lineArray[2].length();
		 }
		 // The data token needs three colon-separated parts, or lineDataArray[2] throws.
		 lineDataArray = lineArray[baseIndex].split(":");
		 
		 Element childElement = doc.createElement("record");
		 
		 String node_type = "field";
		 String node_subtype = "unknown";
		 String is_public = "false";
		 String field_name = lineArray[baseIndex+1];
		 String field_type = lineDataArray[0];
		 if(field_type.equals("field")) {
			 field_type = "string";
		 }
		 String field_dim = lineDataArray[1];
		 String field_opt = null;
		 if(lineDataArray[2].equals("optional")) {
			 field_opt = "true";
		 }
		 String nillable = "true";
		 String form_qualified = "false";
		 String is_global = "false";
		 String is_soap_array_encoding_used = null;
		 // A dimension above 0 adds is_soap_array_encoding_used; a non-numeric dimension throws
		 // NumberFormatException.
		 if(Integer.valueOf(field_dim) > 0) {
			 is_soap_array_encoding_used = "false";
		 }
		 String rec_ref = null;
		 // record and recref both become record nodes with a rec_fields array; recref also takes
		 // the last token as rec_ref, e.g. "pkg.docs:Address" from "// [o] recref:0:required addr
		 // pkg.docs:Address".
		 if(lineDataArray[0].equals("record") || lineDataArray[0].equals("recref")) {
			 node_type = "record";
			 if(field_type.equals("recref"))
				 rec_ref = lineArray[lineArray.length-1];
		 }
		 
		 childElement = createRecord(doc,childElement,node_type,node_subtype,is_public,field_name,field_type,field_dim,field_opt,nillable,form_qualified,is_global,is_soap_array_encoding_used,rec_ref);
		 
		 // Same level: the field is appended to the rec_fields array of the record on top, which
		 // stays on top.
		 if(lineLevel==nextLevel) {
			Element stkElement = elementStack.pop();
			stkElement.getLastChild().appendChild(childElement);
			elementStack.push(stkElement);
		 }
		 // Next line deeper: this record is pushed so the following lines land in it; it joins its
		 // parent only when a later line closes its level.
		 if(lineLevel < nextLevel) {
			 elementStack.push(childElement);
		 }
		 
		 // Next line shallower: the field is appended here, then lineLevel minus nextLevel records
		 // are closed, each popped one appended to the record beneath it. E.g. with
		 // "record:0:required addr" (level 0), "- field:0:required street" (1) and
		 // "field:0:required name" (0), addr is pushed, street goes into addr and one pop moves
		 // addr into sig_in, then name follows addr there.
		 if(lineLevel > nextLevel) {
			 int loopCounter= (lineLevel-nextLevel);
			 Element element = elementStack.pop();
			 element.getLastChild().appendChild(childElement);
			 elementStack.push(element);
			 
			 for(int i=0;i<loopCounter;i++) {
				 Element nestedRecord = elementStack.pop();
				 Element parentRecord = elementStack.pop();
				 parentRecord.getLastChild().appendChild(nestedRecord);
				 elementStack.push(parentRecord);
			 }
		 }
		 
		 if(nextLine.contains(testString)) {
			 elementStack = createInputOutput(br,doc,elementStack,nextLine,testString);
		 }else {
			 // Base case: the line that ended the run is kept for processJavaFile.
			 setTempLine(nextLine);
		 }
		 
		return elementStack;
	}

	private Element createField(Document doc, Element element, String node_type, String node_subtype, String is_public,
			String field_name, String field_type, String field_dim, String nillable, String form_qualified,
			String is_global) {
		
		return element;
	}

	/**
	 * Fills the given element in place with value as its text and attrName set to attrValue,
	 * giving e.g. <value name="stateless">no</value>.
	 */
	private Element createValue(Element element, String name, String value, String attrName, String attrValue) {
		
		element.setTextContent(value);
		
		element.setAttribute(attrName, attrValue);
		return element;
	}

	/**
	 * Sets one attribute per map entry; used for the rec_fields and allowedHTTPMethods arrays.
	 */
	private Element createRec(Document doc,String name, HashMap<String, String> attrList) {
		Element element = doc.createElement(name);

		BiConsumer<String, String> biConsumerAttMap = (attrName, attrValue) -> {
	        element.setAttribute(attrName,attrValue);
	    };
		
		//Iterating Map through forEach loop  
	    attrList.forEach(biConsumerAttMap);

		return element;
	}

	/**
	 * E.g. (doc, "value", "java", "name", "svc_type") gives <value name="svc_type">java</value>.
	 */
	private Element createRec(Document doc, String name, String value, String attrName, String attrValue) {
		Element element = doc.createElement(name);
		element.setAttribute(attrName, attrValue);
		element.setTextContent(value);
		return element;
	}

	/**
	 * Appends value children to the given element in a fixed order, leaving out field_name,
	 * field_opt, is_soap_array_encoding_used and rec_ref when they are null. When present,
	 * field_name is the fourth child, which the insert at child 3 in processJavaFile relies on.
	 */
	private Element createRecord(Document doc,Element element,String node_type, String node_subtype, String is_public,
			String field_name,String field_type, String field_dim,String field_opt,String nillable,String form_qualified
			,String is_global,String is_soap_array_encoding_used,String rec_ref) {
		element.setAttribute("javaclass", "com.wm.util.Values");
		
		Element childElement = createRec(doc,"value",node_type,"name","node_type");
		element.appendChild(childElement);
		
		childElement = createRec(doc,"value",node_subtype,"name","node_subtype");
		element.appendChild(childElement);
		
		childElement = createRec(doc,"value",is_public,"name","is_public");
		element.appendChild(childElement);
		
		if(field_name!=null) {
			childElement = createRec(doc,"value",field_name,"name","field_name");
			element.appendChild(childElement);
		}
		childElement = createRec(doc,"value",field_type,"name","field_type");
		element.appendChild(childElement);
		
		childElement = createRec(doc,"value",field_dim,"name","field_dim");
		element.appendChild(childElement);
		
		if(field_opt!=null) {
			childElement = createRec(doc,"value",field_opt,"name","field_opt");
			element.appendChild(childElement);
		}
		
		childElement = createRec(doc,"value",nillable,"name","nillable");
		element.appendChild(childElement);
		
		childElement = createRec(doc,"value",form_qualified,"name","form_qualified");
		element.appendChild(childElement);
		
		childElement = createRec(doc,"value",is_global,"name","is_global");
		element.appendChild(childElement);
		
		if(is_soap_array_encoding_used!=null) {
			childElement = createRec(doc,"value",is_soap_array_encoding_used,"name","is_soap_array_encoding_used");
			element.appendChild(childElement);
		}
		
		if(rec_ref!=null) {
			childElement = createRec(doc,"value",rec_ref,"name","rec_ref");
			element.appendChild(childElement);
		}
		
		// The rec_fields array must stay the last child, because createInputOutput reaches a
		// record's fields through getLastChild.
		if(node_type.equals("record")) {
			childElement = createRec(doc,"value","true","name","modifiable");
			element.appendChild(childElement);
			
			HashMap<String, String> attributes = new HashMap<String, String>();
			attributes.put("name", "rec_fields");
			attributes.put("type", "record");
			attributes.put("depth", "1");
			childElement = createRec(doc,"array",attributes);
			element.appendChild(childElement);
		}
		
		return element;
	}

	/**
	 * Appends the fixed service defaults, the two null audit field entries and the auditsettings
	 * record to the root after the signature.
	 */
	private Element addStaticValuesAtEnd(Document doc,Element element) {
		
		Element childElemet = doc.createElement("value");
		createValue(childElemet,null,"no","name","stateless");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"no","name","caching");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"no","name","prefetch");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"15","name","cache_ttl");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"1","name","prefetch_level");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"off","name","audit_level");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"no","name","check_internal_acls");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"$null","name","icontext_policy");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"no","name","system_service");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"0","name","retry_max");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"0","name","retry_interval");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"none","name","svc_in_validator_options");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"none","name","svc_out_validator_options");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"0","name","auditoption");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("null");
		childElemet.setAttribute("name", "auditfields_input");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("null");
		childElemet.setAttribute("name", "auditfields_output");
		element.appendChild(childElemet);
		
		element.appendChild(getAuditSettingsElement(doc));
		
		return element;
	}

	/**
	 * Builds the auditsettings record with fixed execution flags.
	 */
	private Element getAuditSettingsElement(Document doc) {
		Element element = doc.createElement("record");
		element.setAttribute("name", "auditsettings");
		element.setAttribute("javaclass", "com.wm.util.Values");
		
		Element childElemet = doc.createElement("value");
		createValue(childElemet,null,"0","name","document_data");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"false","name","startExecution");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"false","name","stopExecution");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"true","name","onError");
		element.appendChild(childElemet);
		return element;
	}

	/**
	 * Builds the allowedHTTPMethods array listing seven HTTP methods in a fixed order.
	 */
	private Element getHttpSettings(Document doc) {
		
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("name", "allowedHTTPMethods");
		attributes.put("type", "value");
		attributes.put("depth", "1");
		Element element = createRec(doc,"array",attributes);
		
		
		Element childElement = doc.createElement("value");
		childElement.setTextContent("HEAD");
		element.appendChild(childElement);
		
		childElement = doc.createElement("value");
		childElement.setTextContent("DELETE");
		element.appendChild(childElement);
		
		childElement = doc.createElement("value");
		childElement.setTextContent("POST");
		element.appendChild(childElement);
		
		childElement = doc.createElement("value");
		childElement.setTextContent("GET");
		element.appendChild(childElement);
		
		childElement = doc.createElement("value");
		childElement.setTextContent("OPTIONS");
		element.appendChild(childElement);
		
		childElement = doc.createElement("value");
		childElement.setTextContent("PUT");
		element.appendChild(childElement);
		
		childElement = doc.createElement("value");
		childElement.setTextContent("PATCH");
		element.appendChild(childElement);
		
		return element;
	}

	/**
	 * These values close the root, after the HTTP settings.
	 */
	private Element appendTrailingElements(Document doc, Element element) {
		Element childElemet = doc.createElement("value");
		createValue(childElemet,null,"0","name","pipeline_option");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("null");
		childElemet.setAttribute("name", "originURI");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"true","name","modifiable");
		element.appendChild(childElemet);
		
		childElemet = doc.createElement("value");
		createValue(childElemet,null,"false","name","is_public");
		element.appendChild(childElemet);
		
		return element;
	}

	private void writeToFile(String jServiceName,Path sourcePath, Document doc) throws TransformerException {
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			
			String tempTargetPath = String.valueOf(sourcePath);
			// Word boundaries keep the match to whole code and source segments, and the unescaped
			// dot matches any single separator; only the first occurrence becomes ns.
			tempTargetPath = tempTargetPath.replaceFirst("\\bcode\\b.\\bsource\\b", "ns").trim();
			// E.g. "/work/pkg/code/source/orders/Svc.java" with service getOrder becomes
			// "/work/pkg/ns/orders/Svc/getOrder/node.ndf"; a path without ".java" makes substring
			// throw.
			tempTargetPath = tempTargetPath.substring(0,tempTargetPath.lastIndexOf(".java"))+"/"+jServiceName+"/node.ndf";
			Path targetPath = Paths.get(tempTargetPath);
			
			String targetPathString = String.valueOf(targetPath);
			
			// Drops "node.ndf" and the one separator before it, leaving the service folder.
			String targetFolderString = targetPathString.substring(0,targetPathString.lastIndexOf("node.ndf")-1);
			
			// An existing node.ndf is left untouched, and nothing is written for that service.
			if(!new File(targetFolderString,"node.ndf").exists()){
				Files.createDirectories(Paths.get(targetFolderString));
				StreamResult result = new StreamResult(new File(String.valueOf(targetPath)));
				transformer.transform(source, result);
			}
			} catch (IOException exception) {
				// The IOException is wrapped to fit the declared TransformerException;
				// processJavaFile then wraps it again in its RuntimeException.
				throw new TransformerException(exception);
		}
		
	}
}
