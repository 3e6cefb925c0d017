/*
 * Reads a classpath resource as an XML file and returns the text of the last child of its root
 * with the given name. It returns null when no such child exists or when anything fails, such as a
 * missing resource or a parse error; the error is printed.
 */
package mivovan.ict.dx.unit;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Xml {
	  public static String getxmlvalue(String xmlstr,String elementName){
			 String value=null;
		  try  {           
			  // The resource URL path is decoded so that, e.g., "%20" becomes a space before File
			  // opens it.
			  String dir=URLDecoder.decode(Thread.currentThread().getContextClassLoader().getResource(xmlstr).getPath());
               
			   SAXBuilder builder = new SAXBuilder(); 
		       Document doc = builder.build(new File(dir));
		      
		      //得到根元素下指定名称的子元素集合 
		  	  List allChildren = doc.getRootElement().getChildren(elementName); 
		      for(int i=0;i<allChildren.size();i++)
		      { 
		          //循环依次得到子元素，取最后一个的文本 
		    	  Element element=(Element)allChildren.get(i);
		          value=element.getText();
		      } 
		   } catch (Exception e)  { 
		      e.printStackTrace(); 
		   } 
		   return value;
	  }
}
